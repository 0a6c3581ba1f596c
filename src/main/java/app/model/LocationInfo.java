/*
 * Reads a location record: key, title, zone, two int coordinates, then a counted list of tags,
 * each with an optional coordinate pair.
 */
package app.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class LocationInfo {
    public String key;
    public String title;
    public short zone;
    public int x;
    public int y;
    public String[] tags = new String[0];
    public short[][] coordinates = new short[0][];

    public LocationInfo(DataInputStream in) throws IOException {
        read(in);
    }

    private void read(DataInputStream in) throws IOException {
        this.key = in.readUTF();
        this.title = in.readUTF();
        this.zone = in.readShort();
        this.x = in.readInt();
        this.y = in.readInt();
        // One short count sizes both parallel arrays. Each tag is followed by a boolean and, when
        // it is true, two shorts, so an entry without a pair stays null.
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
