/*
 * Reads two booleans, enabled first; when enabled is true, apply flushes the scheduler and then
 * marks the message overlay pending.
 */
package game.indirect;

import app.MessageOverlay;
import com.platform.core.Scheduler;
import java.io.DataInputStream;
import java.io.IOException;

public final class ToggleEvent extends IndirectEvent {
    private boolean visible;
    private boolean enabled;

    @Override
    public final void load(DataInputStream in) throws IOException {
        enabled = in.readBoolean();
        visible = in.readBoolean();
    }

    @Override
    public final void apply() {
        // A false flag makes apply do nothing.
        if (enabled) {
            Scheduler.flush();
            MessageOverlay.instance.markPending();
        }
    }

    @Override
    public final void finish() {
    }
}
