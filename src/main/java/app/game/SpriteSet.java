package app.game;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteSet {
	
	private String name;
	
	SpriteFrame frame;
	
	public int cellWidth;
	
	public int cellHeight;
	
	/**
	 * Needs at least two rects entries. A read failure only prints the trace and leaves the fields
	 * at defaults.
	 */
	public SpriteSet(DataInputStream data) {

		try {
			this.name = data.readUTF();
			this.frame = new SpriteFrame(data);
			this.cellWidth = this.frame.rects[0];
			this.cellHeight = this.frame.rects[1];
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
