/*
 * Reads a group record from a stream: header ints, a list of Integer items, a total, a table of
 * ObjectData keyed by rarity, and a state value near the end. version starts at 2 on read and
 * rises to the highest rarity passed to addEntry. copy rebuilds the group for another Battle owner
 * and duplicates each ObjectData through its own copy.
 */
package app2;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class EntryGroup {
	private Battle owner;
	private int key;
	public int kind;
	public int level;
	public Vector items = new Vector<>();
	public int total;
	public int version = 0;
	public Hashtable entries = new Hashtable<>();
	public int state = 0;

	public int flags = 0;
	public int rank = 0;

	public EntryGroup(Battle owner, DataInputStream stream) throws IOException {
		this.owner = owner;
		if (stream != null) {
			readFrom(stream);
		}
	}

	/**
	 * True only while state is nonzero and the owner's turn count is still below Battle.maxWaitMs.
	 */
	public final boolean isActive() {
		return this.state != 0 && this.owner.getTurnCount() < Battle.maxWaitMs;
	}

	private void readFrom(DataInputStream stream) throws IOException {
		this.version = 2;
		this.entries.clear();
		this.key = stream.readInt();
		this.kind = stream.readInt();
		this.level = stream.readInt();

		// The count prefix gives how many ints follow; a count of zero or less adds nothing.
		for (int i = stream.readInt(), j = 0; j < i; ++j) {
			this.items.addElement(new Integer(stream.readInt()));
		}

		// values that are read and dropped
		for (int i = 0; i < 20; ++i) {
			stream.readInt();
		}

		this.total = stream.readInt();

		for (int i = stream.readInt(), j = 0; j < i; ++j) {
			this.addEntry(new ObjectData(stream));
		}

		stream.readInt();
		stream.readInt();
		stream.readInt();
		stream.readInt();
		this.state = stream.readInt();

		// The array count and each array length are shorts; a negative length stops the read with
		// an IOException.
		for (int i = stream.readShort(), j = 0; j < i; ++j) {
			int length = stream.readShort();
			if (length < 0) {
				throw new IOException("Invalid array length: " + length);
			}
			int[] items = new int[length];
			for (int k = 0; k < items.length; ++k) {
				items[k] = stream.readInt();
			}
		}
	}

	public final EntryGroup copy(Battle owner) throws IOException {
		EntryGroup entry = new EntryGroup(owner, (DataInputStream) null);

		entry.kind = this.kind;
		entry.level = this.level;
		entry.key = this.key;
		entry.total = this.total;

		entry.version = this.version;

		for (int i = 0; i < this.items.size(); ++i) {
			entry.items.addElement(this.items.elementAt(i));
		}

		Enumeration enumeration1 = this.entries.elements();
		while (enumeration1.hasMoreElements()) {
			ObjectData item = (ObjectData) enumeration1.nextElement();
			entry.entries.put(item.rarity, item.copy());
		}

		entry.state = this.state;
		return entry;
	}

	/**
	 * Each rarity holds one slot, so a second entry with the same rarity replaces the first, and
	 * version keeps the larger of its current value and that rarity.
	 */
	public final void addEntry(ObjectData slot) {
		this.version = Math.max(this.version, slot.rarity);
		this.entries.put(slot.rarity, slot);
	}
}
