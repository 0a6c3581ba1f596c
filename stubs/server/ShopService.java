/*
 * Stand-in for the game's server: the bonus shop. Answers the shop's prices 1455000 (asked before
 * log-in) and what a hero buys with the crystals he has: gold 1456000, re-training the skills
 * 1457000, a race change 1457200, premium 6200000, safety 6201000, bag places 6300000, a gender
 * change 4675000 and a pet's name 4650000. Each takes the price from ServerHero.crystals and is
 * refused (opcode+2) when they don't cover it. Crystals themselves can't be bought here: there is
 * no payment channel, so the SMS options 7810000 list none and nothing ever adds crystals.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class ShopService {
	static final int RULES = 1455000;
	static final int GOLD = 1456000;
	static final int RETRAIN = 1457000;
	static final int RACE = 1457200;
	static final int PREMIUM = 6200000;
	static final int SAFETY = 6201000;
	static final int PLACES = 6300000;
	static final int GENDER = 4675000;
	static final int PET_NAME = 4650000;
	static final int SMS = 7810000;

	/** Prices in crystals: re-training, safety (one period), a bag place, race, gender, a pet's name. */
	static final int RETRAIN_PRICE = 5;
	static final int SAFETY_PRICE = 2;
	static final int PLACE_PRICE = 3;
	static final int RACE_PRICE = 10;
	static final int GENDER_PRICE = 5;
	static final int PET_NAME_PRICE = 3;
	/** One period of safety and of premium, ms. */
	static final long SAFETY_PERIOD = 30 * 60 * 1000L;
	static final long PREMIUM_PERIOD = 60 * 60 * 1000L;
	/** Premiums: experience and gold factors from fights with monsters, price of a period. */
	static final String[] PREMIUM_XP = { "2", "3" };
	static final String[] PREMIUM_GOLD = { "2", "3" };
	static final int[] PREMIUM_PRICE = { 3, 5 };
	/** Longest pet name. */
	static final int PET_NAME_MAX = 16;

	static boolean handle(Session session, int opcode, DataInputStream request, DataOutputStream reply) throws IOException {
		if (opcode == RULES) {
			writeRules(reply);
			return true;
		}
		if (opcode == SMS) {
			request.readInt(); // the client's last error
			reply.writeInt(SMS + 1);
			reply.writeInt(0); // no SMS numbers: no payment channel
			return true;
		}
		if (opcode != GOLD && opcode != RETRAIN && opcode != RACE && opcode != PREMIUM && opcode != SAFETY
				&& opcode != PLACES && opcode != GENDER && opcode != PET_NAME) {
			return false;
		}
		ServerHero hero = session.hero;
		if (hero == null) {
			reply.writeInt(opcode + 2);
			return true;
		}
		EventBlock events = new EventBlock();
		boolean done;
		switch (opcode) {
			case GOLD:
				done = gold(hero, request.readInt(), events);
				break;
			case RETRAIN:
				request.readInt(); // the hero's id
				done = retrain(hero, events);
				break;
			case RACE:
				done = look(hero, request.readInt(), hero.variant, RACE_PRICE, events);
				break;
			case PREMIUM:
				done = premium(hero, request.readInt(), request.readByte(), events);
				break;
			case SAFETY:
				done = safety(hero, request.readInt(), events);
				break;
			case PLACES:
				done = places(hero, request.readInt(), events);
				break;
			case GENDER:
				done = look(hero, hero.race, request.readByte(), GENDER_PRICE, events);
				break;
			default: // PET_NAME
				done = petName(hero, request.readUTF().trim(), events);
				break;
		}
		reply.writeInt(opcode + (done ? 1 : 2));
		if (done) {
			session.writeEvents(reply, events);
		}
		return true;
	}

	/** The gold factor of the hero's running premium in fights with monsters (1 without one). */
	static int goldFactor(ServerHero hero) {
		return hero.premiumEnd > System.currentTimeMillis() ? Integer.parseInt(PREMIUM_GOLD[hero.premium]) : 1;
	}

	/** Takes price crystals if the hero has them (event -97); false, and nothing taken, if not. */
	private static boolean pay(ServerHero hero, long price, EventBlock events) throws IOException {
		if (price <= 0 || price > hero.crystals) {
			return false;
		}
		hero.crystals -= (int) price;
		events.add(-97).writeInt(hero.crystals);
		return true;
	}

	/** Gold at the coins a crystal is worth (the item rules' rate). */
	private static boolean gold(ServerHero hero, int amount, EventBlock events) throws IOException {
		if (amount <= 0 || !pay(hero, amount, events)) {
			return false;
		}
		ItemService.gold(hero, amount * ItemService.CRYSTAL_COINS, events);
		return true;
	}

	/** Every level of every skill goes back into skill points (the client reads a refusal as too few crystals). */
	private static boolean retrain(ServerHero hero, EventBlock events) throws IOException {
		int points = 0;
		for (int i = 0; i < hero.skills.length; i++) {
			points += hero.skills[i];
		}
		if (!pay(hero, RETRAIN_PRICE, events)) {
			return false;
		}
		for (int i = 0; i < hero.skills.length; i++) {
			hero.skills[i] = 0;
		}
		hero.skillPoints += points;
		QuestService.writeSkills(hero, events.add(-109));
		events.add(-115).writeShort(hero.skillPoints);
		return true;
	}

	/** A new race or gender (variant): its figure goes out with -112 (the look), -119 / -104. */
	private static boolean look(ServerHero hero, int race, int variant, int price, EventBlock events) throws IOException {
		if (race < 0 || race >= GameData.RACES.length || variant < 0 || variant > 1
				|| race == hero.race && variant == hero.variant || !pay(hero, price, events)) {
			return false;
		}
		hero.race = race;
		hero.variant = variant;
		events.add(-119).writeByte(race);
		events.add(-104).writeByte(variant);
		DataOutputStream out = events.add(-112);
		hero.writePose(out);
		out.writeShort(0); // rank
		out.writeShort(0); // kills
		out.writeShort(hero.minDamage);
		out.writeInt(hero.maxDamage);
		return true;
	}

	/** Periods of a premium; while one runs only the same one may be extended. */
	private static boolean premium(ServerHero hero, int periods, int index, EventBlock events) throws IOException {
		long now = System.currentTimeMillis();
		boolean running = hero.premiumEnd > now;
		if (periods <= 0 || index < 0 || index >= PREMIUM_PRICE.length || running && hero.premium != index
				|| !pay(hero, (long) periods * PREMIUM_PRICE[index], events)) {
			return false;
		}
		hero.premium = index;
		hero.premiumEnd = (running ? hero.premiumEnd : now) + periods * PREMIUM_PERIOD;
		events.add(-103).writeByte(index);
		events.add(-102).writeLong(hero.premiumEnd - now);
		return true;
	}

	private static boolean safety(ServerHero hero, int periods, EventBlock events) throws IOException {
		long now = System.currentTimeMillis();
		if (periods <= 0 || !pay(hero, (long) periods * SAFETY_PRICE, events)) {
			return false;
		}
		hero.safeEnd = Math.max(hero.safeEnd, now) + periods * SAFETY_PERIOD;
		events.add(-101).writeBoolean(true);
		events.add(-100).writeLong(hero.safeEnd - now);
		return true;
	}

	/** Bag places bought (Hero.stock, over the item rules' base). */
	private static boolean places(ServerHero hero, int count, EventBlock events) throws IOException {
		if (count <= 0 || !pay(hero, (long) count * PLACE_PRICE, events)) {
			return false;
		}
		hero.places += count;
		events.add(-105).writeInt(hero.places);
		return true;
	}

	/** Names the pet that goes with the hero (the summoned one). */
	private static boolean petName(ServerHero hero, String name, EventBlock events) throws IOException {
		int index = -1;
		for (int i = 0; i < hero.items.size(); i++) {
			ServerItem item = (ServerItem) hero.items.elementAt(i);
			if (item.pet && item.summoned) {
				index = i;
			}
		}
		if (index < 0 || name.length() == 0 || name.length() > PET_NAME_MAX || !pay(hero, PET_NAME_PRICE, events)) {
			return false;
		}
		ServerItem pet = (ServerItem) hero.items.elementAt(index);
		pet.name = name;
		ItemService.changed(events, index, pet);
		ItemService.writeCompanions(hero, events.add(-108));
		return true;
	}

	/** What GameController.loadShopRules reads. */
	private static void writeRules(DataOutputStream reply) throws IOException {
		reply.writeInt(RULES + 1);
		reply.writeInt(RETRAIN_PRICE);
		reply.writeInt(SAFETY_PRICE);
		reply.writeLong(SAFETY_PERIOD);
		reply.writeInt(PLACE_PRICE);
		reply.writeInt(RACE_PRICE);
		reply.writeInt(GENDER_PRICE);
		reply.writeInt(PET_NAME_PRICE);
		reply.writeLong(PREMIUM_PERIOD);
		reply.writeInt(PREMIUM_PRICE.length);
		for (int i = 0; i < PREMIUM_PRICE.length; i++) {
			reply.writeUTF(PREMIUM_XP[i]);
			reply.writeUTF(PREMIUM_GOLD[i]);
			reply.writeInt(PREMIUM_PRICE[i]);
		}
	}
}
