/*
 * Pooled actor that paints one entry of the map renderer's enemy list, chosen by spriteIndex.
 * obtain takes an instance from the shared pool, or has the prototype create a new one, and sets
 * position, depth and index; recycle returns it to that pool for reuse.
 */
package app.game;

import app.GameController;
import javax.graphics.render.Painter;

public final class Item extends Actor2 {

	private static final ObjectPool POOL = new ObjectPool(new Item((short) -1, (short) -1, (short) -1, (short) -1));

	public short spriteIndex = -1;


	private Item(short x, short y, short z, short spriteIndex) {
		super((short) -1, (short) -1, (short) -1);
	}

	@Override
	public final void paint(Painter g) {
		GameController.mapRenderer.enemies[spriteIndex].paint(g, GameController.mapViewport.isSettled());
	}
	
	@Override
	public final Actor2 create() {
		return new Item((short) -1, (short) -1, (short) -1, (short) -1);
	}

	@Override
	public final void recycle() {
		POOL.release(this);
	}

	public static Item obtain(short x, short y, short z, short spriteIndex) {
		final Item sparkle = (Item) POOL.acquire();
		sparkle.x = x;
		sparkle.y = y;
		sparkle.depth = z;
		sparkle.spriteIndex = spriteIndex;
		return sparkle;
	}
}
