package app.game;

import java.io.DataInputStream;
import java.io.IOException;

public final class Sprite2 {
	private String name;

	public int srcX;
	public int srcY;
	public int srcWidth = 0;
	public int srcHeight = 0;
	public int anchorX;
	public int anchorY;
	public boolean visible = true;

	SpriteFrame frame;


	public Sprite2() {
	}

	/**
	 * The source rect comes from the first four rects entries. The anchor centres horizontally
	 * above the bottom: cellWidth 32 and srcHeight 40 give (-16, -40).
	 */
	public Sprite2(DataInputStream dis) {
		try {
			name = dis.readUTF();
			visible = dis.readBoolean();
			frame = new SpriteFrame(dis);
			srcX = frame.rects[0];
			srcY = frame.rects[1];
			srcWidth = frame.rects[2];
			srcHeight = frame.rects[3];
			anchorX = -frame.cellWidth / 2;
			anchorY = -frame.srcHeight;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
