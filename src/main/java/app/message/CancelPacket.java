/*
 * Handles an incoming packet that withdraws a pending message by sender id. It optionally shows an
 * overlay notice containing the withdrawn message's text.
 */
package app.message;

import app.MessageOverlay;
import app.core.GameUtils;
import game.indirect.IndirectEvent;

import java.io.DataInputStream;
import java.io.IOException;

public final class CancelPacket extends IndirectEvent {
    @Override
    public final void load(final DataInputStream dataInputStream) throws IOException {
        // Fields are read as a boolean and then an int; this order must match the sender.
        this.showMessage = dataInputStream.readBoolean();
        this.messageId = dataInputStream.readInt();
    }
    
    @Override
    public final void apply() {
        // get() removes the entry from the shared queue even when no notice is shown; a missing id
        // yields null and nothing is displayed.
        final Message message = MessageQueue.INSTANCE.get(this.messageId);
        if (this.showMessage && message != null) {
            // The % in the fixed text is replaced with the stored message text.
            MessageOverlay.instance.showMessage(GameUtils.replacePercent("\u0414\u0443\u044d\u043b\u044c \u043e\u0442\u043a\u043b\u043e\u043d\u0435\u043d\u0430\n%", message.text));
        }
    }
    
    @Override
    public final void finish() {
    }
    
    private boolean showMessage;
    private int messageId;
}
