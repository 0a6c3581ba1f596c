/*
 * Base for depth-sorted actors that ObjectPool recycles through the poolNext and poolPrev links;
 * subclasses may override the key and edge getters to report real extents.
 */
package app.game;

import javax.graphics.render.Painter;

public abstract class Actor2 {
	public short x;
	public short y;
	public short depth;
	public Actor2 poolNext = null;
	public Actor2 poolPrev = null;

	public Actor2(short x, short y, short depth) {
		this.x = x;
		this.y = y;
		this.depth = depth;
	}

	public abstract void paint(Painter g);

	public boolean isSolid() {
		return false;
	}

	public abstract Actor2 create();

	public abstract void recycle();

	/**
	 * Depth decides first and x breaks ties: depth 3 beats depth 2, and at equal depth x 10 beats
	 * x 5.
	 */
	public final boolean isInFrontOf(Actor2 actor) {
		return depth > actor.depth || depth == actor.depth && x > actor.x;
	}

	public int toKey() {
		return x;
	}

	public int getRight() {
		return x;
	}

	public int getTop() {
		return y;
	}

	public int getBottom() {
		return y;
	}
}
