/*
 * Reads a progression record: header ints, a level range, 20 tier values, a map from Integer slot
 * to a Vector of Integers, then xp, bonus, rank and a list of int arrays. copy deep-copies the
 * vectors and arrays for another Battle, and getTier and addXp measure and clamp xp against the
 * Battle.effectTimes thresholds.
 */
package app2;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Progress {
	public Battle world;
	public int kind;
	public int slot;
	public int count;
	public Hashtable slots = new Hashtable<>();
	public int[] tiers = new int[20];
	public int xp;
	public int bonus = 0;
	public int rank;
	public Vector groups = new Vector<>();

	public int minLevel;
	public int maxLevel;
	// time toward the next hero XP period (Battle.applyRegen); not in the stream
	public int regenTime;

	public Progress(Battle world, DataInputStream stream) throws IOException {
		this.world = world;
		if (stream != null) {
			readFrom(stream);
		}
	}

	private void readFrom(DataInputStream stream) throws IOException {
		this.kind = stream.readInt();
		this.slot = stream.readInt();
		this.count = stream.readInt();
		this.minLevel = stream.readInt();
		this.maxLevel = stream.readInt();

		// Reads exactly tiers.length ints, 20 here, with no count prefix.
		for (int i = 0; i < this.tiers.length; ++i) {
			this.tiers[i] = stream.readInt();
		}

		this.slots.clear();

		// A slot id that repeats in the stream replaces the earlier vector under that key.
		for (int k = stream.readInt(), j = 0; j < k; ++j) {
			Integer slot = new Integer(stream.readInt());
			Vector vector = new Vector<>();
			this.slots.put(slot, vector);

			for (int r = stream.readInt(), t = 0; t < r; ++t) {
				vector.addElement(new Integer(stream.readInt()));
			}
		}

		this.xp = stream.readInt();

		this.bonus = stream.readInt();
		this.rank = stream.readInt();

		// The group count and each array length are shorts; a negative length throws an
		// IOException.
		for (int k = stream.readShort(), j = 0; j < k; ++j) {
			int length = stream.readShort();
			if (length < 0) {
				throw new IOException("Invalid array length: " + length);
			}
			int[] entry = new int[length];
			for (int r = 0; r < entry.length; ++r) {
				entry[r] = stream.readInt();
			}
			this.groups.addElement(entry);
		}
	}

	public final Progress copy(Battle world) throws IOException {
		Progress progression = new Progress(world, null);

		progression.kind = this.kind;
		progression.slot = this.slot;
		progression.count = this.count;
		progression.minLevel = this.minLevel;
		progression.maxLevel = this.maxLevel;

		System.arraycopy(this.tiers, 0, progression.tiers, 0, this.tiers.length);

		Enumeration enumeration = this.slots.keys();
		while (enumeration.hasMoreElements()) {
			Integer keyObject = (Integer) enumeration.nextElement();
			Vector values = (Vector) this.slots.get(keyObject);

			Vector newValues = new Vector();
			progression.slots.put(keyObject, newValues);
			Enumeration list = values.elements();

			while (list.hasMoreElements()) {
				newValues.addElement(list.nextElement());
			}
		}

		progression.xp = this.xp;
		progression.bonus = this.bonus;
		progression.rank = this.rank;
		progression.regenTime = this.regenTime;
		for (int i = 0; i < this.groups.size(); ++i) {
			int[] entry = (int[]) this.groups.elementAt(i);
			int[] copyEntry = new int[entry.length];
			System.arraycopy(entry, 0, copyEntry, 0, copyEntry.length);
			progression.groups.addElement(copyEntry);
		}

		return progression;
	}

	/**
	 * Returns the last index whose threshold xp reaches, or 0 when it reaches none; with
	 * thresholds {0, 100, 250} and xp 120 the result is 1.
	 */
	public final int getTier() {
		int tier = 0;

		for (int i = 0; i < Battle.effectTimes.length; ++i) {
			if (this.xp >= Battle.effectTimes[i]) {
				tier = i;
			}
		}

		return tier;
	}

	/**
	 * Clamps xp to the range from 0 to the last threshold and returns it. With a last threshold of
	 * 250, xp 200 plus 80 gives 250, and xp 30 minus 50 gives 0. A sum that overflows int wraps
	 * negative and so ends at 0.
	 */
	public final int addXp(int amount) {
		this.xp += amount;
		if (this.xp < 0) {
			this.xp = 0;
		}

		if (this.xp > Battle.effectTimes[Battle.effectTimes.length - 1]) {
			this.xp = Battle.effectTimes[Battle.effectTimes.length - 1];
		}

		return this.xp;
	}
}
