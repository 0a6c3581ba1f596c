/*
 * Reads a leader name and, on apply, builds a PacketWriter for code 166, shows a list prompt whose
 * text embeds that name, then calls showScores on it.
 */
package game.indirect;

import app.clan.PacketWriter;
import java.io.DataInputStream;
import java.io.IOException;

public final class JoinPromptEvent extends IndirectEvent {
    private String leaderName;

    @Override
    public final void load(DataInputStream in) throws IOException {
        leaderName = in.readUTF();
    }

    @Override
    public final void apply() {
        PacketWriter writer = new PacketWriter(166, -1, "");
        writer.showList(166, "Присоединиться к отряду " + leaderName + "?");
        writer.showScores();
    }

    @Override
    public final void finish() {
    }
}
