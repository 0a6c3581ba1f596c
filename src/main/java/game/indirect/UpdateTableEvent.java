/*
 * Does all its work while loading: it rebuilds the default hero's table, whose rows each hold a
 * string and two ints rendered as text, and apply and finish do nothing.
 */
package game.indirect;

import app.game.Hero;
import java.io.DataInputStream;
import java.io.IOException;

public final class UpdateTableEvent extends IndirectEvent {
    @Override
    public final void load(DataInputStream in) throws IOException {
        Hero player = Hero.defaultInstance;
        DataInputStream input = in;
        byte rowCount = input.readByte();
        if (rowCount < 0) {
            throw new IOException("Invalid row count: " + rowCount);
        }
        // The table is replaced and filled under the hero's lock, so code that also synchronizes
        // on that lock never sees a partly filled table.
        synchronized (player.lock) {
            player.table = new String[rowCount][];

            for (int i = 0; i < rowCount; ++i) {
                player.table[i] = new String[3];
                player.table[i][0] = input.readUTF();
                player.table[i][1] = String.valueOf(input.readInt());
                player.table[i][2] = String.valueOf(input.readInt());
            }
        }
    }

    @Override
    public final void apply() {
    }

    @Override
    public final void finish() {
    }
}
