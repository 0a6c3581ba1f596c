/*
 * Base class for this package's events, fixing getPriority at 1 for every subclass.
 */
package game.indirect;

public abstract class IndirectEvent implements app.IndirectEvent {
    @Override
    public final int getPriority() {
        return 1;
    }
}
