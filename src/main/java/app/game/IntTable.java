/*
 * Per-object data for MapObject type 406: rows of three ints each, empty until read.
 */
package app.game;

public final class IntTable {
	public int[][] rows = new int[0][];
}
