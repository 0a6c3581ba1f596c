/*
 * Stand-in for the game's server: one item of a hero's inventory, written in the order the
 * client's Hero.readBuff reads it.
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;

final class ServerItem {
	long uid;
	int kind;
	String name;
	String description;
	int category;
	int count;
	int maxDurability;
	int durability;
	int price;

	ServerItem(long uid, int kind, String name, String description, int category, int count, int maxDurability, int price) {
		this.uid = uid;
		this.kind = kind;
		this.name = name;
		this.description = description;
		this.category = category;
		this.count = count;
		this.maxDurability = maxDurability;
		this.durability = maxDurability;
		this.price = price;
	}

	void write(DataOutputStream out) throws IOException {
		out.writeInt((int) uid);
		out.writeInt(kind);
		out.writeShort(count);
		out.writeByte(category);
		out.writeInt(durability);
		out.writeInt(0); // power
		out.writeBoolean(false); // persistent
		out.writeByte(0); // no attributes
		out.writeBoolean(true); // alive
		out.writeByte(0); // kind 0: no open state, no requirement, no text
		out.writeBoolean(false); // not craftable
		out.writeInt(0); // range
		out.writeUTF(name);
		out.writeUTF("");
		out.writeUTF(description);
		out.writeBoolean(false); // MobType.read: no command
		out.writeByte(0); // no look layers
		out.writeByte(0); // no look pairs
		out.writeByte(0); // cost
		out.writeInt(0); // speed
		out.writeInt(0); // xp
		out.writeInt(price);
		out.writeBoolean(true); // hasSizeFlag
		out.writeBoolean(false); // hasRange
		out.writeBoolean(false); // canFly
		out.writeBoolean(false); // canSwim
		out.writeInt(0); // defense
		out.writeInt(maxDurability);
		out.writeBoolean(false); // stunned
		out.writeBoolean(true); // visibleFlag
		out.writeByte(0); // minFrame
		out.writeByte(0); // maxFrame
		out.writeBoolean(true); // silenced (stable)
		out.writeByte(0); // armor
		out.writeBoolean(false); // not a pet
		for (int i = 0; i < 8; i++) {
			out.writeInt(0);
		}
	}
}
