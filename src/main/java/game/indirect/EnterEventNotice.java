/*
 * Carries no payload: load reads nothing from the stream, and apply only shows a fixed text on the
 * message overlay.
 */
package game.indirect;

import app.MessageOverlay;
import java.io.DataInputStream;

public final class EnterEventNotice extends IndirectEvent {
    @Override
    public final void load(DataInputStream in) {
    }

    @Override
    public final void apply() {
        MessageOverlay.instance.showMessage("Ушло в событие");
    }

    @Override
    public final void finish() {
    }
}
