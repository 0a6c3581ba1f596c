/*
 * Reads a quest reference followed by its progress state, the unit that applyPending merges into
 * the matching quest.
 */
package app.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class ProgressSnapshot {
    public ItemRef target;
    public ProgressState progress;

    public ProgressSnapshot(DataInputStream in) throws IOException {
        this.target = new ItemRef(in);
        this.progress = new ProgressState();
        this.progress.read(in);
    }
}
