/*
 * Does all its work while loading: the stream is handed to QuestManager.readQuests with false.
 * applyToStrategy leaves the hero untouched, so only the refresh in BaseEvent.apply follows.
 */
package app.events;

import app.model.QuestManager;

import java.io.DataInputStream;
import java.io.IOException;

public final class ConfigLoadEvent extends BaseEvent {
    protected ConfigLoadEvent(byte eventId) {
        super(eventId);
    }

    @Override
    public final void load(DataInputStream dataInputStream) throws IOException {
        QuestManager.INSTANCE.readQuests(dataInputStream, false);
    }

    @Override
    public final void applyToStrategy() {
    }
}
