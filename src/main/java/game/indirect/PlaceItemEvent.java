/*
 * Reads a target id and three coordinates, and on apply adds one TileItem at those coordinates
 * only when the id equals the current map's id.
 */
package game.indirect;

import app.GameController;
import app.game.TileItem;
import java.io.DataInputStream;
import java.io.IOException;

public final class PlaceItemEvent extends IndirectEvent {
    private int itemId;
    private short x;
    private short y;
    private short z;

    @Override
    public final void load(DataInputStream in) throws IOException {
        itemId = in.readInt();
        x = in.readShort();
        y = in.readShort();
        z = in.readShort();
    }

    @Override
    public final void apply() {
        if (GameController.currentMap.id == itemId) {
            // The fourth TileItem argument is always 0, and the item is passed as a one-element
            // array.
            TileItem[] list = {new TileItem(x, y, z, (short) 0)};
            GameController.currentMap.addItems(list);
        }
    }

    @Override
    public final void finish() {
    }
}
