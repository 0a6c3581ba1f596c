package app2;

import java.io.DataInputStream;
import java.io.IOException;

public final class AnimationFrame {
	public int spriteId = -1;
	public int maskId = -1;

	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public int width;
	public int height;
	public int duration;
	public int delay;
	public boolean looping;
	public LevelConfig data;

	/**
	 * A null stream keeps spriteId and maskId at -1 for copy. maskId comes from a signed byte, so
	 * it always falls in the range -128 to 127.
	 */
	public AnimationFrame(DataInputStream stream) throws IOException {
		if (stream != null) {
			this.looping = stream.readBoolean();
			this.startX = stream.readInt();
			this.startY = stream.readInt();
			this.endX = stream.readInt();
			this.endY = stream.readInt();
			this.width = stream.readInt();
			this.height = stream.readInt();
			this.duration = stream.readInt();
			this.delay = stream.readInt();
			this.spriteId = stream.readInt();
			this.maskId = stream.readByte();
			this.data = new LevelConfig(stream);
		}

	}

	/**
	 * Requires data to be non-null, because data is passed through LevelConfig.copy rather than
	 * shared.
	 */
	public final AnimationFrame copy() throws IOException {

		AnimationFrame copy = new AnimationFrame((DataInputStream) null);
		copy.startX = this.startX;
		copy.startY = this.startY;
		copy.endX = this.endX;
		copy.endY = this.endY;
		copy.width = this.width;
		copy.height = this.height;
		copy.duration = this.duration;
		copy.delay = this.delay;
		copy.looping = this.looping;
		copy.spriteId = this.spriteId;
		copy.maskId = this.maskId;
		copy.data = this.data.copy();
		return copy;
	}

	public final int getPalette() {
		return Battle.unitLayers[this.data.width];
	}

	/**
	 * A negative data.width gives -1 instead of a table lookup.
	 */
	public final int getSpriteIndex() {
		return this.data.width < 0 ? -1 : Battle.tileEffects[this.data.width];
	}
}
