/*
 * Reads a named stage with an optional coordinate pair and a counted list of number pairs.
 */
package app.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class Stage {
    public String name;
    public short[] coords = null;
    public int[][] pairs = new int[0][2];

    public Stage(DataInputStream in) throws IOException {
        read(in);
    }

    private void read(DataInputStream in) throws IOException {
        this.name = in.readUTF();
        if (in.readBoolean()) {
            this.coords = new short[]{in.readShort(), in.readShort()};
        } else {
            this.coords = null;
        }
        this.pairs = new int[in.readShort()][];
        for (int i = 0; i < this.pairs.length; i++) {
            // Each pair is stored as two ints but read as two shorts, so the values stay within
            // short range.
            this.pairs[i] = new int[]{in.readShort(), in.readShort()};
        }
    }
}
