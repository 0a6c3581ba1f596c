/*
 * Reads one object record from a stream into label, offset, timing, layer, step, flag, value and
 * id fields. After a complete read it resets the runtime state: timer 0, visible true, stepX and
 * stepY -1.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectInfo {
	
	private String label;
	
	public int offsetX;
	
	public int offsetY;
	
	private boolean[] flags = new boolean[4];
	
	private int[] values = new int[18];
	
	private int startFrame;
	
	public int speed;
	
	private int kind;
	
	private boolean looping;
	
	private boolean solid;
	
	public boolean visible;
	
	private int timer;
	
	private int delay;
	
	private int stepX;
	
	private int stepY;
	
	private int layer;
	
	private int[] ids = new int[Location.count];

	/**
	 * Fields must appear in exactly this stream order. An IOException is rethrown as an
	 * IllegalStateException.
	 */
	public final void read(DataInputStream stream) {
		try {
			this.label = stream.readUTF();
			this.offsetX = stream.readShort();
			this.offsetY = stream.readShort();
			this.startFrame = stream.readInt();
			this.speed = stream.readInt();
			this.kind = stream.readByte();
			this.layer = stream.readShort();
			this.delay = stream.readInt();
			this.stepX = stream.readShort();
			this.stepY = stream.readShort();
			this.looping = stream.readBoolean();
			this.solid = stream.readBoolean();
			// The values, flags and ids arrays are replaced with stream-sized ones, so the initial
			// sizes 18, 4 and Location.count hold only before the first read. The first two counts
			// are signed bytes; the id count is a signed short.
			this.values = new int[stream.readByte()];

			int idx;
			for(idx = 0; idx < this.values.length; ++idx) {
				this.values[idx] = stream.readInt();
			}

			this.flags = new boolean[stream.readByte()];

			for(idx = 0; idx < this.flags.length; ++idx) {
				this.flags[idx] = stream.readBoolean();
			}

			this.ids = new int[stream.readShort()];

			for(idx = 0; idx < this.ids.length; ++idx) {
				this.ids[idx] = stream.readInt();
			}
		} catch (IOException e) {
			// The IOException stays as the cause. Fields read before the failure keep their new
			// values, and the reset below does not run.
			throw new IllegalStateException("Object record could not be read", e);
		}
		/* initial values for object */
		this.timer = 0;
		// Runs after a complete read; stepX and stepY end at -1 whatever the stream held.
		this.visible = true;
		this.stepX = -1;
		this.stepY = -1;
	}
}
