/*
 * Draws one map marker at fixed tile coordinates. It shows either an animated unit frame over a
 * base image or, for objects read from a stream, a static dead sprite. large picks which sprite or
 * frame set is used, and variant picks the transform or draw flag. copy rebuilds the object
 * through the first constructor and keeps the current frame.
 */
package app2;

import app.AssetRegistry;
import app.core.AnimSprite;
import app.game.Actor2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

public final class MapObject extends Actor2 {
	private short tileX;
	private short tileY;
	private boolean large;
	private byte variant;
	public boolean useSprite = true;
	public int frame = 0;

	public MapObject(short x, short y, boolean large, byte variant, boolean useSprite) {
		super(x, y, y);
		this.tileX = x;
		this.tileY = y;
		this.large = large;
		this.variant = variant;
		this.useSprite = useSprite;
	}

	/**
	 * An object read from a stream always paints as a dead sprite, and its depth equals tileY.
	 */
	public MapObject(DataInputStream stream) throws IOException {
		super((short) 0, (short) 0, (short) 0);
		this.tileX = stream.readShort();
		this.tileY = stream.readShort();
		this.large = stream.readBoolean();
		this.variant = stream.readByte();
		this.x = this.tileX;
		this.y = this.tileY;
		this.depth = this.tileY;
		this.useSprite = false;
	}

	public final MapObject copy() {
		MapObject copy = new MapObject(this.tileX, this.tileY, this.large, this.variant, this.useSprite);
		copy.frame = this.frame;
		return copy;
	}

	/**
	 * The result is used as an index into AssetRegistry.unitInfos in paint.
	 */
	public final int spriteHeight() {
		if (this.large) {
			return 35;
		}
		return 4;
	}

	@Override
	public final void recycle() {
	}

	@Override
	public final Actor2 create() {
		return null;
	}

	@Override
	public final void paint(Painter g) {
		if (this.useSprite) {
			short tileX = this.tileX;
			short tileY = this.tileY;
			short renderX = tileX;
			AssetRegistry.dataItems[1].drawAnchored(g, renderX, tileY, 0);
			AnimSprite info = AssetRegistry.unitInfos[this.spriteHeight()];
			// The frame is centred on renderX, and its bottom sits 9 pixels below tileY; a zero
			// variant sets the last argument to true.
			info.drawAtTime(g, this.frame, false, renderX - info.halfWidth, tileY - info.frameHeight + 9,
					this.variant == 0);
		} else {
			short tileX = this.tileX;
			short tileY = this.tileY;
			short x = tileX;
			Painter g2 = g;
			Sprite sprite = this.large ? AssetRegistry.deadHero : AssetRegistry.deadMob;

			// The anchoring matches the sprite branch: a 20x30 sprite at tile (100, 50) gets dstX
			// = 100 - 10 = 90 and dstY = 50 - 30 + 9 = 29.
			int transform = this.variant == 0 ? 2 : 0;
			int src = 0;
			int src2 = 0;
			int width = sprite.getWidth();
			int height = sprite.getHeight();
			int dstX = x - sprite.getWidth() / 2;
			int dstHeight = sprite.getHeight();
			int dstY = tileY - dstHeight + 9;
			g2.drawTransformed(sprite, src, src2, width, height, transform, dstX, dstY);
		}

	}
}
