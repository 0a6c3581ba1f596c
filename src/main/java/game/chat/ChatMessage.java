package game.chat;

import app.GameController;
import app.core.GameUtils;
import app.core.GlyphParser;
import app.core.LineLayout;

import java.io.DataInputStream;
import java.io.IOException;

public final class ChatMessage {
    public long receivedAt;
    public long sentAt;
    public int messageId;
    public String author;
    public int rankIndex;
    public int groupIndex;
    public int serial;
    public String text;
    public int channel;
    public int slotA;
    public int slotB;
    public LineLayout textLayout;

    public ChatMessage(DataInputStream stream) throws IOException {
        this.receivedAt = GameUtils.currentTime;
        this.sentAt = stream.readLong();
        this.messageId = stream.readInt();
        this.author = stream.readUTF();
        this.rankIndex = stream.readByte();
        this.groupIndex = stream.readByte();
        this.serial = stream.readInt();
        this.text = stream.readUTF();
        this.channel = stream.readInt();
        this.slotA = stream.readInt();
        this.slotB = stream.readInt();
        GlyphParser parser;
        (parser = new GlyphParser()).parse(this.text, GameController.fontAnimation);
        this.textLayout = new LineLayout();
        this.textLayout.layoutAligned(parser, 110, 2, '\u0000', 1, GameController.fontAnimation);
    }

    public final int getOtherSlot(int slot) {
        return this.slotA == slot ? this.slotB : this.slotA;
    }
}
