/*
 * Reads a task record after the inherited base record: two strings, three ints, then a counted
 * list of tags with optional coordinate pairs.
 */
package app.model;

import app.game.ItemRecord;

import java.io.DataInputStream;
import java.io.IOException;

public final class TargetTask extends ItemRecord {
    public String description;
    public String label2;
    public int minLevel;
    public int maxLevel;
    public int count;
    public short[][] coordinates = new short[0][];
    private String[] tags = new String[0];

    public TargetTask(DataInputStream in) throws IOException {
        read(in);
        // label2 comes before description in the stream, so the read order has to stay as it is.
        this.label2 = in.readUTF();
        this.description = in.readUTF();
        this.minLevel = in.readInt();
        this.maxLevel = in.readInt();
        this.count = in.readInt();
        // Tags and coordinates are parallel arrays sized by one short count, and a tag whose flag
        // is false keeps a null coordinate entry.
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
