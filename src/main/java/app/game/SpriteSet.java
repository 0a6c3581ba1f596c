package app.game;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteSet {
	
	private String name;
	
	SpriteFrame frame;
	
	public int cellWidth;
	
	public int cellHeight;
	
	/**
	 * Needs at least two rects entries. A read failure is rethrown.
	 */
	public SpriteSet(DataInputStream data) {

		try {
			this.name = data.readUTF();
			this.frame = new SpriteFrame(data);
			this.cellWidth = this.frame.rects[0];
			this.cellHeight = this.frame.rects[1];
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
