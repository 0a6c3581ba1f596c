/*
 * Base screen with empty input handlers and static helpers for record-store saves, a cache queue
 * of save names and connections. activate installs this screen and clears any overlay; tick
 * processes queued events and refreshes the fonts; drawFrame clears to black and centres the cover
 * image. The save helpers share one queue record with the newest name first, and loadSave and
 * saveSetting keep it in step with the stores they create or delete.
 */
package app.game;

import app.EventQueue;
import app.GameController;
import app.anim.MenuController;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.connection.Connection;
import javax.connection.FileConnection;
import javax.connection.HttpConnection;
import javax.connection.SocketConnection;
import javax.recordstore.RecordStore;
import javax.recordstore.RecordStoreException;
import javax.graphics.render.Painter;

public class Screen implements Callbacks {
	/**
	 * isBusy returns the inverse of this flag, so a screen reads as busy until it is paused.
	 */
	private boolean paused = false;


	public void activate() {
		MenuController.instance.screens.tickPending();
		GameController.gameScreen.setOverlayScreen(null);
		GameController.gameScreen.setCurrentScreen(this);
	}

	public void setPaused(boolean flag) {
		paused = flag;
	}

	@Override
	public void drawFrame(Painter g, boolean paintContent) {
		g.setColor(0);
		g.fillRect(0, 0, GameController.mainViewport.getWidth(), GameController.mainViewport.getHeight());
		// Centred by taking half of each size: a viewport 240 wide and an image 100 wide give x
		// 70.
		if (GameController.tickTimer.coverImage != null) {
			g.drawAligned(GameController.tickTimer.coverImage, GameController.mainViewport.getWidth() / 2 - GameController.tickTimer.coverImage.getWidth() / 2, GameController.mainViewport.getHeight() / 2 - GameController.tickTimer.coverImage.getHeight() / 2, 0);
		}
	}

	@Override
	public void onLeftSoftPressed() {
	}

	@Override
	public void onLeftSoftReleased() {
	}

	@Override
	public void onRightSoftPressed() {
	}

	@Override
	public void onRightSoftReleased() {
	}

	@Override
	public void onUpReleased() {
	}

	@Override
	public void onLeftPressed() {
	}

	@Override
	public void onKey7Released() {
	}

	@Override
	public void onKey9Released() {
	}

	@Override
	public void onKey3Pressed() {
	}

	@Override
	public void onKey1Pressed() {
	}

	@Override
	public void onKey7Pressed() {
	}

	@Override
	public void onKey0Pressed() {
	}

	@Override
	public void onDownReleased() {
	}

	@Override
	public void onKey3Released() {
	}

	@Override
	public void clearScreen() {
	}

	@Override
	public void onRightPressed() {
	}

	@Override
	public void onFirePressed() {
	}

	@Override
	public void onFocus() {
		GameController.closeStore();
	}

	@Override
	public void onKeyPoundPressed() {
	}

	@Override
	public void onScroll(int direction) {
	}

	@Override
	public void onDragStart() {
	}

	@Override
	public void onDragEnd() {
	}

	@Override
	public void onLeftReleased() {
	}

	@Override
	public void onUpPressed() {
	}

	@Override
	public void onDownPressed() {
	}

	@Override
	public void onKey9Pressed() {
	}

	@Override
	public void onFireReleased() {
	}

	@Override
	public void onShow() {
		EventQueue.instance.processEvents();
	}

	@Override
	public void tick() {
		// Because tick calls onShow, a subclass that overrides onShow changes what happens on
		// every tick.
		onShow();
		GameController.fontAnimation.refresh();
		if (GameController.smallFont != null) {
			GameController.smallFont.refresh();
		}
	}

	@Override
	public void dispose() {
	}

	@Override
	public void onPointerPressed(int x, int y) {
	}

	@Override
	public void onPointerDragged(int x, int y) {
	}

	@Override
	public void onPointerReleased(int x, int y) {
	}

