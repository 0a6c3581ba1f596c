/*
 * Reads a mode byte, an int and a text in that order; apply stores the mode and int on the default
 * player as kind and phase, then shows the text with duration argument 3000.
 */
package game.indirect;

import app.MessageOverlay;
import app.game.Player;
import java.io.DataInputStream;
import java.io.IOException;

public final class ShowMessageEvent extends IndirectEvent {
    private String message;
    private byte mode;
    private int value;

    @Override
    public final void load(DataInputStream in) throws IOException {
        mode = in.readByte();
        value = in.readInt();
        message = in.readUTF();
    }

    @Override
    public final void apply() {
        Player.defaultInstance.kind = mode;
        Player.defaultInstance.phase = value;
        MessageOverlay.instance.showMessageFor(message, 3000);
    }

    @Override
    public final void finish() {
    }
}
