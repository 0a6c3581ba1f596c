/*
 * Reads a batch of edits to the hero's buff list and replays them in stream order on
 * Hero.defaultInstance.buffs.
 */
package app.events;

import app.game.Hero;

import java.io.DataInputStream;
import java.io.IOException;

public final class ListChangeEvent extends BaseEvent {
    private ListChange[] changes;

    protected ListChangeEvent(byte eventId) {
        super(eventId);
    }

    @Override
    public final void load(DataInputStream dataInputStream) throws IOException {
        // The edit count is a 16-bit short. Each edit is a kind byte and an index short, and only
        // kind 1 carries a buff after them.
        changes = new ListChange[dataInputStream.readShort()];
        for (int i = 0; i < changes.length; i++) {
            ListChange listChange;
            // The buff is assigned here because it follows the index in the stream and is present
            // only for insertions.
            if ((listChange = new ListChange(dataInputStream.readByte(), dataInputStream.readShort(), null)).kind == 1) {
                listChange.item = Hero.readBuff(dataInputStream);
            }
            changes[i] = listChange;
        }
    }

    @Override
    public final void applyToStrategy() {
        int offset = 0;
        for (int i = 0; i < changes.length; i++) {
            ListChange listChange;
            // Kind 0 removes an element and kind 1 inserts one. Other kinds are skipped. Each edit
            // shifts later positions, so the stream order must be kept.
            if ((listChange = changes[i]).kind == 0) {
                Hero.defaultInstance.buffs.removeElementAt(offset + listChange.index);
                offset--;
            }
            if (listChange.kind == 1) {
                Hero.defaultInstance.buffs.insertElementAt(listChange.item, listChange.index);
                offset++;
            }
        }
    }
}
