/*
 * Reads one UTF string and stores it as the hero's name for id -120 or as the description for id
 * -114. Any other id throws an IOException when applied.
 */
package app.events;

import app.game.Hero;

import java.io.DataInputStream;
import java.io.IOException;

public final class StringFieldEvent extends BaseEvent {
    private String text;

    protected StringFieldEvent(byte eventId) {
        super(eventId);
    }

    @Override
    public final void load(DataInputStream dataInputStream) throws IOException {
        // readUTF expects a two-byte length prefix followed by modified UTF-8 bytes.
        text = dataInputStream.readUTF();
    }

    @Override
    public final void applyToStrategy() throws IOException {
        switch (eventId) {
            case -120: {
                Hero.defaultInstance.nameText = text;
                break;
            }
            case -114: {
                Hero.defaultInstance.description = text;
                break;
            }
            default: {
                throw new IOException(new StringBuilder("unknown elementId in applyToStrategStream in strateg events ").append(eventId).toString());
            }
        }
    }
}
