/*
 * Carries one boolean read from the stream and writes it into the Hero.defaultInstance flag chosen
 * by the event id given at construction.
 */
package app.events;

import app.game.Hero;

import java.io.DataInputStream;
import java.io.IOException;

public final class BooleanFieldEvent extends BaseEvent {
    private boolean flag;

    protected BooleanFieldEvent(byte eventId) {
        super(eventId);
    }

    @Override
    public final void load(DataInputStream dataInputStream) throws IOException {
        // readBoolean consumes exactly one byte, and any nonzero byte gives true.
        flag = dataInputStream.readBoolean();
    }

    @Override
    public final void applyToStrategy() throws IOException {
        // Each case maps one event id to one flag. An id with no case here makes applyToStrategy
        // throw an IOException naming the id, after load has already consumed the boolean.
        switch (eventId) {
            case -101: {
                Hero.defaultInstance.shielded = flag;
                break;
            }
            case -86: {
                Hero.defaultInstance.painted = flag;
                break;
            }
            case -80: {
                Hero.defaultInstance.locked = flag;
                break;
            }
            case -76: {
                Hero.defaultInstance.declineTrades = flag;
                break;
            }
            case -75: {
                Hero.defaultInstance.declineBattles = flag;
                break;
            }
            case -74: {
                Hero.defaultInstance.declineSquadInvites = flag;
                break;
            }
            case -71: {
                Hero.defaultInstance.showMinimap = flag;
                break;
            }
            case -62: {
                Hero.defaultInstance.autoRepair = flag;
                break;
            }
            default: {
                throw new IOException(new StringBuilder("unknown elementId in applyToStrategStream in strateg events ").append(eventId).toString());
            }
        }
    }
}
