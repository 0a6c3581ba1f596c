/*
 * Holds one animation step read from a DataInputStream: positions, ids, timing, a facing flag and
 * a nested LevelConfig whose width field indexes Battle's unitLayers and tileEffects tables. A
 * null stream leaves every field at its default, and copy relies on that before setting each field
 * by hand.
 */
package app2;

import java.io.DataInputStream;
import java.io.IOException;

public final class AnimationFrame {
	public int spriteId = -1;
	public int maskId = -1;

	public int castX;
	public int castY;
	public int destX;
	public int destY;
	public int sourceId;
	public int targetId;
	public int duration;
	public int charge;
	public boolean facingRight;
	public LevelConfig data;

	/**
	 * Fields are read in stream order, not declaration order: facingRight comes first, and maskId
	 * is a single signed byte, so it spans -128 to 127.
	 */
	public AnimationFrame(DataInputStream stream) throws IOException {
		if (stream != null) {
			this.facingRight = stream.readBoolean();
			this.castX = stream.readInt();
			this.castY = stream.readInt();
			this.destX = stream.readInt();
			this.destY = stream.readInt();
			this.sourceId = stream.readInt();
			this.targetId = stream.readInt();
			this.duration = stream.readInt();
			this.charge = stream.readInt();
			this.spriteId = stream.readInt();
			this.maskId = stream.readByte();
			this.data = new LevelConfig(stream);
		}

	}

	public final AnimationFrame copy() throws IOException {

		AnimationFrame copy = new AnimationFrame((DataInputStream) null);
		copy.castX = this.castX;
		copy.castY = this.castY;
		copy.destX = this.destX;
		copy.destY = this.destY;
		copy.sourceId = this.sourceId;
		copy.targetId = this.targetId;
		copy.duration = this.duration;
		copy.charge = this.charge;
		copy.facingRight = this.facingRight;
		copy.spriteId = this.spriteId;
		copy.maskId = this.maskId;
		copy.data = this.data.copy();
		return copy;
	}

	public final int getAnimIndex() {
		return Battle.unitLayers[this.data.width];
	}

	/**
	 * Returns -1 for a negative width instead of indexing the table.
	 */
	public final int getSpriteIndex() {
		return this.data.width < 0 ? -1 : Battle.tileEffects[this.data.width];
	}
}
