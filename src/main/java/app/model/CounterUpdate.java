/*
 * Reads a counter id and a placement; applyPending gives the placement to the quest whose progress
 * id equals the counter.
 */
package app.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class CounterUpdate {
    public int counter;
    public Placement position;

    public CounterUpdate(DataInputStream in) throws IOException {
        this.counter = in.readInt();
        this.position = new Placement();
        this.position.read(in);
    }
}
