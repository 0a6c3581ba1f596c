/*
 * Mutable pair of short coordinates; the empty constructor leaves both at zero.
 */
package app.game;

public final class Point2 {
	public short x;
	public short y;


	public Point2() {
	}
	
	public Point2(short x, short y) {
		this.x = x;
		this.y = y;
	}
}
