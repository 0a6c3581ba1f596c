/*
 * Reads a list of sprite indices and a list of three-short records. On apply it switches matching
 * sprites from variant 0 to 1, reports each switch to the quest manager, and then hands the
 * records to the current map for placement.
 */
package game.indirect;

import app.GameController;
import app.game.MapObject;
import app.model.QuestManager;
import java.io.DataInputStream;
import java.io.IOException;

public final class HighlightEvent extends IndirectEvent {
    private int[] indices;
    private int[][] triples;

    @Override
    public final void load(DataInputStream in) throws IOException {
        // Both counts are read as signed shorts, and a negative one aborts the load; each index is
        // widened from a short.
        short count1 = in.readShort();
        if (count1 < 0) {
            throw new IOException("Invalid index count: " + count1);
        }
        indices = new int[count1];

        for (int i = 0; i < indices.length; i++) {
            indices[i] = in.readShort();
        }

        short count2 = in.readShort();
        if (count2 < 0) {
            throw new IOException("Invalid region count: " + count2);
        }
        triples = new int[count2][];

        for (int i = 0; i < triples.length; i++) {
            triples[i] = new int[3];
            triples[i][0] = in.readShort();
            triples[i][1] = in.readShort();
            triples[i][2] = in.readShort();
        }
    }

    @Override
    public final void apply() {
        for (int i = 0; i < indices.length; i++) {
            int idx = indices[i];
            if (idx >= 0 && idx < GameController.currentMap.sprites.length) {
                MapObject slot = GameController.currentMap.sprites[idx];
                // Only type 406 sprites still in variant 0 change, so a repeated index or a
                // re-applied event advances quests once per sprite.
                if (slot.type == 406 && slot.variant == 0) {
                    slot.variant = 1;
                    QuestManager.INSTANCE.advanceMatching(GameController.currentMap.label, (short) idx, slot.tagB);
                }
            }
        }

        GameController.currentMap.placeObjects(triples, true);
    }

    @Override
    public final void finish() {
    }
}
