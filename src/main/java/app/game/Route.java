package app.game;

import java.util.Vector;

/**
 * A walk along pixel waypoints (short[] {x, y}); index is the waypoint walked to next.
 */
public final class Route {
	public Vector points = new Vector();
	public short index = 0;

	/**
	 * Replaces the waypoints with GridPathFinder's route for an extent of width by height. Returns
	 * true when the route does not end at the asked target (it was blocked and stops short).
	 */
	public final boolean buildPath(GridPathFinder grid, ObstacleMap map, short fromX, short fromY, short toX, short toY, int width, int height, short cellWidth, short cellHeight) {
		this.points.removeAllElements();
		this.index = 0;
		grid.tracePath(this.points, map, fromX, fromY, toX, toY, cellWidth, cellHeight, (short) width, (short) height);
		if (this.points.size() == 0) {
			return fromX != toX || fromY != toY;
		}
		short[] last = (short[]) this.points.elementAt(this.points.size() - 1);
		return last[0] != toX || last[1] != toY;
	}

	public final boolean isFinished() {
		return this.index >= this.points.size();
	}

	public final void skipToEnd() {
		this.index = (short) this.points.size();
	}

	/**
	 * Adds elapsed to the actor's time and takes one pixel step per stepTime of it (diagonal steps
	 * cost 1.404 times as much, as Enemy's delays do). Returns true when the actor moved. A step
	 * that the map blocks ends the route; at the end the actor stands (action 8).
	 */
	/**
	 * The world map's walk (GameScreen2) at speed pixels per 50 ms, as Hero.move. Returns false
	 * only when the map blocks a step, so the route's end can't be reached.
	 */
	public final boolean move(Actor actor, long elapsed, int speed, TileMap map) {
		boolean underWay = !this.isFinished();
		this.advance(actor, (int) elapsed, 50 / Math.max(1, speed), map);
		if (!underWay) {
			return true;
		}
		short[] last = (short[]) this.points.lastElement();
		return !this.isFinished() || actor.x == last[0] && actor.y == last[1];
	}

	public final boolean advance(Actor actor, int elapsed, int stepTime, TileMap map) {
		if (this.isFinished()) {
			actor.elapsed = 0;
			return false;
		}
		boolean moved = false;
		actor.elapsed += elapsed;
		while (this.index < this.points.size()) {
			short[] point = (short[]) this.points.elementAt(this.index);
			int direction = actor.directionTo(point[0], point[1]);
			if (direction >= 8) {
				++this.index;
				continue;
			}
			int cost = (direction & 1) == 0 ? stepTime * 1404 / 1000 : stepTime;
			if (actor.elapsed < cost) {
				break;
			}
			actor.elapsed -= cost;
			short oldX = actor.x;
			short oldY = actor.y;
			actor.step(direction, map);
			if (actor.x == oldX && actor.y == oldY) {
				this.skipToEnd();
				break;
			}
			moved = true;
		}
		if (this.isFinished()) {
			actor.elapsed = 0;
			actor.action = 8;
		}
		return moved;
	}
}
