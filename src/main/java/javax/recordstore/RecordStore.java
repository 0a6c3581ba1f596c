/*
 * Keeps byte records as numbered files in one folder per store, under a fixed cache folder in the
 * system temp directory. openStore locates or creates the folder and loads existing files in name
 * order, and the instance methods then read, write, append and remove records through the
 * in-memory list of File objects. Record IDs are 1-based: ID n is list index n-1 and file
 * (n-1).rs. The static listStores and deleteStore find the same cache folder the same way.
 */
package javax.recordstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class RecordStore {
	private File rootDir;
	/**
	 * Ordered files backing the records; position i always holds file i.rs.
	 */
	private Vector records = new Vector();

	public RecordStore() {
	}

	private RecordStore(File root) {
		this.rootDir = root;
	}

	/**
	 * Sums the current on-disk file lengths into an int.
	 */
	public final int totalSize() {
		int size = 0;
		for (int i = 0; i < records.size(); i++)
			size += ((File)records.get(i)).length();
		return size;
	}

	public final int addRecord(byte[] data, int offset, int numBytes) {
		// The new file is named after the old size, so on an empty store it is 0.rs, and
		// setRecord(1) then writes index 0; the new ID, 1, is returned.
		records.add(new File(rootDir, Integer.toString(records.size()) + ".rs"));
		setRecord(records.size(), data, offset, numBytes);
		return records.size();
	}

	public static RecordStore openStore(String name, boolean createIfNecessary)
			throws RecordStoreException {
		File parent;
		try {
			// A throwaway temp file is created only to learn the temp directory, then removed.
			File tempFile = File.createTempFile("llll", ".tmp");
			parent = tempFile.getParentFile();
			tempFile.delete();
		} catch (IOException e) {
			throw new RecordStoreException("Couldn't create temp file");
		}
		File dir = new File(parent, "new_lastlimit_browser_cache_ll/" + name
				+ "/");
		if (!createIfNecessary && !dir.exists()) {
			throw new RecordStoreException("no record store");
		}
		dir.mkdirs();
		RecordStore store = new RecordStore(dir);
		int i = -1;
		boolean done = false;
		// Loads 0.rs, 1.rs and so on, stopping at the first missing number, so files after a gap
		// are not loaded.
		do {
			i++;
			File record = new File(dir, Integer.toString(i) + ".rs");
			if (record.exists())
				store.records.add(record);
			else
				done = true;
		} while (!done);
		return store;
	}

	public final int getNumRecords() {
		return records.size();
	}

	public final void setRecord(int ID, byte[] data, int offset, int length) {
		ID--;
		try {
			File f = (File) records.elementAt(ID);
			// Creates the file if absent; the stream then overwrites any earlier content.
			f.createNewFile();
			FileOutputStream s = new FileOutputStream(f);
			try {
				s.write(data, offset, length);
			} finally {
				s.close();
			}
		} catch (IOException e) {
			// IO failures surface unchecked, keeping the original stack trace.
			UnsupportedOperationException ue = new UnsupportedOperationException(
					"can't setRecord");
			ue.setStackTrace(e.getStackTrace());
			throw ue;
		}
	}

	public static String[] listStores() {
		File parent = null;
		try {
			File tempFile = File.createTempFile("llll", ".tmp");
			parent = tempFile.getParentFile();
			tempFile.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the temp lookup failed, the parent is null and the path resolves against the working
		// directory; list returns null when the folder is absent.
		File dir = new File(parent, "new_lastlimit_browser_cache_ll/");
		return dir.list();
	}

	public static void deleteStore(String name) throws RecordStoreException {
		File parent;
		try {
			File tempFile = File.createTempFile("llll", ".tmp");
			parent = tempFile.getParentFile();
			tempFile.delete();
		} catch (IOException e) {
			throw new RecordStoreException("Couldn't create a temp file");
		}
		File dir = new File(parent, "new_lastlimit_browser_cache_ll/" + name
				+ "/");
		deleteRecursive(dir);
	}

	/**
	 * Empties folders depth-first before deleting the path itself; the result is that final
	 * delete.
	 */
	private static boolean deleteRecursive(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory())
					deleteRecursive(files[i]);
				else
					files[i].delete();
			}
		}
		return (path.delete());
	}

	public final void deleteRecord(int recordId) {
		recordId--;
		// Later records shift down one ID and their files one name, so ID n stays file (n-1).rs.
		File f = (File) records.remove(recordId);
		f.delete();
		for (int i = recordId; i < records.size(); i++) {
			f = new File(rootDir, Integer.toString(i) + ".rs");
			((File) records.elementAt(i)).renameTo(f);
			records.setElementAt(f, i);
		}
	}

	public final byte[] getRecord(int recordId) {
		recordId--;
		try {
			File f = (File) records.elementAt(recordId);
			FileInputStream fis = new FileInputStream(f);
			try {
				byte[] buf = new byte[(int) f.length()];
				int tc = 0;
				// Reads until the buffer is full or the stream ends; a short read leaves trailing
				// zeros.
				while (buf.length - tc > 0) {
					int numRead = fis.read(buf, tc, buf.length - tc);
					if (numRead < 0)
						break;
					tc += numRead;
				}
				return buf;
			} finally {
				fis.close();
			}
		} catch (IOException ioe) {
			UnsupportedOperationException ue = new UnsupportedOperationException(
					"can't setRecord");
			ue.setStackTrace(ioe.getStackTrace());
			throw ue;
		}
	}
}
