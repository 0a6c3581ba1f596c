/*
 * Reads a counted task after the inherited base record and formats it as a label prefixed by a
 * count or a count range.
 */
package app.model;

import app.game.ItemRecord;

import java.io.DataInputStream;
import java.io.IOException;

public final class CountedTask extends ItemRecord {
    public boolean hidden = false;
    public int minValue;
    public int maxValue;
    public int threshold;

    /**
     * The inherited read(in) runs first because the four task fields follow the base record in the
     * stream.
     */
    public CountedTask(DataInputStream in) throws IOException {
        read(in);
        this.hidden = in.readBoolean();
        this.minValue = in.readInt();
        this.maxValue = in.readInt();
        this.threshold = in.readInt();
    }

    public final String describe() {
        // A single item shows only the label. Otherwise version 3 with maxValue 3 gives "3x" plus
        // the label, and version 2 with maxValue 5 puts the separator character between 2 and
        // "5x".
        if (this.version == this.maxValue && this.version == 1) {
            return this.label;
        }
        return (this.version == this.maxValue ? String.valueOf(this.version) : this.version + "\u0259" + this.maxValue) + "x" + this.label;
    }
}
