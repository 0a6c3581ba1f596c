/*
 * Reads a text and an int; apply shows the text through a PacketWriter for code 175 and starts its
 * timer with the int widened to long.
 */
package game.indirect;

import app.clan.PacketWriter;
import java.io.DataInputStream;
import java.io.IOException;

public final class SendStringEvent extends IndirectEvent {
    private String text;
    private int count;

    @Override
    public final void load(DataInputStream in) throws IOException {
        text = in.readUTF();
        count = in.readInt();
    }

    @Override
    public final void apply() {
        PacketWriter writer = new PacketWriter(175, -1, "");
        writer.showText(175, text);
        writer.startTimer((long) count);
    }

    @Override
    public final void finish() {
    }
}
