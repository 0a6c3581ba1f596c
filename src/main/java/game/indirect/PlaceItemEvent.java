package game.indirect;

import app.GameController;
import game.Placement;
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
        // Placed only when itemId matches the local id; otherwise the event does nothing.
        if (GameController.world.localId == itemId) {
            // Adds one placement at x, y, z with a fourth value of 0.
            Placement[] list = {new Placement(x, y, z, (short) 0)};
            GameController.world.addPlacements(list);
        }
    }

    @Override
    public final void finish() {
    }
}
