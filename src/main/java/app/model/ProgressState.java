/*
 * Reads a progress record whose id decides whether any more fields follow in the stream.
 */
package app.model;

import app.game.Pose;

import java.io.DataInputStream;
import java.io.IOException;

public final class ProgressState {
    public int id = -1;
    public int amount = 1;
    public boolean done = false;
    public Pose conditions = null;
    public String label = "";

    public final void read(DataInputStream in) throws IOException {
        this.id = in.readInt();
        // A negative id means no progress body is present, so the fields are reset instead, and
        // label becomes null rather than the empty default.
        if (this.id >= 0) {
            this.amount = in.readInt();
            this.label = in.readUTF();
            this.done = in.readBoolean();
            this.conditions = new Pose(in);
        } else {
            this.conditions = null;
            this.amount = 1;
            this.label = null;
            this.done = false;
        }
    }
}
