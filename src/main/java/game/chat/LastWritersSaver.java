/*
 * Runs on its own thread and batches changes to the recent-writers list into one write per 10
 * seconds. It snapshots the list under ChatManager's lock, writes it to the record store, then
 * repeats or exits depending on saveAgain.
 */
package game.chat;

import com.platform.core.Scheduler;

import javax.recordstore.RecordStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

final class LastWritersSaver implements Runnable {
    private ChatManager manager;

    LastWritersSaver(ChatManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        Scheduler.initialize();

        while(true) {
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int[] ids;
            // The copy is taken under the lock so the slower store write happens without holding
            // it.
            synchronized(manager.lastWritersLock) {
                ids = new int[manager.lastWriters.size()];

                for(int i = 0; i < manager.lastWriters.size(); ++i) {
                    ids[i] = ((Integer)manager.lastWriters.elementAt(i)).intValue();
                }
            }

            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out;
                (out = new DataOutputStream(buffer)).writeInt(ids.length);

                for(int i = 0; i < ids.length; ++i) {
                    out.writeInt(ids[i]);
                }

                out.flush();
                byte[] data = buffer.toByteArray();
                out.close();
                buffer.close();
                RecordStore store;
                // Uses the same count-then-ids layout that loadLastWriters reads from record 1.
                if ((store = RecordStore.openStore("ll_last_writers", true)).getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Checked under the lock addLastWriter uses, so a change made during the write sets
            // saveAgain and causes another round. Clearing saverScheduled lets the next change
            // start a new thread.
            synchronized(manager.lastWritersLock) {
                if (!manager.saveAgain) {
                    manager.saverScheduled = false;
                    return;
                }

                manager.saveAgain = false;
            }
        }
    }
}
