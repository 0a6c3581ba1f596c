/*
 * Stand-in for the game's server: an event block as the client's EventQueue reads it
 * (byte phase, int version, bool hasEvents, [int count, count x {byte code, payload}]).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class EventBlock {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(buffer);
	private int count = 0;

	/** Starts an event; its payload is written to the stream returned. */
	DataOutputStream add(int code) throws IOException {
		count++;
		out.writeByte(code);
		return out;
	}

	/** Starts an indirect event (code -125, then the event id). */
	DataOutputStream addIndirect(int eventId) throws IOException {
		add(-125).writeInt(eventId);
		return out;
	}

	/** Adds the events of another block after these. */
	void append(EventBlock other) throws IOException {
		count += other.count;
		other.buffer.writeTo(out);
	}

	void write(DataOutputStream target, int version) throws IOException {
		target.writeByte(0);
		target.writeInt(version);
		target.writeBoolean(count > 0);
		if (count > 0) {
			target.writeInt(count);
			buffer.writeTo(target);
		}
	}
}
