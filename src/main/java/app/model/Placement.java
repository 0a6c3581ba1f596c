/*
 * Reads a placement: a position, an id list and an optional range pair; x and y stay -1 and range
 * stays null until read is called.
 */
package app.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class Placement {
    public short x = -1;
    public short y = -1;
    public int[] ids = new int[0];
    public short[] range = null;

    public final void read(DataInputStream in) throws IOException {
        this.x = in.readShort();
        this.y = in.readShort();
        this.ids = RuleSet.readIntArray(in);
        if (in.readBoolean()) {
            this.range = new short[]{in.readShort(), in.readShort()};
        } else {
            this.range = null;
        }
    }
}
