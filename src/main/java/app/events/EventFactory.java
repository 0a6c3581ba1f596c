/*
 * Maps a signed event id byte to a new event object of the matching class and stores the id in it,
 * so one class can serve several ids. The stream argument is not read here. Each returned event
 * fills its own payload later through its load and is applied afterwards. Ids without a case give
 * null.
 */
package app.events;

import app.EventParser;
import app.IndirectEvent;

import java.io.DataInputStream;

public final class EventFactory implements EventParser {
    @Override
    public final IndirectEvent create(byte eventId, DataInputStream dataInputStream) {
        BaseEvent baseEvent = null;
        // Ids are Java bytes, so a byte such as 0x86 read from a stream arrives as -122. The
        // negative cases and the positive range 111 to 125 are separate groups of ids.
        switch (eventId) {
            case -122:
            case -118:
            case -115:
                baseEvent = new StrategyShortEvent(eventId);
                break;
            case -121:
                baseEvent = new ListChangeEvent(eventId);
                break;

            case -119:
            case -104:
            case -103:
            case -82:
            case -72:
            case -69:
            case -61:
                // Every id routed here must also have a case in ByteFieldEvent.applyToStrategy,
                // which throws for ids it does not list.
                baseEvent = new ByteFieldEvent(eventId);
                break;
            case -117:
            case -116:
            case -113:
            case -110:
            case -107:
            case -106:
            case -105:
            case -99:
            case -98:
            case -97:
            case -96:
            case -95:
            case -94:
            case -93:
            case -92:
            case -91:
            case -90:
            case -89:
            case -88:
            case -87:
            case -85:
            case -84:
            case -81:
            case -78:
            case -70:
                // This is the largest group; all of these ids share one payload class and are told
                // apart by the stored id.
                baseEvent = new IntStrategyEvent(eventId);
                break;
            case -112:
                baseEvent = new StrategyConfigEvent(eventId);
                break;
            case -100:
            case -102:
                baseEvent = new StrategyLongEvent(eventId);
                break;
            case -101:
            case -86:
            case -80:
            case -76:
            case -75:
            case -74:
            case -73:
            case -71:
            case -62:
                // The flag class picks its target field by the same id, so an id added here needs
                // a matching case in BooleanFieldEvent.applyToStrategy.
                baseEvent = new BooleanFieldEvent(eventId);
                break;
            case -108:
                baseEvent = new StrategyListEvent(eventId);
                break;
            case -83:
                baseEvent = new NullableStringEvent(eventId);
                break;
            case -120:
            case -114:
                // -120 selects the name field and -114 the description field in StringFieldEvent.
                baseEvent = new StringFieldEvent(eventId);
                break;
            case -109:
            case -79:
                baseEvent = new StrategyArrayEvent(eventId);
                break;
            case -63:
                baseEvent = new OptionalStringEvent(eventId);
                break;
            case -60:
                // This event reads quest data during load and changes no hero field when applied.
                baseEvent = new ConfigLoadEvent(eventId);
                break;
            case -68:
                baseEvent = new TradeUpdateEvent(eventId);
                break;
            case -67:
                baseEvent = new SnapshotEvent(eventId);
                break;
            case -66:
                baseEvent = new ByteCommandEvent(eventId);
                break;
            case -65:
                baseEvent = new TradeListEvent(eventId);
                break;
            case -64:
                baseEvent = new TableEvent(eventId);
                break;
            case -126:
                // -126 delivers the complete hero state, which replaces most fields of the live
                // hero at once.
                baseEvent = new FullStateEvent(eventId);
                break;
            case -77:
                baseEvent = new StrategyTableEvent(eventId);
                break;
            case 111:
                baseEvent = new UnitShortEvent(eventId);
                break;
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 122:
            case 124:
            case 125:
                baseEvent = new UnitBoolEvent(eventId);
                break;
            case 120:
                baseEvent = new UnitSnapshotEvent(eventId);
                break;
            case 121:
                baseEvent = new UnitTextEvent(eventId);
                break;
            case 123:
                baseEvent = new UnitStateEvent(eventId);
                break;
            default: {
                // Unknown ids fall through with baseEvent still null, so no exception is raised
                // here.
                break;
            }
        }
        return baseEvent;
    }
}
