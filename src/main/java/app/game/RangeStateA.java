/*
 * Per-object data for MapObject type 402: a done flag and an upward range that defaults to 32.
 */
package app.game;

public final class RangeStateA {
	public short range = 32;
	public boolean done = false;


	public RangeStateA() {
	}
}
