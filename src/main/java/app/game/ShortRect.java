/*
 * Mutable short rectangle holding position and size; the empty constructor leaves every field
 * zero.
 */
package app.game;

public final class ShortRect {
	public short x, y, w, h;


	public ShortRect() {
	}
	
	public ShortRect(short x, short y, short w, short h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
}
