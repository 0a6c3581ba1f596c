package app.core;

/**
 * Functional interface representing a function that takes a single int argument.
 */
public interface IntHandler {
    /**
     * Has a single abstract method, so lambdas and method references can implement it.
     */
    void handle(int value);
}
