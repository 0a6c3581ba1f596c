/*
 * Holds one record read from a stream (key, value, unit index, sort order and base offset) and
 * draws the matching battle unit from AssetRegistry, shifted left by the unit's halfWidth and
 * lifted by getOffsetY.
 */
package app.game;

import app.AssetRegistry;
import app.core.FrameState;
import java.io.DataInputStream;
import java.io.IOException;
import javax.graphics.render.Painter;

public final class Cache {
	public int unitIndex;
	public int sortOrder;
	private int baseOffset;

	public String key;
	public String value;
	public boolean visible = false;

	public FrameState frameState = new FrameState(0);


	/**
	 * Visible comes from the argument, not the stream. An IOException is rethrown.
	 */
	public Cache(DataInputStream dis, boolean loadValue) {
		try {
			visible = loadValue;
			key = dis.readUTF();
			value = dis.readUTF();
			unitIndex = dis.readInt();
			sortOrder = dis.readInt();
			baseOffset = dis.readInt();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	public final void draw(Painter g, int collectibleAnchor, int y) {
		if (!visible) {
			return;
		}
		AssetRegistry.battleUnits[unitIndex].draw(g, frameState, collectibleAnchor - AssetRegistry.battleUnits[unitIndex].halfWidth, y - getOffsetY());
	}

	public final int getOffsetY() {
		if (!visible) {
			return 0;
		}
		// Lift above the given y: a unit halfHeight of 20 with baseOffset 5 gives 15, so draw
		// places the unit 15 pixels higher; hidden entries lift 0.
		return AssetRegistry.battleUnits[unitIndex].halfHeight - baseOffset;
	}

}
