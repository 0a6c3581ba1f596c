package app2;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class Section {
	public byte type;

	public int x1;
	public int y1;
	public int x2;
	public int y2;

	public AnimationFrame frame = null;

	public int seed;
	public int[] values = null;

	public int index;
	public Progress table;

	public Unit entity = null;
	public int param;
	public ObjectData item = null;

	public Section(DataInputStream dataInputStream) throws IOException {
		if (dataInputStream != null) {
			this.readFrom(dataInputStream);
		}
	}

	/**
	 * Only the type byte is read for unlisted types, and all other fields keep their defaults.
	 * Case 5 returns where the other cases break, with the same result.
	 */
	private void readFrom(DataInputStream stream) throws IOException {
		this.type = stream.readByte();
		switch (this.type) {
		case 0:
			this.x1 = stream.readInt();
			this.y1 = stream.readInt();
			this.x2 = stream.readInt();
			this.y2 = stream.readInt();
			break;
		case 1:
			this.frame = new AnimationFrame(stream);
			break;
		case 5:
			this.seed = stream.readInt();
			this.values = readInts(stream, stream.readInt());

			return;
		case 6:
			this.index = stream.readInt();
			this.table = new Progress(null, stream);

			break;
		case 7:
			this.entity = new Unit(stream);

			break;
		case 12:
			this.param = stream.readInt();
			this.item = new ObjectData(stream);

			break;
		}
	}

	/**
	 * Capacity starts at min(count, 1024) and doubles up to count, so a large declared count is
	 * not allocated before its data arrives. For example, 3000 grows 1024, 2048, 3000.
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
