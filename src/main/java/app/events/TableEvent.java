/*
 * Reads a mode byte, a limit int and rows of name, count and limit. It then publishes them on the
 * live hero as a table of strings.
 */
package app.events;

import app.game.Hero;
import game.chat.ChatManager;

import java.io.DataInputStream;
import java.io.IOException;

public final class TableEvent extends BaseEvent {
    private byte mode;
    private int limit;
    private TableEntry[] rows;

    protected TableEvent(byte eventId) {
        super(eventId);
    }

    @Override
    public final void load(DataInputStream dataInputStream) throws IOException {
        mode = dataInputStream.readByte();
        limit = dataInputStream.readInt();
        byte b = dataInputStream.readByte();
        // The row count is a signed byte, so at most 127 rows.
        rows = new TableEntry[b];
        for (int i = 0; i < b; i++) {
            // Java evaluates arguments left to right, which matches the wire order of name, count
            // and limit.
            rows[i] = new TableEntry(dataInputStream.readUTF(), dataInputStream.readInt(), dataInputStream.readInt());
        }
    }

    @Override
    public final void applyToStrategy() {
        Hero aStrateg = Hero.defaultInstance;
        Object obj = aStrateg.lock;
        // Written under the hero's lock, so other code holding the same lock never sees kind,
        // phase and table from different updates.
        synchronized (obj) {
            aStrateg.kind = mode;
            aStrateg.phase = limit;
            aStrateg.table = new String[rows.length][];
            for (int i = 0; i < rows.length; i++) {
                aStrateg.table[i] = new String[3];
                aStrateg.table[i][0] = rows[i].name;
                // Numbers become decimal strings; for example, count 12 gives "12".
                aStrateg.table[i][1] = String.valueOf(rows[i].count);
                aStrateg.table[i][2] = String.valueOf(rows[i].limit);
            }

        }
        ChatManager.stopNotifier();
    }
}
