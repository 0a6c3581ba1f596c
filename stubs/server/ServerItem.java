/*
 * Stand-in for the game's server: one item of a hero's inventory (or of a market lot), written in
 * the order the client's Hero.readBuff reads it.
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;

final class ServerItem {
	/** Stats an item adds to the hero's: damage, health, agility, armour (the client's order). */
	static final int STATS = 4;

	long uid;
	int kind;
	String name;
	String description;
	int category;
	int count;
	int maxDurability;
	int durability;
	/** The shop's price of one, in coins; crystalPrice its worth in crystals (market bounds). */
	int price;
	int crystalPrice = 0;
	/** Gear (has durability) can be worn; a worn item has equipped set. */
	boolean wearable;
	boolean equipped = false;
	/** Used up one at a time (use); heal is the health it gives back. */
	boolean consumable = false;
	int heal = 0;
	final int[] stats = new int[STATS];
	int sharpenLevel = 0;
	int maxSharpenLevel = 0;
	/** Coins a repair from zero to full costs. */
	int repairPrice;
	boolean marketable = true;
	boolean unsellable = false;
	/** A closed chest: opened, it gives an item of this kind and name. */
	ServerItem contents = null;
	/** Re-forged (while not sharpened), for craftCoins, it becomes a copy of craftInto. */
	ServerItem craftInto = null;
	int craftCoins = 0;
	/** Whether the owner has the coins for it (the client offers the re-forge only then). */
	boolean craftReady = false;
	/** A pet: summoned or not, and its training levels (kind 0..7). */
	boolean pet = false;
	boolean summoned = false;
	final int[] training = new int[8];
	/** A look sample gives its look to items whose lookType is its lookGroup; -1 none. */
	int lookGroup = -1;
	int lookType = -1;
	/** The picture the item is shown with (its look), -1 none. */
	int look = -1;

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
		this.wearable = maxDurability > 0;
		this.repairPrice = price * 2;
	}

	/** The same item with another uid and count (a stack split off, a chest's gift). */
	ServerItem copy(long newUid, int newCount) {
		ServerItem item = new ServerItem(newUid, kind, name, description, category, newCount, maxDurability, price);
		item.durability = durability;
		item.crystalPrice = crystalPrice;
		item.wearable = wearable;
		item.consumable = consumable;
		item.heal = heal;
		System.arraycopy(stats, 0, item.stats, 0, STATS);
		item.sharpenLevel = sharpenLevel;
		item.maxSharpenLevel = maxSharpenLevel;
		item.repairPrice = repairPrice;
		item.marketable = marketable;
		item.unsellable = unsellable;
		item.contents = contents;
		item.craftInto = craftInto;
		item.craftCoins = craftCoins;
		item.craftReady = craftReady;
		item.pet = pet;
		System.arraycopy(training, 0, item.training, 0, training.length);
		item.lookGroup = lookGroup;
		item.lookType = lookType;
		item.look = look;
		return item;
	}

	/** A stat with the sharpening bonus (percent of the level's entry in the table). */
	int stat(int i) {
		return stats[i] * (100 + ItemService.SHARPEN_BONUS[Math.min(sharpenLevel, ItemService.SHARPEN_BONUS.length - 1)]) / 100;
	}

	/** The part MobType.read takes: the look (as its command pair), no frame layers. */
	void writeLook(DataOutputStream out) throws IOException {
		out.writeBoolean(look >= 0);
		if (look >= 0) {
			out.writeInt(look);
			out.writeInt(0);
		}
		out.writeByte(0); // no look layers
		out.writeByte(0); // no look pairs
	}

	void write(DataOutputStream out) throws IOException {
		out.writeInt((int) uid);
		out.writeInt(kind);
		out.writeShort(count);
		out.writeByte(category);
		out.writeInt(durability);
		out.writeInt(-1); // linkedIndex
		out.writeBoolean(wearable);
		int trained = 0;
		for (int i = 0; i < training.length; i++) {
			trained += training[i] > 0 ? 1 : 0;
		}
		out.writeByte(trained);
		for (int i = 0; i < training.length; i++) {
			if (training[i] > 0) {
				out.writeByte(i);
				out.writeInt(training[i]);
			}
		}
		out.writeBoolean(consumable); // usableNow
		out.writeByte(contents != null ? 1 : 0); // openState
		if (contents != null) {
			out.writeUTF("Внутри: " + contents.name);
		}
		out.writeBoolean(craftInto != null);
		if (craftInto != null) {
			out.writeUTF("Перековать в «" + craftInto.name + "» за " + craftCoins + " монет?");
			out.writeInt(0); // crystals
			out.writeLong(craftCoins);
			out.writeBoolean(craftReady);
		}
		out.writeInt(lookGroup);
		out.writeUTF(sharpenLevel > 0 ? name + " +" + sharpenLevel : name);
		out.writeUTF("");
		out.writeUTF(describe());
		writeLook(out);
		out.writeByte(equipped ? 1 : 0);
		out.writeInt(price); // speed: the shop's price of one
		out.writeInt(0); // xp: crystals for one
		out.writeInt(crystalPrice); // gold
		out.writeBoolean(marketable);
		out.writeBoolean(false); // marketLocked
		out.writeBoolean(unsellable);
		out.writeBoolean(false); // canSwim
		out.writeInt(repairPrice);
		out.writeInt(maxDurability);
		out.writeBoolean(lookGroup >= 0); // usable: gives its look
		out.writeBoolean(true); // sharpened for coins
		out.writeByte(sharpenLevel);
		out.writeByte(maxSharpenLevel);
		out.writeBoolean(true); // stable
		out.writeByte(lookType);
		out.writeBoolean(pet);
		if (pet) {
			out.writeUTF(summoned ? "Питомец с тобой" : "Позови питомца с собой в бой");
			for (int i = 0; i < 8; i++) {
				out.writeBoolean(true); // training paid in coins
			}
		}
		for (int i = 0; i < STATS; i++) {
			out.writeInt(stats[i]);
			out.writeInt(stat(i));
		}
	}

	/** The item's text: its description, stats and durability. */
	String describe() {
		StringBuffer text = new StringBuffer(description);
		String[] names = { "Урон", "Здоровье", "Ловкость", "Броня" };
		for (int i = 0; i < STATS; i++) {
			if (stats[i] != 0) {
				text.append('\n').append(names[i]).append(" +").append(stat(i));
			}
		}
		if (maxDurability > 0) {
			text.append("\nПрочность ").append(durability).append('/').append(maxDurability);
		}
		return text.toString();
	}
}
