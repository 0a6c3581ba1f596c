/*
 * Reads a zone record: name, level, then a counted list of tags, each with an optional coordinate
 * pair.
 */
package app.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class ZoneInfo {
    public String name;
    public short level;
    public String[] tags = new String[0];
    public short[][] coordinates = new short[0][];

    public ZoneInfo(DataInputStream in) throws IOException {
        read(in);
    }

    private void read(DataInputStream in) throws IOException {
        this.name = in.readUTF();
        this.level = in.readShort();
        // The short count sizes both arrays; a negative count makes array creation throw
        // NegativeArraySizeException.
        this.tags = new String[in.readShort()];
        this.coordinates = new short[this.tags.length][];
        for (short i = 0; i < this.tags.length; i++) {
            this.tags[i] = in.readUTF();
            if (in.readBoolean()) {
                this.coordinates[i] = new short[]{in.readShort(), in.readShort()};
            } else {
                this.coordinates[i] = null;
            }
        }
    }
}
