/*
 * Maps an incoming packet to a new event object whose own fields are not yet read. Only packet
 * type -125 is handled, and its next int selects the event class; the stream is then left just
 * after that id.
 */
package game.indirect;

import app.EventParser;
import app.IndirectEvent;
import app.message.CancelPacket;
import app.message.OfferPacket;
import java.io.DataInputStream;
import java.io.IOException;

public final class IndirectEventParser implements EventParser {
    @Override
    public final IndirectEvent create(byte packetType, DataInputStream in) throws IOException {
        // Any other packet type returns null without reading from the stream.
        if (packetType == -125) {
            // The id is consumed here; bytes giving 1008, for example, yield a HighlightEvent
            // whose own fields follow next in the stream.
            int eventId = in.readInt();
            switch (eventId) {
                case 1000:
                    return new ToggleEvent();
                case 1001:
                    return new EnterEventNotice();
                case 1002:
                    return new ChatMessageEvent();
                case 1004:
                    return new UpdateSlotEvent();
                case 1005:
                    return new ReplaceSlotEvent();
                case 1006:
                    return new ShowMessageEvent();
                case 1007:
                    return new ClearFlagsEvent();
                case 1008:
                    return new HighlightEvent();
                case 1009:
                    return new JoinPromptEvent();
                case 1010:
                    return new SendStringEvent();
                case 1011:
                    return new StoreTimestampEvent();
                case 1012:
                    return new UpdateTableEvent();
                case 1100:
                    return new ItemListEvent();
                case 1101:
                    return new SetSettingEvent();
                case 1102:
                    return new RefreshEvent();
                case 1200:
                    return new PlaceItemEvent();
                case 1301:
                    return new CancelPacket();
                case 1302:
                    return new OfferPacket();
                // Unknown ids, including gaps such as 1003, are logged and return null after the
                // four id bytes have already been read.
                default:
                    System.out.println("IndirectEventsParser unknown indirect event type " + eventId);
                    return null;
            }
        }
        return null;
    }
}
