/*
 * Reads one signed byte and stores it into the Hero.defaultInstance field picked by the event id.
 * The chat-filter id also updates which chat channels are enabled.
 */
package app.events;

import app.game.Hero;
import game.chat.ChatManager;

import java.io.DataInputStream;
import java.io.IOException;

public final class ByteFieldEvent extends BaseEvent {
    private byte code;

    protected ByteFieldEvent(byte eventId) {
        super(eventId);
    }

    @Override
    public final void load(DataInputStream dataInputStream) throws IOException {
        code = dataInputStream.readByte();
    }

    @Override
    public final void applyToStrategy() throws IOException {
        switch (eventId) {
            case -119: {
                Hero.defaultInstance.race = code;
                break;
            }
            case -104: {
                Hero.defaultInstance.hunger = code;
                break;
            }
            case -103: {
                Hero.defaultInstance.effectKind = code;
                break;
            }
            case -82: {
                Hero.defaultInstance.kind = code;
                break;
            }
            case -72: {
                Hero.defaultInstance.hudMode = code;
                break;
            }
            case -69: {
                Hero.defaultInstance.compassMode = code;
                break;
            }
            case -61: {
                Hero.defaultInstance.chatFilter = code;
                ChatManager chatManager = ChatManager.INSTANCE;
                // Maps the filter code to three channel switches: 0 enables all three, 1 the first
                // and third, 2 the second and third, and any other value disables all three. For
                // example, code 2 gives (false, true, true).
                chatManager.setChannelsEnabled(code == 0 || code == 1, code == 0 || code == 2, code == 0 || code == 1 || code == 2);
                break;
            }
            default: {
                // Ids without a case fail here, after load has already read their byte.
                throw new IOException(new StringBuilder("unknown elementId in applyToStrategStream in strateg events ").append(eventId).toString());
            }
        }
    }
}
