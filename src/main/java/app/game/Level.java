/*
 * Loads one decoration definition from a stream: id, kind, loop and reverse flags, frame delay, a
 * main SpriteFrame and an optional alternate one, then wraps the main frames in an AnimSprite and
 * copies its size. The first two rects entries become rectX and rectY, and Pool and MapObject use
 * rectX as the vertical offset.
 */
package app.game;

import app.core.AnimSprite;
import java.io.DataInputStream;
import java.io.IOException;

public final class Level {
	public int id;
	public int kind;
	// colour on the minimap, -1 for none (GameScreen2)
	public int minimapColor = -1;
	public boolean loopable;
	public boolean reversed;
	public boolean animated;
	public int delay;

	public int width;
	public int halfWidth;
	public int height;
	public int rectX;
	public int rectY;

	private SpriteFrame frames;
	SpriteFrame altFrames;
	public AnimSprite anim;


	public Level() {
		anim = null;
	}

	public Level(DataInputStream dis) {
		try {
			id = dis.readInt();
			kind = dis.readInt();
			loopable = dis.readBoolean();
			reversed = dis.readBoolean();
			delay = dis.readInt();
			frames = new SpriteFrame(dis);
			if (dis.readBoolean()) {
				altFrames = new SpriteFrame(dis);
			} else {
				altFrames = null;
			}
			rectX = frames.rects[0];
			rectY = frames.rects[1];
			anim = new AnimSprite(frames);
			// Exactly one frame counts as still; any other count, zero included, counts as
			// animated.
			animated = frames.frameCount != 1;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		width = anim.frameWidth;
		height = anim.frameHeight;
		halfWidth = width / 2;
	}
}
