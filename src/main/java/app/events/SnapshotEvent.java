/*
 * Carries a selection slot, a name, two coordinates and a byte block holding quest progress and
 * keys. The block is buffered during load and parsed only when the event is applied. Its priority
 * is 2 instead of the base 1.
 */
package app.events;

import app.game.Hero;
import app.model.QuestManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class SnapshotEvent extends BaseEvent {
    private String name;
    private int slot;
    private int rangeStart;
    private int rangeEnd;
    private byte[] data;

    protected SnapshotEvent(byte eventId) {
        super(eventId);
    }

    @Override
    public final void load(DataInputStream dataInputStream) throws IOException {
        // Wire order: short slot, UTF name, two ints, an int length, then that many bytes.
        slot = dataInputStream.readShort();
        name = dataInputStream.readUTF();
        rangeStart = dataInputStream.readInt();
        rangeEnd = dataInputStream.readInt();
        int length = dataInputStream.readInt();
        if (length < 0) {
            throw new IOException(new StringBuilder("invalid snapshot length ").append(length).toString());
        }
        data = readBytes(dataInputStream, length);
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] buffer = new byte[8192];
        // Initial capacity is capped at the buffer size, so a large declared length does not
        // allocate memory before the bytes actually arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop runs until the declared length
            // is met. For example, 20000 bytes need at least three reads of up to 8192, 8192 and
            // 3616 bytes.
            int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
            // Reaching end of stream before the declared length is an error, not a short result.
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public final void applyToStrategy() throws IOException {
        Hero.defaultInstance.selectedIndex = slot;
        Hero.defaultInstance.title = name;
        // Narrowed to short as in the full-state event, so only the low 16 bits are kept.
        Hero.defaultInstance.x = (short) rangeStart;
        Hero.defaultInstance.y = (short) rangeEnd;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        // Progress must be parsed before keys, because both come from the same buffered block in
        // that order.
        QuestManager.INSTANCE.readProgress(dataInputStream);
        QuestManager.INSTANCE.readKeys(dataInputStream, true);
        dataInputStream.close();
        byteArrayInputStream.close();
        // BaseEvent.apply calls refreshTarget(true) again after this method returns.
        Hero.defaultInstance.refreshTarget(true);
    }

    @Override
    public final int getPriority() {
        return 2;
    }
}
