/*
 * Loads a tile set's sprite frames from a stream and publishes its frame size as static view
 * dimensions shared by all instances. Each stream-built Viewport overwrites those statics, so the
 * last one loaded wins.
 */
package app.game;

import app.core.AnimSprite;
import app.core.MathUtil;
import java.io.DataInputStream;
import java.io.IOException;

/** Shared view dimensions derived from the loaded sprite. */


public final class Viewport {

	private SpriteFrame header;
	public SpriteFrame[] slots=new SpriteFrame[4];
	
	
	public AnimSprite grid;
	
	
	/**
	 * Defaults apply before any load: with 36 for both, halves are 18, spacing 24 and tileSize 12.
	 */
	public static int width = 0x24;
	public static int height = 0x24;
	public static int halfWidth = Viewport.width / 2;
	public static int halfHeight = Viewport.height / 2;
	public static int spacing = 0x2 * Viewport.height / 3;
	public static int tileSize = 0x2 * Viewport.width / 6;
	public static int diagonal = 51;
	public static int halfSlot;
	// colour of this tile set on the minimap (GameScreen2): the stream's public int after visible
	public int minimapColor;
	private int seed;
	
	public boolean visible;
	
	


	/**
	 * Leaves grid null and leaves the static dimensions unchanged.
	 */
	public Viewport( ) {
		grid = null;
	}


	/**
	 * Reads the header, four slots, visible, minimapColor and seed in that order, and rethrows
	 * IOException unchecked.
	 */
	public Viewport(  final DataInputStream dis  ) {
		try {
			header=new SpriteFrame(dis);
			for (int i=0; i<slots.length; i++) {
				slots[i]=new SpriteFrame(dis);
			}
			grid=new AnimSprite(header);
			visible = dis.readBoolean();
			minimapColor=dis.readInt();
			seed = dis.readInt();
	
		} catch (final IOException ex) {
			throw new RuntimeException(ex);
		}

		// diagonal stays unchanged here until updateDiagonal runs.
		Viewport.width = grid.frameWidth;
		Viewport.height = grid.frameHeight;

		Viewport.halfWidth = Viewport.width / 2;
		Viewport.halfHeight = Viewport.height / 2;
		Viewport.spacing = 0x2 * Viewport.height / 3;
		Viewport.tileSize = 0x2 * Viewport.width / 6;
		Viewport.halfSlot = slots[0].cellWidth / 2;
	}

	

	public static void updateDiagonal() {
		// Squares are widened to long before the square root so they cannot overflow int.
		Viewport.diagonal = (int) MathUtil.integerSqrt((long) Viewport.width * Viewport.width + (long) Viewport.height * Viewport.height);
	}

	
	
	
	
}
