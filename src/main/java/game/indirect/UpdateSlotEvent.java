/*
 * Moves one enemy on the current map to new coordinates, matching by map label and slot, and
 * reactivates it.
 */
package game.indirect;

import app.GameController;
import app.game.Enemy;
import java.io.DataInputStream;
import java.io.IOException;

public final class UpdateSlotEvent extends IndirectEvent {
    private String owner;
    private int slot;
    private int x;
    private int y;

    @Override
    public final void load(DataInputStream in) throws IOException {
        owner = in.readUTF();
        slot = in.readInt();
        x = in.readInt();
        y = in.readInt();
    }

    @Override
    public final void apply() {
        if (!GameController.currentMap.label.equals(owner)) {
            return;
        }

        // Slots outside the enemy array are ignored, just as a label mismatch returns early above.
        if (slot < 0 || slot >= GameController.mapRenderer.enemies.length) {
            return;
        }

        Enemy enemy = GameController.mapRenderer.enemies[slot];
        enemy.flipped = true;
        enemy.active = false;
        // Coordinates arrive as ints and are narrowed to short for the fields, while initAt
        // receives the full ints; 70000, for example, is stored as 4464.
        enemy.x = (short) x;
        enemy.y = (short) y;
        enemy.initAt(x, y);
        enemy.activate();
    }

    @Override
    public final void finish() {
    }
}