	@Override
	public void onPointerMoved(int x, int y) {
	}

	@Override
	public boolean isBusy() {
		return !paused;
	}

	/**
	 * Drops the name from the cache queue before deleting the store of that name, and swallows any
	 * store error.
	 */
	public static void saveSetting(String name, boolean flag) {
		try {
			removeCacheEntry(name);
			RecordStore.deleteStore(name);
		} catch (RecordStoreException rse) {
		}
	}

	public static String[] listSaves(String prefix) {
		final String[] storeNames = RecordStore.listStores();
		// A null store list counts as empty, and when nothing matches the result is null rather
		// than an empty array.
		final int namesCount = storeNames != null ? storeNames.length : 0;
		int matching = 0;
		for (int i = 0; i < namesCount; i++) {
			if (storeNames[i].startsWith(prefix)) {
				matching++;
			}
		}
		String[] result = null;
		if (matching > 0) {
			result = new String[matching];
			int k = 0;
			for (int i = 0; i < namesCount; i++) {
				if (storeNames[i].startsWith(prefix)) {
					result[k] = storeNames[i];
					k++;
				}
			}
		}
		return result;
	}

	/**
	 * Recreates the store from scratch: the old store and its queue entry go first, then an empty
	 * store is opened with create set. At graphicsQuality 3 it returns false and leaves the name
	 * out of the queue; otherwise the name goes to the front of the queue.
	 */
	public static boolean loadSave(String name, int mode) {
		RecordStore store;
		try {
			saveSetting(name, true);
			store = GameController.openRecordStore(name, true);
			switch (GameController.graphicsQuality) {
				case 3: {
					GameController.releaseStore(store);
					return false;
				}
				default: {
					pushCacheEntry(name);
					GameController.releaseStore(store);
					return true;
				}
			}
		} catch (RecordStoreException rse) {
			return false;
		}
	}

	public static void storeSave(String name, byte[] data, int count) {
		RecordStore store = null;
		try {
			store = GameController.openRecordStore(name, false);
			final int used = store.getNumRecords();
			// Records are appended only in order: with 2 records stored, only count 2 adds a
			// third, and any other count shows an error.
			if (used == count) {
				store.addRecord(data, 0, data.length);
			} else {
				GameController.releaseStore(store);
				GameController.showError("\u041d\u0430\u0440\u0443\u0448\u0435\u043d \u043f\u043e\u0440\u044f\u0434\u043e\u043a \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f \u043a\u0430\u0440\u0442\u044b");
			}
			GameController.releaseStore(store);
		} catch (RecordStoreException rse) {
			// If a store was opened, an error closes it and deletes the whole save through
			// saveSetting.
			try {
				if (store != null) {
					GameController.releaseStore(store);
					saveSetting(name, true);
				}
			} catch (RecordStoreException inner) {
			}
		}
	}

	public static byte[] readSave(String name, int index) {
		RecordStore store = null;
		byte[] payload = null;
		try {
			store = GameController.openRecordStore(name, true);
			final int used = store.getNumRecords();
			// index is zero-based and record ids start at 1, so index 0 reads record 1; an index
			// past the end or a store error returns null.
			if (used > index) {
				payload = store.getRecord(index + 1);
			}
			GameController.releaseStore(store);
		} catch (RecordStoreException rse) {
			try {
				if (store != null) {
					GameController.releaseStore(store);
				}
			} catch (RecordStoreException inner) {
			}
		}
		return payload;
	}

	public static String getCacheQueue() {
		RecordStore store = null;
		byte[] queueData = null;
		try {
			// The queue is record 1 of a fixed store, read with the platform default charset to
			// match getBytes in the writers; an empty store or an error gives null.
			store = GameController.openRecordStore("feastofwar_cache_queue", true);
			final int used = store.getNumRecords();
			if (used <= 0) {
				GameController.releaseStore(store);
				return null;
			}
			queueData = store.getRecord(1);
			GameController.releaseStore(store);
		} catch (RecordStoreException rse) {
			try {
				if (store != null) {
					GameController.releaseStore(store);
				}
			} catch (RecordStoreException inner) {
			}
		}
		if (queueData == null) {
			return null;
		}
		return new String(queueData);
	}

