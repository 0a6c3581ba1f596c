/*
 * Replaces the attributes of one enemy on the current map with those of an enemy record read from
 * the stream, matching by map label and slot index.
 */
package game.indirect;

import app.GameController;
import app.game.Enemy;
import java.io.DataInputStream;
import java.io.IOException;

public final class ReplaceSlotEvent extends IndirectEvent {
    private String owner;
    private int slot;
    private Enemy slotData;

    @Override
    public final void load(DataInputStream in) throws IOException {
        owner = in.readUTF();
        slot = in.readInt();
        // The payload is parsed into a separate Enemy with both load flags false; only its fields
        // are copied later, never the object itself.
        slotData = new Enemy();
        slotData.load(in, false, false);
    }

    @Override
    public final void apply() {
        if (!GameController.currentMap.label.equals(owner)) {
            return;
        }

        if (slot < 0 || slot >= GameController.mapRenderer.enemies.length) {
            return;
        }

        Enemy target = GameController.mapRenderer.enemies[slot];
        Enemy source = slotData;
        // Position fields are not in the copy list, so the target keeps its coordinates when
        // deactivate runs.
        target.name = source.name;
        target.description = source.description;
        target.aggroFlag = source.aggroFlag;
        target.active = source.active;
        target.frameId = source.frameId;
        target.frameSet = source.frameSet;
        target.behaviour = source.behaviour;
        target.icon = source.icon;
        target.bounty = source.bounty;
        target.flipped = source.flipped;
        target.level = source.level;
        target.aggressive = source.aggressive;
        target.deactivate();
    }

    @Override
    public final void finish() {
    }
}
