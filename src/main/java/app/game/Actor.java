package app.game;

import app.core.MathUtil;

/**
 * Something that walks on the map: the hero, the enemies and the battle units. Directions are
 * those of MathUtil: 1 is +x, 3 is +y, 5 is -x, 7 is -y, the even ones the diagonals between, and
 * 8 is none. action holds the direction of the last step, 8 while standing.
 */
public abstract class Actor {
	public short x;
	public short y;
	public short width;
	public short height;
	public short halfWidth;
	public short halfHeight;
	public short offset;
	public int action = 8;
	public int elapsed;
	public int cellX;
	public int cellY;
	public boolean inRange;

	/**
	 * width and height are the extent the actor takes on the map, centred on (x, y).
	 */
	public Actor(short x, short y, short width, short height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.halfWidth = (short) (width / 2);
		this.halfHeight = (short) (height / 2);
	}

	public final void setPosition(short x, short y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * The direction of one step towards (tx, ty), or 8 when the actor already stands there.
	 */
	public final int directionTo(int tx, int ty) {
		return MathUtil.directionOf(tx - this.x, ty - this.y);
	}

	/**
	 * One pixel in the direction. A blocked diagonal step slides along x, else along y.
	 */
	public final void step(int direction, TileMap map) {
		int[] delta = MathUtil.getDirection(direction);
		this.action = direction;
		if (!this.moveBy(delta[0], delta[1], map) && delta[0] != 0 && delta[1] != 0 && !this.moveBy(delta[0], 0, map)) {
			this.moveBy(0, delta[1], map);
		}
	}

	/**
	 * Moves pixel by pixel along the line to (x + dx, y + dy) and stops before the first position
	 * whose extent touches a blocked cell; false when it had to stop.
	 */
	public final boolean moveBy(int dx, int dy, TileMap map) {
		int steps = Math.max(Math.abs(dx), Math.abs(dy));
		int startX = this.x;
		int startY = this.y;
		for (int i = 1; i <= steps; ++i) {
			int nextX = startX + dx * i / steps;
			int nextY = startY + dy * i / steps;
			if (map.isOccupied((short) (nextX - this.halfWidth), (short) (nextY - this.halfHeight))
					|| map.isOccupied((short) (nextX + this.halfWidth), (short) (nextY - this.halfHeight))
					|| map.isOccupied((short) (nextX - this.halfWidth), (short) (nextY + this.halfHeight))
					|| map.isOccupied((short) (nextX + this.halfWidth), (short) (nextY + this.halfHeight))) {
				return false;
			}
			this.x = (short) nextX;
			this.y = (short) nextY;
		}
		return true;
	}

	public final boolean isMoving() {
		return this.action < 8;
	}

	public final boolean isIdle() {
		return this.action >= 8;
	}
}
