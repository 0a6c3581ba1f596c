/*
 * Holds one item's name, title, type id, rank and Pose payload, built either by reading a stream
 * in a fixed field order or from values passed in directly.
 */
package app.anim;

import app.game.Pose;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemInfo {
	public byte level, tier;
	public int rank, typeId;
	public String name, title, hint, tooltip;
	public Pose payload;
	public boolean flagged;
	/**
	 * A viewed hero's 16 equipment slots: the label of each (null when empty) and its count.
	 */
	public String[] equipment = new String[16];
	public int[] equipmentStats = new int[16];
	private boolean loaded = false;
	/**
	 * Fields are read in this exact order (UTF name, UTF title, int type id, a Pose, int rank), so
	 * the writing side must use the same order.
	 */
	public ItemInfo(DataInputStream read) throws IOException {
		this.rank = -1;
		this.name = read.readUTF();
		this.title = read.readUTF();
		this.typeId = read.readInt();
		this.payload = new Pose(read);
		this.rank = read.readInt();
	}
	/**
	 * Puts the type id in brackets before the name, so type id 7 and name "Axe" give "(7)Axe".
	 */
	public final String describe() {
		return "(" + this.typeId + ")" + this.name;
	}
	/**
	 * Unlike the stream constructor, this one never sets rank, so it stays -1.
	 */
	public ItemInfo(String name, String title, int typeId, Pose payload) {
		this.rank = -1;
		this.name = name;
		this.title = title;
		this.typeId = typeId;
		this.payload = payload;
	}
}
