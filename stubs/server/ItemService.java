/*
 * Stand-in for the game's server: the hero's inventory and equipment. Answers the item rules
 * (4300000), equip 4310000, unequip 4320000, use 4332000, sell to the shop 4330000, repair
 * 4331000, repair all 4333000, sharpen 4334000, re-forge 4335000, open 4336000, open to the limit
 * 4339000, summon 4337000, train a pet 4338000 and give a look 4350000 from the hero's items and
 * money. Changes go back as events: -121 (items out/in), -96 gold, -97 crystals, the hero's stats.
 * A refusal is the request's code + 2 (with an event block where the client always reads one).
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

final class ItemService {
	static final int RULES = 4300000;
	static final int EQUIP = 4310000;
	static final int UNEQUIP = 4320000;
	static final int USE = 4332000;
	static final int SELL = 4330000;
	static final int REPAIR = 4331000;
	static final int REPAIR_ALL = 4333000;
	static final int SHARPEN = 4334000;
	static final int REFORGE = 4335000;
	static final int OPEN = 4336000;
	static final int SUMMON = 4337000;
	static final int TRAIN = 4338000;
	static final int OPEN_ALL = 4339000;
	static final int LOOK = 4350000;

	/** Market fee, lowest and highest price (percent of the worth), the shop's price (percent). */
	static final int MARKET_FEE = 5;
	static final int MARKET_MIN = 50;
	static final int MARKET_MAX = 1000;
	static final int SHOP_PERCENT = 50;
	/** Places in a hero's bag; his damage spread (per mille of his damage, lowest and highest). */
	static final int BAG = 20;
	static final int DAMAGE_LOW = 800;
	static final int DAMAGE_HIGH = 1200;
	/** Coins a crystal is worth. */
	static final int CRYSTAL_COINS = 100;
	/** Hero level needed to wear each category; 0 = not worn (8: potions, 11-13: quest, scrolls, goods). */
	static final int[] WEAR_LEVEL = { 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 0, 0 };
	/** Sharpening by the item's level: stat bonus (percent, by the level reached), chance, coins. */
	static final int[] SHARPEN_BONUS = { 0, 10, 20, 35, 50, 70 };
	static final int[] SHARPEN_CHANCE = { 100, 100, 80, 60, 40, 20 };
	static final int[] SHARPEN_COST = { 20, 40, 80, 150, 300, 500 };
	/** Pet training by level: coins, chance (percent); the effect tables of the 8 kinds. */
	static final int[] TRAIN_COST = { 30, 60, 120, 250 };
	static final int[] TRAIN_CHANCE = { 100, 90, 70, 50 };
	static final int[][] TRAIN_EFFECT = {
		{ 0, 10, 20, 30 }, { 0, 1, 2, 3 }, { 0, 10, 20, 30 }, { 0, 5, 10, 15 },
		{ 0, 500, 1000, 1500 }, { 0, 10, 20, 30 }, { 0, 10, 20, 30 }, { 0, 10, 20, 30 } };
	static final String[] TRAIN_TITLES = { " корма,", " корма,", " корма,", " корма,", " корма,", " корма,", " корма,", " корма," };

	/** The pets' figure: GameData's monster «Волк». */
	static final int PET_FIGURE = 3;

	private static final Random random = new Random();

	static boolean handle(Session session, int opcode, DataInputStream request, DataOutputStream reply) throws IOException {
		ServerHero hero = session.hero;
		if (opcode == RULES) {
			writeRules(reply);
			return true;
		}
		if (opcode != EQUIP && opcode != UNEQUIP && opcode != USE && opcode != SELL && opcode != REPAIR
				&& opcode != REPAIR_ALL && opcode != SHARPEN && opcode != REFORGE && opcode != OPEN && opcode != SUMMON
				&& opcode != TRAIN && opcode != OPEN_ALL && opcode != LOOK) {
			return false;
		}
		if (hero == null) {
			reply.writeInt(opcode + 2);
			return true;
		}
		EventBlock events = new EventBlock();
		int trainKind = opcode == TRAIN ? request.readByte() : 0;
		int index = opcode == REPAIR_ALL ? -1 : request.readInt();
		ServerItem item = opcode == REPAIR_ALL ? null : find(hero, index, request.readLong());
		int opened = item == null ? 0 : opcode == OPEN_ALL ? item.count : 1;
		boolean done;
		switch (opcode) {
			case EQUIP:
				done = item != null && equip(hero, index, item, events);
				break;
			case UNEQUIP:
				done = item != null && item.equipped;
				if (done) {
					item.equipped = false;
					changed(events, index, item);
					writeStats(hero, events);
				}
				break;
			case USE:
				done = item != null && item.consumable;
				if (done) {
					hero.hp = Math.min(hero.regen() + item.heal, stat(hero, 1));
					take(hero, index, item, 1, events);
					events.add(-94).writeInt(hero.hp);
				}
				break;
			case SELL:
				done = sell(hero, index, item, request.readInt(), events);
				break;
			case REPAIR:
				done = repair(hero, index, item, request.readInt(), events);
				break;
			case REPAIR_ALL:
				repairAll(hero, reply, events);
				session.writeEvents(reply, events);
				return true;
			case SHARPEN:
				done = sharpen(hero, index, item, events);
				break;
			case OPEN:
			case OPEN_ALL:
				done = open(session.server, hero, index, item, opened, events);
				break;
			case SUMMON:
				done = summon(hero, index, item, events);
				break;
			case TRAIN:
				done = train(hero, index, item, trainKind, events);
				break;
			case LOOK:
				done = giveLook(hero, index, item, request.readInt(), request.readLong(), events);
				break;
			default: // REFORGE
				done = item != null && item.craftInto != null && item.sharpenLevel == 0 && hero.gold >= item.craftCoins;
				if (done) {
					gold(hero, -item.craftCoins, events);
					ServerItem made = item.craftInto.copy(item.uid, item.count);
					made.equipped = item.equipped;
					hero.items.setElementAt(made, index);
					changed(events, index, made);
					writeStats(hero, events);
					reply.writeInt(REFORGE + 1);
					reply.writeUTF(made.name);
					session.writeEvents(reply, events);
					return true;
				}
				break;
		}
		reply.writeInt(opcode + (done ? 1 : 2));
		if (done && (opcode == OPEN || opcode == OPEN_ALL)) {
			reply.writeUTF(opened > 1 ? item.contents.name + " x" + opened : item.contents.name);
		}
		// The client reads events after a refusal only for these; after a success always.
		if (done || opcode == SHARPEN || opcode == REFORGE || opcode == OPEN || opcode == OPEN_ALL
				|| opcode == SUMMON || opcode == TRAIN || opcode == LOOK) {
			session.writeEvents(reply, events);
		}
		return true;
	}

	/** A new hero's things: a sword and a jacket to wear, potions, chests, a pet, a look sample. */
	static void giveStarterItems(GameServer server, ServerHero hero) {
		ServerItem sword = new ServerItem(server.newItemId(), 1, "Деревянный меч", "Простой меч из дуба", 0, 1, 30, 5);
		sword.stats[0] = 10;
		sword.maxSharpenLevel = 5;
		sword.lookType = 0;
		hero.items.addElement(sword);
		ServerItem jacket = new ServerItem(server.newItemId(), 2, "Кожаная куртка", "Потёртая, но защищает", 1, 1, 40, 8);
		jacket.durability = 25;
		jacket.stats[1] = 20;
		jacket.stats[3] = 3;
		jacket.maxSharpenLevel = 3;
		hero.items.addElement(jacket);
		ServerItem potion = new ServerItem(server.newItemId(), 3, "Зелье здоровья", "Восстанавливает 30 жизни", 8, 3, 0, 10);
		potion.consumable = true;
		potion.heal = 30;
		hero.items.addElement(potion);
		ServerItem chest = new ServerItem(server.newItemId(), 4, "Сундук", "Закрыт", 5, 2, 0, 20);
		chest.contents = new ServerItem(0, 5, "Железный шлем", "Крепкий шлем", 6, 1, 50, 15);
		chest.contents.stats[3] = 5;
		hero.items.addElement(chest);
		ServerItem gloves = new ServerItem(server.newItemId(), 8, "Рваные перчатки", "Ещё можно перековать", 7, 1, 20, 4);
		gloves.stats[2] = 1;
		gloves.craftInto = new ServerItem(0, 9, "Кожаные перчатки", "Ловкие и прочные", 7, 1, 40, 25);
		gloves.craftInto.stats[2] = 4;
		gloves.craftCoins = 50;
		gloves.craftReady = hero.gold >= gloves.craftCoins;
		hero.items.addElement(gloves);
		ServerItem pet = new ServerItem(server.newItemId(), 6, "Волчонок", "Верный друг", 10, 1, 100, 50);
		pet.wearable = false;
		pet.pet = true;
		hero.items.addElement(pet);
		ServerItem sample = new ServerItem(server.newItemId(), 7, "Образ меча", "Меч станет выглядеть как стальной", 5, 1, 0, 30);
		sample.lookGroup = 0;
		sample.look = 3;
		hero.items.addElement(sample);
	}

	/** The item at the index the client names, if its uid is the one sent. */
	static ServerItem find(ServerHero hero, int index, long uid) {
		if (index < 0 || index >= hero.items.size()) {
			return null;
		}
		ServerItem item = (ServerItem) hero.items.elementAt(index);
		return (int) item.uid == (int) uid ? item : null;
	}

	/** A worn item adds its stats to the hero's base: damage (attack), health, agility, armour (defense). */
	static int stat(ServerHero hero, int i) {
		int value = i == 0 ? hero.attack : i == 1 ? hero.maxHp : i == 2 ? 0 : hero.defense;
		for (int k = 0; k < hero.items.size(); k++) {
			ServerItem item = (ServerItem) hero.items.elementAt(k);
			if (item.equipped) {
				value += item.stat(i);
			}
		}
		return value;
	}

	static void writeStats(ServerHero hero, EventBlock events) throws IOException {
		events.add(-91).writeInt(stat(hero, 0));
		events.add(-88).writeInt(stat(hero, 1));
		events.add(-93).writeInt(stat(hero, 2));
		events.add(-78).writeInt(stat(hero, 3));
	}

	/** The item at index is sent again (out, then in at the same place). */
	static void changed(EventBlock events, int index, ServerItem item) throws IOException {
		DataOutputStream out = events.add(-121);
		out.writeShort(2);
		out.writeByte(0);
		out.writeShort(index);
		out.writeByte(1);
		out.writeShort(index);
		item.write(out);
	}

	static void removed(EventBlock events, int index) throws IOException {
		DataOutputStream out = events.add(-121);
		out.writeShort(1);
		out.writeByte(0);
		out.writeShort(index);
	}

	/** Puts an item at the end of the hero's items. */
	static void added(ServerHero hero, ServerItem item, EventBlock events) throws IOException {
		hero.items.addElement(item);
		DataOutputStream out = events.add(-121);
		out.writeShort(1);
		out.writeByte(1);
		out.writeShort(hero.items.size() - 1);
		item.write(out);
	}

	/** Takes count of the item (all of it: it leaves the items). */
	static void take(ServerHero hero, int index, ServerItem item, int count, EventBlock events) throws IOException {
		item.count -= count;
		if (item.count > 0) {
			DataOutputStream out = events.add(111);
			out.writeShort(index);
			out.writeShort(item.count);
			return;
		}
		hero.items.removeElementAt(index);
		removed(events, index);
		if (item.equipped) {
			item.equipped = false;
			writeStats(hero, events);
		}
	}

	static void gold(ServerHero hero, int change, EventBlock events) throws IOException {
		hero.gold += change;
		events.add(-96).writeInt(hero.gold);
		craftReady(hero, events);
	}

	/** Items the hero can now (or no longer) pay the re-forge of: event 124 each. */
	static void craftReady(ServerHero hero, EventBlock events) throws IOException {
		for (int k = 0; k < hero.items.size(); k++) {
			ServerItem item = (ServerItem) hero.items.elementAt(k);
			if (item.craftInto != null && item.craftReady != hero.gold >= item.craftCoins) {
				item.craftReady = !item.craftReady;
				DataOutputStream out = events.add(124);
				out.writeShort(k);
				out.writeBoolean(item.craftReady);
			}
		}
	}

	/** Worn: as many of the category as it has slots (category 8 none); an older one comes off. */
	private static boolean equip(ServerHero hero, int index, ServerItem item, EventBlock events) throws IOException {
		if (!item.wearable || item.equipped || item.category >= WEAR_LEVEL.length || WEAR_LEVEL[item.category] <= 0
				|| hero.level < WEAR_LEVEL[item.category] || item.durability <= 0) {
			return false;
		}
		for (int k = 0; k < hero.items.size(); k++) {
			ServerItem other = (ServerItem) hero.items.elementAt(k);
			if (other.equipped && other.category == item.category) {
				other.equipped = false;
				changed(events, k, other);
			}
		}
		item.equipped = true;
		changed(events, index, item);
		writeStats(hero, events);
		return true;
	}

	private static boolean sell(ServerHero hero, int index, ServerItem item, int count, EventBlock events) throws IOException {
		if (item == null || item.unsellable || count < 1 || count > item.count) {
			return false;
		}
		take(hero, index, item, count, events);
		gold(hero, item.price * count * SHOP_PERCENT / 100, events);
		return true;
	}

	/** Repairs points of durability for their share of the repair price (rounded up). */
	private static boolean repair(ServerHero hero, int index, ServerItem item, int points, EventBlock events) throws IOException {
		if (item == null || item.maxDurability <= 0 || points < 1 || item.durability + points > item.maxDurability) {
			return false;
		}
		int cost = ceilDiv(points * item.repairPrice, item.maxDurability);
		if (hero.gold < cost) {
			return false;
		}
		item.durability += points;
		changed(events, index, item);
		gold(hero, -cost, events);
		return true;
	}

	/** Worn items, as far as the gold goes: int coins spent, long coins still needed. */
	private static void repairAll(ServerHero hero, DataOutputStream reply, EventBlock events) throws IOException {
		int spent = 0;
		long missing = 0;
		for (int k = 0; k < hero.items.size(); k++) {
			ServerItem item = (ServerItem) hero.items.elementAt(k);
			if (!item.equipped || item.durability >= item.maxDurability) {
				continue;
			}
			int points = Math.min(item.maxDurability - item.durability, (hero.gold - spent) * item.maxDurability / Math.max(item.repairPrice, 1));
			int cost = ceilDiv(points * item.repairPrice, item.maxDurability);
			if (points > 0 && spent + cost <= hero.gold) {
				item.durability += points;
				spent += cost;
				changed(events, k, item);
			}
			missing += ceilDiv((item.maxDurability - item.durability) * item.repairPrice, item.maxDurability);
		}
		if (spent > 0) {
			gold(hero, -spent, events);
		}
		reply.writeInt(REPAIR_ALL + 1);
		reply.writeInt(spent);
		reply.writeLong(missing);
	}

	/** Costs the level's coins; succeeds by the level's chance, and the stats grow. */
	private static boolean sharpen(ServerHero hero, int index, ServerItem item, EventBlock events) throws IOException {
		if (item == null || item.sharpenLevel >= item.maxSharpenLevel) {
			return false;
		}
		int level = Math.min(item.sharpenLevel, SHARPEN_COST.length - 1);
		if (hero.gold < SHARPEN_COST[level]) {
			return false;
		}
		gold(hero, -SHARPEN_COST[level], events);
		if (random.nextInt(100) >= SHARPEN_CHANCE[level]) {
			return false;
		}
		item.sharpenLevel++;
		changed(events, index, item);
		if (item.equipped) {
			writeStats(hero, events);
		}
		return true;
	}

	/** A chest gives its contents, count times, as one stack; the chests are used up. */
	private static boolean open(GameServer server, ServerHero hero, int index, ServerItem item, int count, EventBlock events) throws IOException {
		if (item == null || item.contents == null || count < 1 || item.count > count && hero.items.size() >= BAG + hero.places) {
			return false;
		}
		take(hero, index, item, count, events);
		added(hero, item.contents.copy(server.newItemId(), count), events);
		return true;
	}

	/** One pet goes with the hero: the one summoned, the others stay. */
	private static boolean summon(ServerHero hero, int index, ServerItem item, EventBlock events) throws IOException {
		if (item == null || !item.pet || item.durability <= 0 && item.maxDurability > 0) {
			return false;
		}
		for (int k = 0; k < hero.items.size(); k++) {
			ServerItem other = (ServerItem) hero.items.elementAt(k);
			if (other.summoned && other != item) {
				other.summoned = false;
				changed(events, k, other);
			}
		}
		item.summoned = true;
		changed(events, index, item);
		writeCompanions(hero, events.add(-108));
		return true;
	}

	/**
	 * The companions that go with the hero (Hero.targets: FullState and event -108), each an
	 * ObjectInfo: the summoned pet, under its name, drawn as the map's wolves are (monster figure
	 * PET_FIGURE, figure set 0).
	 */
	static void writeCompanions(ServerHero hero, DataOutputStream out) throws IOException {
		ServerItem pet = null;
		for (int k = 0; k < hero.items.size(); k++) {
			ServerItem item = (ServerItem) hero.items.elementAt(k);
			if (item.pet && item.summoned) {
				pet = item;
			}
		}
		out.writeByte(pet == null ? 0 : 1);
		if (pet != null) {
			out.writeUTF(pet.name);
			out.writeShort(PET_FIGURE);
			out.writeShort(0); // figure set
			out.writeInt(0); // start frame
			out.writeInt(0); // speed
			out.writeByte(0); // kind
			out.writeShort(0); // layer
			out.writeInt(0); // delay
			out.writeShort(0);
			out.writeShort(0);
			out.writeBoolean(false); // looping
			out.writeBoolean(false); // solid
			out.writeByte(0); // values
			out.writeByte(0); // flags
			out.writeShort(0); // ids
		}
	}

	/** Costs the level's coins; by the level's chance the kind's level goes up. */
	private static boolean train(ServerHero hero, int index, ServerItem item, int kind, EventBlock events) throws IOException {
		if (item == null || !item.pet || kind < 0 || kind > 7 || item.training[kind] >= TRAIN_EFFECT[kind].length - 1) {
			return false;
		}
		int level = Math.min(item.training[kind], TRAIN_COST.length - 1);
		if (hero.gold < TRAIN_COST[level]) {
			return false;
		}
		gold(hero, -TRAIN_COST[level], events);
		if (random.nextInt(100) >= TRAIN_CHANCE[level]) {
			return false;
		}
		item.training[kind]++;
		changed(events, index, item);
		return true;
	}

	/** The sample (index) gives its look to the target of its look group, and is used up. */
	private static boolean giveLook(ServerHero hero, int index, ServerItem sample, int targetIndex, long targetUid, EventBlock events) throws IOException {
		ServerItem target = find(hero, targetIndex, targetUid);
		if (sample == null || target == null || target == sample || sample.lookGroup < 0 || target.lookType != sample.lookGroup) {
			return false;
		}
		target.look = sample.look;
		DataOutputStream out = events.add(120);
		out.writeShort(targetIndex);
		target.writeLook(out);
		take(hero, index, sample, 1, events);
		return true;
	}

	static int ceilDiv(int a, int b) {
		return (a + b - 1) / b;
	}

	/** What GameController.loadItemRules reads. */
	private static void writeRules(DataOutputStream reply) throws IOException {
		reply.writeInt(RULES + 1);
		reply.writeInt(MARKET_FEE);
		reply.writeInt(MARKET_MIN);
		reply.writeInt(MARKET_MAX);
		reply.writeInt(SHOP_PERCENT);
		reply.writeInt(CRYSTAL_COINS);
		writeInts(reply, WEAR_LEVEL);
		writeInts(reply, SHARPEN_BONUS);
		writeInts(reply, SHARPEN_CHANCE);
		writeInts(reply, SHARPEN_COST);
		writeInts(reply, new int[SHARPEN_COST.length]); // sharpening stones: none, coins only
		reply.writeInt(-1); // the stones' kind
		reply.writeUTF(" камней,");
		reply.writeBoolean(false); // stones are not sold
		writeInts(reply, new int[TRAIN_COST.length]); // feed: none, coins only
		writeInts(reply, TRAIN_COST);
		writeInts(reply, TRAIN_CHANCE);
		for (int i = 0; i < 8; i++) {
			writeInts(reply, TRAIN_EFFECT[i]);
		}
		for (int i = 0; i < 8; i++) {
			reply.writeUTF(TRAIN_TITLES[i]);
			reply.writeInt(-1); // the feed's kind
			reply.writeBoolean(false); // feed is not sold
		}
		reply.writeInt(BAG);
		reply.writeInt(DAMAGE_LOW);
		reply.writeInt(DAMAGE_HIGH);
	}

	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}
}
