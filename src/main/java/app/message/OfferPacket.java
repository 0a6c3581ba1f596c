/*
 * Handles an incoming packet carrying a new message. It stores the message in the shared queue,
 * replacing any earlier one from the same sender, and optionally shows an overlay notice with the
 * message text.
 */
package app.message;

import app.MessageOverlay;
import app.core.GameUtils;
import game.indirect.IndirectEvent;

import java.io.DataInputStream;
import java.io.IOException;

public final class OfferPacket extends IndirectEvent {
    @Override
    public final void load(final DataInputStream dataInputStream) throws IOException {
        // The wire order is two booleans, an int id and a modified-UTF-8 string; it must match the
        // sender.
        this.showMessage = dataInputStream.readBoolean();
        this.bnOut = dataInputStream.readBoolean();
        this.messageId = dataInputStream.readInt();
        this.messageText = dataInputStream.readUTF();
    }
    
    @Override
    public final void apply() {
        // The packet's id becomes the message's senderId, which is the key later used by
        // CancelPacket.
        MessageQueue.INSTANCE.insert(new Message(this.bnOut, this.messageId, this.messageText));
        if (this.showMessage) {
            // The % in the fixed text is replaced with the received message text.
            MessageOverlay.instance.showMessage(GameUtils.replacePercent("\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0434\u0443\u044d\u043b\u0438\n%", this.messageText));
        }
    }
    
    @Override
    public final void finish() {
    }
    
    private boolean showMessage;
    private boolean bnOut;
    private int messageId;
    private String messageText;
}
