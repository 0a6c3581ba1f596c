/*
 * Checks a record store's persistence: records added through one opened handle read back through a
 * fresh one, setRecord replaces a record's bytes, and opening an absent store without the create
 * flag throws. Each test names its store from System.nanoTime so runs don't share data, and
 * deletes it in finally.
 */
package javax.recordstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordStoreTest {
	@Test
	public void recordsSurviveReopenAndReplace() throws Exception {
		String name = "test-" + System.nanoTime();
		try {
			RecordStore store = RecordStore.openStore(name, true);
			assertEquals(1, store.addRecord(new byte[] {1, 2, 3}, 0, 3));
			// Offset 1 and length 2 store only {4, 5} of {9, 4, 5}; ids count from 1.
			assertEquals(2, store.addRecord(new byte[] {9, 4, 5}, 1, 2));
			store = RecordStore.openStore(name, false);
			assertEquals(2, store.getNumRecords());
			assertArrayEquals(new byte[] {1, 2, 3}, store.getRecord(1));
			assertArrayEquals(new byte[] {4, 5}, store.getRecord(2));
			store.setRecord(1, new byte[] {7}, 0, 1);
			// Reading through a newly opened handle shows the replacement reached storage.
			assertArrayEquals(new byte[] {7}, RecordStore.openStore(name, false).getRecord(1));
		} finally {
			RecordStore.deleteStore(name);
		}
	}

	@Test
	public void recordAddedAfterDeleteKeepsTheOthers() throws Exception {
		String name = "test-" + System.nanoTime();
		try {
			RecordStore store = RecordStore.openStore(name, true);
			store.addRecord(new byte[] {1}, 0, 1);
			store.addRecord(new byte[] {2}, 0, 1);
			store.addRecord(new byte[] {3}, 0, 1);
			store.deleteRecord(2);
			// With ids 1-3 and id 2 deleted, the former third record now reads as id 2 and the new
			// one gets id 3, so three records remain.
			assertEquals(3, store.addRecord(new byte[] {4}, 0, 1));
			assertArrayEquals(new byte[] {3}, store.getRecord(2));
			store = RecordStore.openStore(name, false);
			assertEquals(3, store.getNumRecords());
			assertArrayEquals(new byte[] {1}, store.getRecord(1));
			assertArrayEquals(new byte[] {3}, store.getRecord(2));
			assertArrayEquals(new byte[] {4}, store.getRecord(3));
		} finally {
			RecordStore.deleteStore(name);
		}
	}

	@Test(expected = RecordStoreException.class)
	public void openingMissingStoreWithoutCreateFails() throws Exception {
		RecordStore.openStore("missing-" + System.nanoTime(), false);
	}
}
