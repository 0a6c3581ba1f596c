/*
 * Reads one tagged battle record: a type byte chooses which payload follows, and only that
 * payload's fields are filled. Types without a case read nothing more and leave only type set.
 */
package app2;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class Section {
	public byte type;

	public int unitId;
	public int targetId;
	public int targetX;
	public int targetY;

	public AnimationFrame ability = null;

	public int removedKind;
	public int[] removedUnits = null;

	public int index;
	public Progress progress;

	public Unit unit = null;
	public int entryKind;
	public ObjectData entry = null;

	public Section(DataInputStream dataInputStream) throws IOException {
		if (dataInputStream != null) {
			this.readFrom(dataInputStream);
		}
	}

	private void readFrom(DataInputStream stream) throws IOException {
		this.type = stream.readByte();
		switch (this.type) {
		case 0:
			this.unitId = stream.readInt();
			this.targetId = stream.readInt();
			this.targetX = stream.readInt();
			this.targetY = stream.readInt();
			break;
		case 1:
			this.ability = new AnimationFrame(stream);
			break;
		case 5:
			this.removedKind = stream.readInt();
			this.removedUnits = readInts(stream, stream.readInt());

			return;
		case 6:
			this.index = stream.readInt();
			// The nested Progress is created with no Battle owner.
			this.progress = new Progress(null, stream);

			break;
		case 7:
			this.unit = new Unit(stream);

			break;
		case 12:
			this.entryKind = stream.readInt();
			this.entry = new ObjectData(stream);

			break;
		}
	}

	/**
	 * Allocates at most 1024 slots at first and doubles the array as ints arrive, so a large
	 * declared count uses memory only as data is read; for a count of 3000 the array grows 1024,
	 * 2048, 3000. A negative count throws, and a stream that ends early raises the EOFException
	 * from readInt.
	 */
	private static int[] readInts(DataInputStream stream, int count) throws IOException {
		if (count < 0) {
			throw new IOException("Invalid array length: " + count);
		}
		int[] result = new int[Math.min(count, 1024)];
		for (int i = 0; i < count; ++i) {
			if (i == result.length) {
				result = Arrays.copyOf(result, (int) Math.min((long) count, (long) result.length * 2));
			}
			result[i] = stream.readInt();
		}
		return result;
	}
}
