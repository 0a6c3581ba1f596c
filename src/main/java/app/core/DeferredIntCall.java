package app.core;

/**
 * Stores a deferred call of an int handler with a single int argument.
 */
public final class DeferredIntCall {
    private IntHandler handler;
    private int value;

    public DeferredIntCall(IntHandler handler, int value) {
        this.handler = handler;
        this.value = value;
    }

    /**
     * Each call runs the handler again with the value captured at construction.
     */
    public final void run() {
        handler.handle(this.value);
    }
}
