package app.game;

import java.io.DataInputStream;
import java.io.IOException;

public final class Sprite2 {
	private String name;

	public int attachX;
	public int attachY;
	public int yOffset = 0;
	public int frameIndex = 0;
	public int anchorX;
	public int anchorY;
	public boolean raised = true;

	SpriteFrame frame;


	public Sprite2() {
	}

	/**
	 * The attach point, lift and base frame come from the first four rects entries. The anchor centres horizontally
	 * above the bottom: cellWidth 32 and srcHeight 40 give (-16, -40).
	 */
	public Sprite2(DataInputStream dis) {
		try {
			name = dis.readUTF();
			raised = dis.readBoolean();
			frame = new SpriteFrame(dis);
			attachX = frame.rects[0];
			attachY = frame.rects[1];
			yOffset = frame.rects[2];
			frameIndex = frame.rects[3];
			anchorX = -frame.cellWidth / 2;
			anchorY = -frame.srcHeight;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
}