	public static void putCacheQueue(byte[] stream) {
		RecordStore store = null;
		try {
			store = GameController.openRecordStore("feastofwar_cache_queue", true);
			final int used = store.getNumRecords();
			// Overwrites record 1 when any record exists, otherwise adds it, so the queue always
			// goes to record 1.
			if (used > 0) {
				store.setRecord(1, stream, 0, stream.length);
			} else {
				store.addRecord(stream, 0, stream.length);
			}
			GameController.releaseStore(store);
		} catch (RecordStoreException rse) {
			try {
				if (store != null) {
					GameController.releaseStore(store);
				}
			} catch (RecordStoreException inner) {
			}
		}
	}

	/**
	 * Removes the first occurrence of the name together with the following '*', then prepends name
	 * plus '*'. For example, "b*a*c" with "a" becomes "a*b*c". Matching compares whole entries, so
	 * "a" does not match inside "ab".
	 */
	public static String pushCacheEntry(String name) {
		final String queue = getCacheQueue();
		final String updated;
		if (queue == null) {
			updated = name;
		} else {
			String newQueue = queue;
			// Wrapping both sides in '*' lets the first and last entries match, and the index
			// found in the wrapped string equals the entry's start in the plain queue.
			final int at = ("*" + newQueue + "*").indexOf("*" + name + "*");
			if (name.length() > 0 && at >= 0) {
				newQueue = newQueue.substring(0, at) + newQueue.substring(Math.min(at + name.length() + 1, newQueue.length()));
				if (newQueue.endsWith("*")) {
					newQueue = newQueue.substring(0, newQueue.length() - 1);
				}
			}
			updated = name + "*" + newQueue;
		}
		putCacheQueue(updated.getBytes());
		return updated;
	}

	public static void removeCacheEntry(String name) {
		final String queue = getCacheQueue();
		if (queue == null) {
			return;
		}
		String newQueue = queue;
		final int at = ("*" + newQueue + "*").indexOf("*" + name + "*");
		// An empty name is never removed, and the queue is rewritten only on a match: removing "a"
		// from "b*a" finds it at 2, cuts to "b*", then drops the trailing '*' to leave "b".
		if (name.length() > 0 && at >= 0) {
			newQueue = newQueue.substring(0, at) + newQueue.substring(Math.min(at + name.length() + 1, newQueue.length()));
			if (newQueue.endsWith("*")) {
				newQueue = newQueue.substring(0, newQueue.length() - 1);
			}
			putCacheQueue(newQueue.getBytes());
		}
	}

	public static Connection openConnection(String url) throws IOException {
		if (url.contains("sms://")) {
			throw new IOException("can't sand SMS");
		} else if (url.startsWith("file://")) {
			final FileConnection fc = new FileConnection();
			fc.open(url);
			return fc;
		} else if (url.startsWith("http://")) {
			final HttpConnection hc = new HttpConnection();
			hc.open(url);
			return hc;
		} else {
			String host = "";
			int port = 0;
			String trim = url.replaceAll("socket://", "");
			final int colon = trim.indexOf(":");
			if (colon != -1) {
				host = trim.substring(0, colon);
				port = Integer.parseInt(trim.substring(colon + 1));
			}
			return new SocketConnection(host, port);
		}
	}

	public static Enumeration listRoots() {
		try {
			// Each root becomes an absolute path with forward slashes, so C:\ becomes C:/; any
			// failure returns null instead of an enumeration.
			final File[] roots = File.listRoots();
			final Vector paths = new Vector();
			for (int i = 0; i < roots.length; i++) {
				paths.add(roots[i].getAbsolutePath().replace("\\", "/"));
			}
			return paths.elements();
		} catch (Exception e) {
			return null;
		}
	}
}
