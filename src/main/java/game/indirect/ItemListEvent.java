/*
 * Decodes a batch of chat messages, recording writers and optionally history while loading, then
 * passes every message to the chat manager on apply.
 */
package game.indirect;

import game.chat.ChatManager;
import game.chat.ChatMessage;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.recordstore.RecordStoreException;

public final class ItemListEvent extends IndirectEvent {
    private ChatMessage[] items;

    @Override
    public final void load(DataInputStream in) throws IOException, RecordStoreException {
        // The leading flag decides whether loaded messages are also stored through addMessage;
        // writers are recorded either way.
        boolean keepHistory = in.readBoolean();
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Invalid item count: " + count);
        }
        Vector list = new Vector();

        for (int i = 0; i < count; i++) {
            ChatMessage msg = new ChatMessage(in);
            // Messages with a negative id stay in the batch for apply but skip both the writer and
            // the history bookkeeping.
            if (msg.messageId >= 0) {
                ChatManager.INSTANCE.addLastWriter(msg.messageId);
                if (keepHistory) {
                    ChatManager.INSTANCE.addMessage(msg);
                }
            }
            list.addElement(msg);
        }
        items = new ChatMessage[list.size()];
        list.copyInto(items);
    }

    @Override
    public final void apply() {
        for (int i = 0; i < items.length; i++) {
            ChatMessage msg = items[i];
            ChatManager.INSTANCE.onMessage(msg);
        }
    }

    @Override
    public final void finish() {
    }
}
