package app.game;

import app.GameController;
import app.core.GameUtils;
import game.Motion;
import java.io.DataInputStream;
import java.io.IOException;
import javax.graphics.render.Painter;

/**
 * The look of a figure: one part per slot (17 slots, -1 empty), each an index into
 * GameController.heroes, drawn in slot order; kind, when not negative, is one more part drawn on
 * top (an item held). Direction 1 draws the parts as they are, any other direction mirrored. The
 * motion picks the frame: the first one while idle, else the strip runs at the part's ticks per
 * frame. extents are {left, right, top, bottom} around the draw point for direction 1.
 *
 * Wire layout: byte kind, byte n (at most 17), then n shorts, the parts of slots 0..n-1.
 */
public final class Pose {
	public static final int SLOTS = 17;

	public short[] layers = new short[SLOTS];
	public byte kind = -1;
	public int[] extents = new int[4];

	public Pose() {
		for (int i = 0; i < SLOTS; ++i) {
			this.layers[i] = -1;
		}
	}

	public Pose(DataInputStream in) throws IOException {
		this();
		this.load(in);
	}

	public final void load(DataInputStream in) throws IOException {
		this.kind = in.readByte();
		int count = in.readByte();
		for (int i = 0; i < SLOTS; ++i) {
			this.layers[i] = i < count ? in.readShort() : -1;
		}
		for (int i = SLOTS; i < count; ++i) {
			in.readShort();
		}
		this.extents = this.getExtents((byte) 1);
	}

	public final Pose copy() {
		Pose pose = new Pose();
		System.arraycopy(this.layers, 0, pose.layers, 0, SLOTS);
		pose.kind = this.kind;
		pose.extents = (int[]) this.extents.clone();
		return pose;
	}

	public final int[] getExtents(byte direction) {
		return this.getExtents(direction, Motion.IDLE, true);
	}

	/**
	 * Margins {left, right, top, bottom} around the draw point that hold every part; for a
	 * direction other than 1 left and right are swapped. At least the empty figure of
	 * ObjectTable.getBounds.
	 */
	public final int[] getExtents(byte direction, byte motion, boolean loop) {
		int left = Viewport.tileSize;
		int right = Viewport.tileSize;
		int top = Viewport.spacing;
		int bottom = 0;
		for (int i = 0; i <= SLOTS; ++i) {
			SpriteSet part = part(i < SLOTS ? this.layers[i] : this.kind);
			if (part != null) {
				left = Math.max(left, -part.cellWidth);
				right = Math.max(right, part.cellWidth + part.frame.cellWidth);
				top = Math.max(top, -part.cellHeight);
				bottom = Math.max(bottom, part.cellHeight + part.frame.srcHeight);
			}
		}
		return direction == 1 ? new int[]{left, right, top, bottom} : new int[]{right, left, top, bottom};
	}

	public final void draw(Painter g, int x, int y, byte direction, byte motion, long elapsed, boolean loop) {
		drawAll(g, this.layers, this.kind, x, y, direction, motion, elapsed, loop, (short) 0, false);
	}

	public final void draw(Painter g, int x, int y, byte direction, byte motion, long elapsed, boolean loop, boolean blink) {
		drawAll(g, this.layers, this.kind, x, y, direction, motion, elapsed, loop, (short) 0, blink);
	}

	/**
	 * lift moves every part down by that many pixels; with blink set the figure shows only every
	 * other 200 ms.
	 */
	public static void drawAll(Painter g, short[] layers, byte kind, int x, int y, byte direction, byte motion, long elapsed, boolean loop, short lift, boolean blink) {
		if (blink && GameUtils.currentTime / 200L % 2L == 1L) {
			return;
		}
		for (int i = 0; i <= layers.length; ++i) {
			SpriteSet part = part(i < layers.length ? layers[i] : kind);
			if (part == null) {
				continue;
			}
			SpriteFrame frame = part.frame;
			int column = 0;
			if (motion != Motion.IDLE && frame.frameCount > 1) {
				long step = elapsed / Math.max(1, frame.ticks);
				column = (int) (loop ? step % frame.frameCount : Math.min(step, frame.frameCount - 1));
			}
			int drawX = direction == 1 ? x + part.cellWidth : x - (frame.cellWidth + part.cellWidth);
			g.drawTransformed(frame.image, frame.srcX + column * frame.cellWidth, frame.srcY, frame.cellWidth, frame.srcHeight, direction == 1 ? 0 : 2, drawX, y + part.cellHeight + lift);
		}
	}

	/**
	 * True only when every part's sample at (x, y) from the draw point is set, sampled as
	 * ObjectTable.canMove samples its hero.
	 */
	public final boolean isTransparentAt(int x, int y, byte direction, byte motion, long elapsed, boolean loop, boolean mirrored, int lift, boolean blink) {
		for (int i = 0; i <= SLOTS; ++i) {
			SpriteSet part = part(i < SLOTS ? this.layers[i] : this.kind);
			if (part == null) {
				continue;
			}
			SpriteFrame frame = part.frame;
			if (direction == 1) {
				if (!frame.isPixelSet(x - part.cellWidth, y - part.cellHeight - lift, 0, false)) {
					return false;
				}
			} else if (!frame.isPixelSet(x + (frame.cellWidth + part.cellWidth), y - part.cellHeight - lift, 0, true)) {
				return false;
			}
		}
		return true;
	}

	private static SpriteSet part(int index) {
		SpriteSet[] parts = GameController.heroes;
		return parts != null && index >= 0 && index < parts.length ? parts[index] : null;
	}
}
