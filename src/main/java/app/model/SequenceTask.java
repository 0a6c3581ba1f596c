/*
 * Reads a base record, a repeatable flag and a counted list of stages, each parsed by Stage from
 * the same stream.
 */
package app.model;

import app.game.ItemRecord;

import java.io.DataInputStream;
import java.io.IOException;

public final class SequenceTask extends ItemRecord {
    public boolean repeatable = false;
    public Stage[] stages = new Stage[0];

    public SequenceTask(DataInputStream in) throws IOException {
        read(in);
        this.repeatable = in.readBoolean();
        // A short count sizes the array, so at most 32767 stages are read.
        this.stages = new Stage[in.readShort()];
        for (short i = 0; i < this.stages.length; i++) {
            this.stages[i] = new Stage(in);
        }
    }
}
