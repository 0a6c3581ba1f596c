/*
 * Reads a long and, on apply, deletes two record stores, recreates one of them holding that value
 * as a single record, then starts the controller's tick timer with 3.
 */
package game.indirect;

import app.GameController;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.recordstore.RecordStore;
import javax.recordstore.RecordStoreException;

public final class StoreTimestampEvent extends IndirectEvent {
    private long timestamp;

    @Override
    public final void load(DataInputStream in) throws IOException {
        timestamp = in.readLong();
    }

    @Override
    public final void apply() throws IOException, RecordStoreException {
        // The long is serialized as its 8 big-endian bytes in DataOutputStream format before being
        // added as one record.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(8);
        DataOutputStream data;
        data = new DataOutputStream(bos);
        data.writeLong(timestamp);
        data.flush();
        data.close();
        byte[] which = bos.toByteArray();
        bos.close();

        // Deletion failures, such as a store that does not exist yet, are ignored so the open
        // below can still create it.
        try {
            RecordStore.deleteStore("banned_player_id");
        } catch (Exception ignored) {}

        try {
            RecordStore.deleteStore("rqWPBnn_56");
        } catch (Exception ignored) {}

        RecordStore store = RecordStore.openStore("rqWPBnn_56", true);
        store.addRecord(which, 0, which.length);

        GameController.tickTimer.start(3);
    }

    @Override
    public final void finish() {
    }
}
