/*
 * Same payload as the nullable variant: a flag byte and, if it is true, a UTF string. The string
 * decides the hero's dead flag and message.
 */
package app.events;

import app.game.Hero;

import java.io.DataInputStream;
import java.io.IOException;

public final class OptionalStringEvent extends BaseEvent {
    private String text = null;

    protected OptionalStringEvent(byte eventId) {
        super(eventId);
    }

    @Override
    public final void load(DataInputStream dataInputStream) throws IOException {
        if (dataInputStream.readBoolean())
            text = dataInputStream.readUTF();
    }

    @Override
    public final void applyToStrategy() {
        // No string means alive with an empty message. A string, even an empty one, means dead
        // with that text.
        if (text == null) {
            Hero.defaultInstance.dead = false;
            Hero.defaultInstance.message = "";
        } else {
            Hero.defaultInstance.dead = true;
            Hero.defaultInstance.message = text;
        }
    }
}
