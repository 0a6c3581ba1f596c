/*
 * Pooled, solid actor that draws a Level decoration at (x, y), shifted left by the level's
 * halfWidth and up by rectX; its key, right, top and bottom getters follow the same offsets. When
 * dirty, it draws one cell of the level's alternate frames instead of the main animation. obtain
 * fills a pooled instance, and recycle clears the level reference before returning the actor to
 * the pool.
 */
package app.game;

import javax.graphics.render.Painter;

public final class Pool extends Actor2 {

	private static final ObjectPool POOL = new ObjectPool(new Pool((short) -1, (short) -1, (short) -1, null, false));

	private Level level = null;
	private boolean dirty = false;


	private Pool(short x, short y, short z, Level level, boolean dirty) {
		super((short) -1, (short) -1, (short) -1);
	}

	public final void markDirty(boolean flag) {
		dirty = true;
	}

	@Override
	public final void paint(Painter g) {
		if (dirty) {
			final SpriteFrame frames = level.altFrames;
			final int baseX = x - level.halfWidth;
			final int baseY = y - level.rectX;
			// Uses the main animation's current frame as the alternate cell when the alternate
			// strip has that cell, otherwise cell 0: frame 3 with 2 alternate cells draws cell 0.
			final int cx = level.anim.frame < level.altFrames.frameCount ? level.anim.frame : 0;
			final int cy = 0;
			g.drawTransformed(frames.image, frames.srcX + cx * frames.cellWidth, frames.srcY, frames.cellWidth, frames.srcHeight, 0, baseX, baseY);
		} else {
			level.anim.draw(g, x - level.halfWidth, y - level.rectX);
		}
	}

	@Override
	public final boolean isSolid() {
		return true;
	}

	@Override
	public final int toKey() {
		return x - level.halfWidth;
	}

	@Override
	public final int getRight() {
		return x + level.halfWidth;
	}

	@Override
	public final int getTop() {
		return y - level.rectX;
	}

	@Override
	public final int getBottom() {
		return y + level.height - level.rectX;
	}

	@Override
	public final Actor2 create() {
		return new Pool((short) -1, (short) -1, (short) -1, null, false);
	}

	@Override
	public final void recycle() {
		level = null;
		POOL.release(this);
	}

	public static Pool obtain(short x, short y, short z, Level level, boolean dirty) {
		final Pool star = (Pool) POOL.acquire();
		star.x = x;
		star.y = y;
		star.depth = z;
		star.level = level;
		star.dirty = dirty;
		return star;
	}
}
