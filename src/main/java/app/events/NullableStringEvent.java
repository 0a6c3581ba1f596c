/*
 * Reads a presence flag and, when it is set, a UTF string. Applying the event marks the hero dead
 * with that text as message, or alive with an empty message when the string is absent.
 */
package app.events;

import app.game.Hero;

import java.io.DataInputStream;
import java.io.IOException;

public final class NullableStringEvent extends BaseEvent {
    private String text;

    protected NullableStringEvent(byte eventId) {
        super(eventId);
    }

    @Override
    public final void load(DataInputStream dataInputStream) throws IOException {
        if (dataInputStream.readBoolean()) {
            text = dataInputStream.readUTF();
        } else {
            // Reset explicitly, so an absent string always maps to null even if load runs more
            // than once.
            text = null;
        }
    }

    @Override
    public final void applyToStrategy() throws IOException {
        // Only -83 is handled; other ids throw after the payload was read.
        switch (eventId) {
            case -83: {
                Hero.defaultInstance.dead = text != null;
                Hero.defaultInstance.message = text == null ? "" : text;
                break;
            }
            default: {
                throw new IOException(new StringBuilder("unknown elementId in applyToStrategStream in strateg events ").append(eventId).toString());
            }
        }
    }
}
