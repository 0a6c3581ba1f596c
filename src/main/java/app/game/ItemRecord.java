/*
 * Holds a timestamp, an int version and a label, read from a DataInputStream as long, int, then
 * UTF. readOptional first reads a presence boolean: false yields null and consumes only that byte.
 * copy builds a new record from the same three field values.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

public class ItemRecord {
	public long timestamp = -1L;
	public int version = 1;
	public String label;

	public ItemRecord() {
	}

	public ItemRecord(DataInputStream data) throws IOException {
		this.read(data);
	}

	public ItemRecord(long timestamp, int itemIndex, String amount) {
		this.timestamp = timestamp;
		this.version = itemIndex;
		this.label = amount;
	}

	public final void read(DataInputStream data) throws IOException {
		this.timestamp = data.readLong();
		this.version = data.readInt();
		this.label = data.readUTF();
	}

	public static ItemRecord readOptional(DataInputStream data) throws IOException {
		if (data.readBoolean()) {
			ItemRecord record = new ItemRecord();
			record.read(data);
			return record;
		} else {
			return null;
		}
	}

	public final ItemRecord copy() {
		return new ItemRecord(this.timestamp, this.version, this.label);
	}
}
