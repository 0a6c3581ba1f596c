/*
 * Carries one chat text from the stream to the message overlay: load reads a single modified-UTF
 * string, and apply shows it unchanged.
 */
package game.indirect;

import app.MessageOverlay;
import java.io.DataInputStream;
import java.io.IOException;

public final class ChatMessageEvent extends IndirectEvent {
    private String text;

    @Override
    public final void load(DataInputStream in) throws IOException {
        text = in.readUTF();
    }

    @Override
    public final void apply() {
        MessageOverlay.instance.showMessage(text);
    }

    @Override
    public final void finish() {
    }
}
