/*
 * Reads pairs of map label and enemy slot id from the stream. On apply, for each pair whose label
 * matches the current map, it clears that enemy's flipped flag and emits a miss particle at the
 * enemy's position.
 */
package game.indirect;

import app.GameController;
import app.ParticleSystem;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ClearFlagsEvent extends IndirectEvent {
    private String[] names;
    private int[] ids;

    @Override
    public final void load(DataInputStream in) throws IOException {
        int count = in.readInt();
        // A negative count is rejected before any element is read, so a bad header fails the load
        // instead of producing an empty event.
        if (count < 0) {
            throw new IOException("Invalid flag count: " + count);
        }
        Vector nameList = new Vector();
        Vector idList = new Vector();

        for (int i = 0; i < count; i++) {
            nameList.addElement(in.readUTF());
            idList.addElement(new Integer(in.readInt()));
        }

        names = new String[nameList.size()];
        nameList.copyInto(names);
        ids = new int[idList.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Integer) idList.elementAt(i)).intValue();
        }
    }

    @Override
    public final void apply() {
        for (int i = 0; i < names.length; i++) {
            int slotId = ids[i];
            // Ids outside the renderer's enemy array are skipped silently; with 8 enemies, for
            // example, id 8 or -1 is ignored.
            if (slotId < 0 || slotId >= GameController.mapRenderer.enemies.length) {
                continue;
            }
            if (GameController.currentMap.label.equals(names[i])) {
                GameController.mapRenderer.enemies[slotId].flipped = false;
                ParticleSystem particles = ParticleSystem.instance;
                particles.sendMiss(GameController.mapRenderer.enemies[slotId].x, GameController.mapRenderer.enemies[slotId].y);
            }
        }
    }

    @Override
    public final void finish() {
    }
}
