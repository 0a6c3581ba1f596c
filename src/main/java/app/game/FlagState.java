/*
 * Per-object data holding one blocking flag, used for MapObject types 404 and 405.
 */
package app.game;

public final class FlagState {
	public boolean blocking = false;
	
	
	public FlagState() {
	}
}
