package app.game;

/**
 * A decoration placed on the map: pixel position, the index of its Level in
 * GameController.decorations (negative for none), and the height that moves the cell it stands on.
 */
public final class TileItem {
	public short x;
	public short y;
	public short type;
	public short height;

	public TileItem(short x, short y, short type, short height) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.height = height;
	}
}
