package app.game;

/**
 * What a map tells the path finder and the walkers: which cells and which pixels are blocked.
 * TileMap implements it.
 */
public interface ObstacleMap {
	/**
	 * Cell coordinates; cells outside the map count as solid.
	 */
	boolean isSolid(short col, short row);

	/**
	 * Pixel coordinates.
	 */
	boolean isOccupied(short x, short y);
}
