package game.indirect;

import app.NetEvent;

/**
 * Base for events decoded from packet type -125; every subclass shares priority 1.
 */
public abstract class IndirectEvent implements NetEvent {
    @Override
    public final int getPriority() {
        return 1;
    }
}
