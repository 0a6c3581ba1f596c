/*
 * Stand-in for the game's server: quests and the map objects that act by their state. The quest
 * givers' lists (TileMap zones, LOAD_MAP mask 18), the quests a hero has taken and what he has
 * done for them (monsters beaten, things taken), taking a quest (4141010), handing it in
 * (4141020, checked here against the hero's own state), the quest records the client reads
 * (QuestManager.readQuests/readProgress/readKeys) and the objects' requests 4140100 (use),
 * 4140510/4140520 (a door: may the hero pass, then where he comes out), 4140700 (take) and
 * 4140800 (info), 4140310 (talk), 4140410/4140420 (a locked chest: may it be opened, then open it),
 * 4140610/4140620 (an object the hero sets up: asked, then the decorations it places); the hero's skills: their table (1120200) and a skill point spent (1402000).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

final class QuestService {
	static final int TAKE = 4141010;
	static final int HAND_IN = 4141020;
	static final int OBJECT_USE = 4140100;
	static final int DOOR = 4140510;
	static final int DOOR_PASS = 4140520;
	static final int OBJECT_TAKE = 4140700;
	static final int OBJECT_INFO = 4140800;
	static final int TALK = 4140310;
	static final int CHEST = 4140410;
	static final int CHEST_OPEN = 4140420;
	static final int SET_UP = 4140610;
	static final int SET_UP_DO = 4140620;
	/** The chest's key (found in a hollow, 407) and the gold in the chest. */
	private static final int KEY = 21, CHEST_GOLD = 25;
	static final int SKILLS = 1120200;
	static final int LEARN = 1402000;
	/**
	 * The skills (app.game.Location): name, hint (before the value), description (before the
	 * next level's value), unit, divisor, value at each level, hero stat slot, per race the
	 * hero level a skill level takes beyond its own level.
	 */
	static final Object[][] SKILL_TABLE = {
		{ "Сила удара", "Урон +", "Дальше: +", "", new int[] { 1, 0, 0 }, new int[] { 0, 2, 4, 6, 8 }, new int[] { 0, 0 } },
		{ "Крепость", "Здоровье +", "Дальше: +", "", new int[] { 1, 1, 0 }, new int[] { 0, 10, 20, 30, 40 }, new int[] { 0, 0 } },
		{ "Ловкость", "Уворот +", "Дальше: +", "%", new int[] { 10, 2, 0 }, new int[] { 0, 15, 30, 45, 60 }, new int[] { 1, 1 } },
	};
	/** Compass codes of RuleSet's index rows: an arrow to an edge (1 top, 2 bottom, 3 left, 4 right), 6 = by name. */
	private static final int RIGHT_EDGE = 4, LEFT_EDGE = 3, BY_NAME = 6;

	/** A quest a giver offers: on the giver's map, his zone, its number there. */
	static final class Quest {
		final int mapId;
		final int number;
		final String title, text;
		/** Monsters to beat: unit index, how many (0 = none). */
		int unit = -1, kills;
		/** Things to bring: item kind, name, how many (0 = none). */
		int itemKind = -1, itemCount;
		String itemName = "";
		/** Where it is handed in: "" = to its giver, else the zone of that name (Quest.iconName). */
		String handInTo = "";
		final int gold;
		/** The map where the monsters or the things are (its cell is the world map's quest marker). */
		int targetMapId = -1;

		Quest(int mapId, int number, String title, String text, int gold) {
			this.mapId = mapId;
			this.number = number;
			this.title = title;
			this.text = text;
			this.gold = gold;
		}
	}

	/** What one hero has done: his quests (with the monsters beaten for each), those handed in, the one he follows, the objects he took. */
	private static final class State {
		final Vector taken = new Vector();
		final Vector kills = new Vector();
		final Vector done = new Vector();
		Quest tracked;
		final Vector takenObjects = new Vector();
		/** Events for his next event block (the quest list after a fight, a thing taken). */
		EventBlock pending;
	}

	/** Map objects that give a thing when taken (407): label -> {item kind, name}. */
	private static final Object[][] FINDS = {
		{ "Гриб у ели", new Integer(20), "Гриб" },
		{ "Гриб у камня", new Integer(20), "Гриб" },
		{ "Дупло", new Integer(KEY), "Ключ" },
	};

	private static final Hashtable states = new Hashtable();
	/** Integer map id -> Vector of the quests its giver offers. */
	private static final Hashtable givers = new Hashtable();

	static {
		Vector village = new Vector();
		Quest wolves = new Quest(1, 0, "Волчья угроза", "Волки в Лесу нападают на путников. Победи волка.", 30);
		wolves.unit = 3;
		wolves.kills = 1;
		wolves.targetMapId = 2;
		village.addElement(wolves);
		Quest mushrooms = new Quest(1, 1, "Грибы для лекаря", "Лекарю нужны грибы из Леса. Принеси два гриба.", 20);
		mushrooms.itemKind = 20;
		mushrooms.itemName = "Гриб";
		mushrooms.itemCount = 2;
		mushrooms.handInTo = "Лекарь";
		mushrooms.targetMapId = 2;
		village.addElement(mushrooms);
		givers.put(new Integer(1), village);
	}

	/** The giver and the other objects of a map (WorldMap.createAll). */
	static void placeObjects(WorldMap map) {
		if (map.id == 1) {
			map.objects.addElement(new Object[] { "Староста", new int[] { 409, 10, 7 } });
			map.objects.addElement(new Object[] { "Родник", new int[] { 401, 14, 12, 1 } });
			// he talks (403) and has his own zone (1): quests handed in to him by name, none offered
			map.objects.addElement(new Object[] { "Лекарь", new int[] { 403, 15, 6, -1, 1 } });
		} else if (map.id == 2) {
			map.objects.addElement(new Object[] { FINDS[0][0], new int[] { 407, 5, 8, 0 } });
			map.objects.addElement(new Object[] { FINDS[1][0], new int[] { 407, 9, 12, 1 } });
			map.objects.addElement(new Object[] { "Тайный лаз", new int[] { 405, 2, 15 } });
			map.objects.addElement(new Object[] { FINDS[2][0], new int[] { 407, 2, 5, 0 } });
			map.objects.addElement(new Object[] { "Старый сундук", new int[] { 404, 4, 12 } });
			map.objects.addElement(new Object[] { "Межевой камень", new int[] { 406, 7, 15 } }); // off the path from the left exit (rows 7-10): a 406 near asks by itself
		}
	}

	/** An object's state (TileMap mask 16) as the hero left it: 1 (used) for a spring he drank from or a stone he set up. */
	static int objectState(ServerHero hero, WorldMap map, Object[] object) {
		int type = ((int[]) object[1])[0];
		return (type == 401 || type == 406) && state(hero).takenObjects.contains(map.id + ":" + object[0]) ? 1 : 0;
	}

	private static State state(ServerHero hero) {
		State state = (State) states.get(hero);
		if (state == null) {
			state = new State();
			states.put(hero, state);
		}
		return state;
	}

	/** The enemy description the client shows and matches quest targets by (WorldMap mask 5). */
	private static String description(int unit) {
		Object[] type = WorldMap.UNITS[unit];
		return type[1] + ", уровень " + ((int[]) type[2])[0];
	}

	static boolean handle(Session session, int opcode, DataInputStream request, DataOutputStream reply) throws IOException {
		if (opcode == SKILLS) {
			reply.writeInt(SKILLS + 1);
			reply.writeInt(SKILL_TABLE.length);
			for (int i = 0; i < SKILL_TABLE.length; i++) {
				for (int k = 0; k < 4; k++) {
					reply.writeUTF((String) SKILL_TABLE[i][k]);
				}
				int[] numbers = (int[]) SKILL_TABLE[i][4];
				reply.writeInt(numbers[0]);
				writeInts(reply, (int[]) SKILL_TABLE[i][5]);
				reply.writeInt(numbers[1]);
				writeInts(reply, (int[]) SKILL_TABLE[i][6]);
			}
			return true;
		}
		if (opcode == LEARN && session.hero != null) {
			learn(session, request.readInt(), reply);
			return true;
		}
		if (opcode != TAKE && opcode != HAND_IN && opcode != OBJECT_USE && opcode != OBJECT_TAKE && opcode != OBJECT_INFO
				&& opcode != DOOR && opcode != DOOR_PASS && opcode != TALK && opcode != CHEST && opcode != CHEST_OPEN
				&& opcode != SET_UP && opcode != SET_UP_DO) {
			return false;
		}
		ServerHero hero = session.hero;
		if (hero == null) {
			reply.writeInt(Session.NO_OP);
			return true;
		}
		if (opcode != TAKE && opcode != HAND_IN) {
			objectRequest(session, opcode, request.readUTF(), reply);
			return true;
		}
		String mapName = request.readUTF();
		int zone = request.readShort();
		Quest quest = find(mapName, zone, request.readShort());
		State state = state(hero);
		if (opcode == TAKE) {
			String refusal = quest == null ? "Нет такого квеста" : state.taken.contains(quest) ? "Квест уже взят"
					: state.done.contains(quest) ? "Квест уже выполнен" : null;
			if (refusal != null) {
				reply.writeInt(TAKE + 2);
				reply.writeUTF(refusal);
				return true;
			}
			state.taken.addElement(quest);
			state.kills.addElement(new int[1]);
			state.tracked = quest;
			reply.writeInt(TAKE + 1);
			EventBlock events = new EventBlock();
			writeQuests(hero, events.add(-60));
			session.writeEvents(reply, events);
			return true;
		}
		int index = quest == null ? -1 : state.taken.indexOf(quest);
		String missing = index < 0 ? "Квест не взят" : missing(hero, quest, ((int[]) state.kills.elementAt(index))[0]);
		if (missing != null) {
			reply.writeInt(HAND_IN + 2);
			reply.writeUTF(missing);
			return true;
		}
		EventBlock events = new EventBlock();
		for (int i = hero.items.size() - 1, left = quest.itemCount; i >= 0 && left > 0 && quest.itemKind >= 0; i--) {
			ServerItem item = (ServerItem) hero.items.elementAt(i);
			if (item.kind == quest.itemKind) {
				int count = Math.min(left, item.count);
				left -= count;
				ItemService.take(hero, i, item, count, events);
			}
		}
		hero.gold += quest.gold;
		events.add(-96).writeInt(hero.gold);
		state.taken.removeElementAt(index);
		state.kills.removeElementAt(index);
		state.done.addElement(quest);
		if (state.tracked == quest) {
			state.tracked = null;
		}
		reply.writeInt(HAND_IN + 1);
		reply.writeUTF("Квест «" + quest.title + "» выполнен!\n+" + quest.gold + " золота");
		session.writeEvents(reply, events);
		return true;
	}

	private static Quest find(String mapName, int zone, int number) {
		for (java.util.Enumeration maps = givers.elements(); maps.hasMoreElements();) {
			Vector quests = (Vector) maps.nextElement();
			for (int i = 0; i < quests.size(); i++) {
				Quest quest = (Quest) quests.elementAt(i);
				if (zone == 0 && quest.number == number && mapLabel(quest.mapId).equals(mapName)) {
					return quest;
				}
			}
		}
		return null;
	}

	private static String mapLabel(int mapId) {
		return mapId == 1 ? "Деревня" : "Лес";
	}

	/** What the hero still lacks for the quest, or null when it is done. */
	private static String missing(ServerHero hero, Quest quest, int kills) {
		if (kills < quest.kills) {
			return "Ещё не побеждён: " + WorldMap.UNITS[quest.unit][0];
		}
		int have = 0;
		for (int i = 0; i < hero.items.size(); i++) {
			ServerItem item = (ServerItem) hero.items.elementAt(i);
			have += item.kind == quest.itemKind ? item.count : 0;
		}
		return have < quest.itemCount ? "Не хватает: " + quest.itemName : null;
	}

	/** A monster the hero's side beat in a fight (BattleService). */
	static void defeated(ServerHero hero, int unit) {
		State state = state(hero);
		boolean counted = false;
		for (int i = 0; i < state.taken.size(); i++) {
			Quest quest = (Quest) state.taken.elementAt(i);
			int[] kills = (int[]) state.kills.elementAt(i);
			if (quest.unit == unit && kills[0] < quest.kills) {
				kills[0]++;
				counted = true;
			}
		}
		try {
			if (counted) {
				writeQuests(hero, pending(state).add(-60));
			}
		} catch (IOException e) { // a byte buffer: not thrown
		}
	}

	private static EventBlock pending(State state) {
		if (state.pending == null) {
			state.pending = new EventBlock();
		}
		return state.pending;
	}

	/** Called by Session for every event block it writes. */
	static void deliver(ServerHero hero, EventBlock events) throws IOException {
		State state = hero == null ? null : (State) states.get(hero);
		if (state != null && state.pending != null) {
			events.append(state.pending);
			state.pending = null;
		}
	}

	/** The quest the client follows (world sync, mask 1): bool present, its reference. */
	static void track(ServerHero hero, DataInputStream request) throws IOException {
		State state = state(hero);
		state.tracked = request.readBoolean() ? find(request.readUTF(), request.readShort(), request.readShort()) : null;
	}

	/** Map objects 407 (take a thing) and 408 (info): the label names the object. */
	private static void objectRequest(Session session, int opcode, String label, DataOutputStream reply) throws IOException {
		WorldMap map = session.server.getMap(session.hero.mapId);
		int type = -1;
		for (int i = 0; i < map.objects.size(); i++) {
			Object[] object = (Object[]) map.objects.elementAt(i);
			if (object[0].equals(label)) {
				type = ((int[]) object[1])[0];
			}
		}
		if (opcode == OBJECT_INFO && type == 408) {
			reply.writeInt(OBJECT_INFO + 1);
			reply.writeUTF(label + "\n\nНа восток: Лес. В Деревне живёт Староста, у него есть работа.");
			return;
		}
		if ((opcode == DOOR || opcode == DOOR_PASS) && type == 405) {
			// the Forest's secret passage leads to its far corner
			if (opcode == DOOR) {
				reply.writeInt(DOOR + 1);
				reply.writeBoolean(true);
				return;
			}
			session.hero.moveTo(map.id, (map.width - 3) * WorldMap.CELL + WorldMap.CELL / 2, 2 * WorldMap.CELL + WorldMap.CELL / 2);
			reply.writeInt(DOOR_PASS + 1);
			reply.writeInt(session.hero.x);
			reply.writeInt(session.hero.y);
			reply.writeBoolean(false);
			session.writeEvents(reply, new EventBlock());
			return;
		}
		State state = state(session.hero);
		String key = map.id + ":" + label;
		if (opcode == TALK && type == 403) {
			// no price for the talk (gold, crystals); «Да» then checks his quests (QuestHandler.completeQuest)
			reply.writeInt(TALK + 1);
			reply.writeInt(0);
			reply.writeInt(0);
			reply.writeUTF(label + ": «Здравствуй! Принёс грибы, что просил Староста?»");
			return;
		}
		if ((opcode == CHEST || opcode == CHEST_OPEN) && type == 404) {
			chest(session, state, key, opcode, reply);
			return;
		}
		if ((opcode == SET_UP || opcode == SET_UP_DO) && type == 406) {
			if (state.takenObjects.contains(key)) {
				reply.writeInt(opcode + 2);
				if (opcode == SET_UP) {
					// the dialog: name, text, count, amount, no item
					reply.writeUTF(label + " уже поставлен");
					reply.writeUTF("");
					reply.writeInt(0);
					reply.writeLong(0L);
					reply.writeBoolean(false);
				}
				return;
			}
			if (opcode == SET_UP) {
				reply.writeInt(SET_UP + 1);
				reply.writeUTF(label + ": поставить камень у тропы?");
				return;
			}
			state.takenObjects.addElement(key);
			reply.writeInt(SET_UP_DO + 1);
			writePlacements(objectPlace(map, label), reply);
			session.writeEvents(reply, new EventBlock());
			return;
		}
		if (opcode == OBJECT_USE && type == 401 && !state.takenObjects.contains(key)) {
			// a spring: drunk from once, it heals the hero fully
			state.takenObjects.addElement(key);
			session.hero.hp = ItemService.stat(session.hero, 1);
			reply.writeInt(OBJECT_USE + 1);
			reply.writeUTF("Силы восстановлены");
			EventBlock events = new EventBlock();
			events.add(-94).writeInt(session.hero.hp);
			session.writeEvents(reply, events);
			return;
		}
		if (opcode != OBJECT_TAKE || type != 407) {
			reply.writeInt(opcode + 2);
			return;
		}
		if (state.takenObjects.contains(key)) {
			reply.writeInt(OBJECT_TAKE + 5);
			reply.writeUTF("Здесь больше ничего нет");
			return;
		}
		for (int i = 0; i < FINDS.length; i++) {
			if (FINDS[i][0].equals(label)) {
				state.takenObjects.addElement(key);
				int kind = ((Integer) FINDS[i][1]).intValue();
				ServerItem item = new ServerItem(session.server.newItemId(), kind, (String) FINDS[i][2], "Найден в Лесу", 8, 1, 0, 2);
				ItemService.added(session.hero, item, pending(state));
				reply.writeInt(OBJECT_TAKE + 1);
				reply.writeUTF("Найдено: " + FINDS[i][2]);
				return;
			}
		}
		reply.writeInt(OBJECT_TAKE + 2);
	}

	/**
	 * A locked chest (404): it opens (4140411 true) for a hero with its key; then 4140420 takes the
	 * key and gives its gold (−121, −96). Else 4140411 false with the reason, and 4140421 with the
	 * reason as a toast (1006: the hero's squad mode and squad, the text).
	 */
	private static void chest(Session session, State state, String key, int opcode, DataOutputStream reply) throws IOException {
		ServerHero hero = session.hero;
		int index = -1;
		for (int i = 0; i < hero.items.size(); i++) {
			if (((ServerItem) hero.items.elementAt(i)).kind == KEY) {
				index = i;
			}
		}
		String refusal = state.takenObjects.contains(key) ? "Сундук пуст" : index < 0 ? "Сундук заперт. Нужен ключ." : null;
		if (opcode == CHEST) {
			reply.writeInt(CHEST + 1);
			reply.writeBoolean(refusal == null);
			if (refusal != null) {
				reply.writeUTF(refusal);
			}
			return;
		}
		if (refusal != null) {
			EventBlock events = new EventBlock();
			DataOutputStream toast = events.addIndirect(1006);
			SquadService.writeMode(hero, toast);
			toast.writeUTF(refusal);
			reply.writeInt(CHEST_OPEN + 1);
			session.writeEvents(reply, events);
			return;
		}
		state.takenObjects.addElement(key);
		// a key just found is still in the pending block: it goes first, then it is taken
		EventBlock events = pending(state);
		state.pending = null;
		ItemService.take(hero, index, (ServerItem) hero.items.elementAt(index), 1, events);
		hero.gold += CHEST_GOLD;
		events.add(-96).writeInt(hero.gold);
		reply.writeInt(CHEST_OPEN + 1);
		session.writeEvents(reply, events);
	}

	private static int[] objectPlace(WorldMap map, String label) {
		for (int i = 0; i < map.objects.size(); i++) {
			Object[] object = (Object[]) map.objects.elementAt(i);
			if (object[0].equals(label)) {
				return (int[]) object[1];
			}
		}
		return null;
	}

	/**
	 * What an object the hero sets up (406) places, as MapObject's IntTable and the 4140621 reply
	 * carry it: int n, n x {cell x, cell y, decoration}; here a stone in the next cell.
	 */
	static void writePlacements(int[] place, DataOutputStream out) throws IOException {
		out.writeInt(1);
		writeStone(place, out);
	}

	/** The map reply's markers (TileMap mask 6), read as the placements are: what each object the hero has set up here placed. */
	static void writeMarkers(ServerHero hero, WorldMap map, DataOutputStream out) throws IOException {
		Vector set = new Vector();
		for (int i = 0; i < map.objects.size(); i++) {
			Object[] object = (Object[]) map.objects.elementAt(i);
			if (((int[]) object[1])[0] == 406 && objectState(hero, map, object) == 1) {
				set.addElement(object[1]);
			}
		}
		out.writeInt(set.size());
		for (int i = 0; i < set.size(); i++) {
			writeStone((int[]) set.elementAt(i), out);
		}
	}

	private static void writeStone(int[] place, DataOutputStream out) throws IOException {
		out.writeInt(place[1] + 1);
		out.writeInt(place[2]);
		out.writeInt(1);
	}

	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	/**
	 * A skill point spent on a skill: refused (1402002) without a point, past the skill's last
	 * level or below the hero level it takes; else the skill rises: 1402001 + its levels (-109)
	 * and the points left (-115).
	 */
	private static void learn(Session session, int skill, DataOutputStream reply) throws IOException {
		ServerHero hero = session.hero;
		if (skill < 0 || skill >= SKILL_TABLE.length || hero.skillPoints <= 0
				|| hero.skills[skill] + 1 >= ((int[]) SKILL_TABLE[skill][5]).length
				|| ((int[]) SKILL_TABLE[skill][6])[hero.race] + hero.skills[skill] > hero.level) {
			reply.writeInt(LEARN + 2);
			return;
		}
		hero.skills[skill]++;
		hero.skillPoints--;
		reply.writeInt(LEARN + 1);
		EventBlock events = new EventBlock();
		writeSkills(hero, events.add(-109));
		events.add(-115).writeShort(hero.skillPoints);
		session.writeEvents(reply, events);
	}

	/** The hero's skill levels: byte n, n x short. */
	static void writeSkills(ServerHero hero, DataOutputStream out) throws IOException {
		out.writeByte(hero.skills.length);
		for (int i = 0; i < hero.skills.length; i++) {
			out.writeShort(hero.skills[i]);
		}
	}

	/** The quest givers of a map as TileMap.readStage's mask 18 reads them: short n, n x StrategyTable. */
	static void writeZones(WorldMap map, DataOutputStream out) throws IOException {
		Vector quests = (Vector) givers.get(new Integer(map.id));
		out.writeShort(quests == null ? 0 : 2);
		if (quests == null) {
			return;
		}
		out.writeUTF("Староста");
		out.writeUTF("Квесты");
		out.writeUTF("");
		out.writeByte(1); // every record is offered, not only the first free one
		out.writeShort(54);
		out.writeBoolean(true);
		out.writeBoolean(true);
		out.writeUTF("");
		out.writeShort(quests.size());
		for (int i = 0; i < quests.size(); i++) {
			writeQuest((Quest) quests.elementAt(i), out);
		}
		// zone 1: the healer (403), offering nothing
		out.writeUTF("Лекарь");
		out.writeUTF("");
		out.writeUTF("");
		out.writeByte(0);
		out.writeShort(54);
		out.writeBoolean(true);
		out.writeBoolean(false);
		out.writeUTF("");
		out.writeShort(0);
	}

	/** One quest as app.model.Quest.read reads it. */
	private static void writeQuest(Quest quest, DataOutputStream out) throws IOException {
		out.writeUTF(mapLabel(quest.mapId));
		out.writeShort(0); // zone
		out.writeShort(quest.number);
		for (int i = 0; i < 3; i++) {
			out.writeInt(0);
			out.writeInt(99999);
		}
		out.writeInt(0); // levels
		out.writeInt(99999);
		out.writeByte(0); // any race
		out.writeByte(0); // no skill requirements
		out.writeUTF(quest.title);
		out.writeUTF(quest.text);
		out.writeInt(-1); // no time limit
		out.writeBoolean(false); // not repeatable
		out.writeShort(0); // options
		out.writeBoolean(false); // isLast
		out.writeShort(1); // rewards
		out.writeLong(-1L);
		out.writeInt(quest.gold);
		out.writeUTF("золота");
		out.writeBoolean(false); // no hunted hero
		out.writeShort(2); // level tolerance
		out.writeShort(quest.kills > 0 ? 1 : 0); // monsters to beat (resources)
		if (quest.kills > 0) {
			out.writeUTF(description(quest.unit));
			out.writeUTF((String) WorldMap.UNITS[quest.unit][0]);
			out.writeShort(quest.kills);
			out.writeInt(0);
			out.writeInt(0);
			out.writeShort(1); // where they are: the map's label and world map cell
			out.writeUTF(mapLabel(quest.targetMapId));
			writeCell(out, quest.targetMapId);
		}
		out.writeInt(0); // coins
		out.writeInt(0); // points
		out.writeBoolean(true); // things are checked
		out.writeShort(quest.itemCount > 0 ? 1 : 0); // things to bring
		if (quest.itemCount > 0) {
			out.writeLong(quest.itemKind);
			out.writeInt(quest.itemCount);
			out.writeUTF(quest.itemName);
			out.writeBoolean(false);
			out.writeShort(1); // a stage: the map where they are, its world map cell, no cells there
			out.writeUTF(mapLabel(quest.targetMapId));
			writeCell(out, quest.targetMapId);
			out.writeShort(0);
		}
		out.writeShort(0); // tools
		out.writeShort(0); // materials
		for (int i = 0; i < 5; i++) {
			out.writeInt(0);
		}
		out.writeShort(0); // effects
		out.writeShort(-1); // stat index
		out.writeBoolean(false);
		out.writeLong(0L);
		out.writeByte(0);
		out.writeLong(0L);
		out.writeInt(0);
		out.writeShort(0); // skills
		out.writeShort(0); // things given
		out.writeUTF("");
		out.writeUTF("");
		out.writeShort(-1);
		out.writeShort(-1);
		out.writeShort(-1);
		out.writeBoolean(false);
		out.writeUTF(quest.handInTo);
		writeCell(out, quest.mapId); // done: the giver's world map cell (Quest.levelRange)
		out.writeUTF("");
		out.writeUTF(""); // no follow-up
		out.writeBoolean(true); // isActive
		out.writeBoolean(true); // showRewardLabel
		out.writeBoolean(true); // isVisible: the hand-in shows its message
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeBoolean(false); // isHidden
		out.writeBoolean(true); // showMap
		out.writeBoolean(false);
	}

	/** A world map cell (WorldMapService's place of a map; RuleSet.keysD, the map screen's quest markers): bool, short column, short row. */
	private static void writeCell(DataOutputStream out, int mapId) throws IOException {
		for (int i = 0; i < WorldMapService.PLACES.length; i++) {
			if (WorldMapService.PLACES[i][0] == mapId) {
				out.writeBoolean(true);
				out.writeShort(WorldMapService.PLACES[i][1]);
				out.writeShort(WorldMapService.PLACES[i][2]);
				return;
			}
		}
		out.writeBoolean(false);
	}

	/** QuestManager.readQuests: short n, n x RuleSet, then the followed quest. */
	private static void writeQuests(ServerHero hero, DataOutputStream out) throws IOException {
		State state = state(hero);
		out.writeShort(state.taken.size());
		for (int i = 0; i < state.taken.size(); i++) {
			Quest quest = (Quest) state.taken.elementAt(i);
			int kills = ((int[]) state.kills.elementAt(i))[0];
			writeQuest(quest, out);
			out.writeLong(-1L); // no hand-in failed
			out.writeBoolean(false);
			out.writeInt(-1); // no hunted hero
			out.writeShort(quest.kills > 0 ? 1 : 0); // monsters beaten
			if (quest.kills > 0) {
				out.writeUTF(description(quest.unit));
				out.writeShort(kills);
			}
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(0);
			writeRows(hero, quest, kills, out);
		}
		out.writeBoolean(state.tracked != null);
		if (state.tracked != null) {
			out.writeUTF(mapLabel(state.tracked.mapId));
			out.writeShort(0);
			out.writeShort(state.tracked.number);
		}
	}

	/**
	 * RuleSet.readIndices for the hero's map: where the compass points. Monsters: the edge toward
	 * their map, or on it the monsters by name; things: the edge toward the Forest; done: back to
	 * the giver, or the edge toward his map.
	 */
	private static void writeRows(ServerHero hero, Quest quest, int kills, DataOutputStream out) throws IOException {
		boolean home = hero.mapId == quest.mapId;
		int toForest = home ? RIGHT_EDGE : BY_NAME;
		out.writeByte(0); // options
		out.writeByte(quest.kills > 0 ? 1 : 0); // resources: the monsters
		if (quest.kills > 0) {
			writeRow(out, new int[] { toForest });
		}
		for (int i = 0; i < 3; i++) {
			out.writeByte(0); // tools, skills, materials
		}
		out.writeByte(quest.itemCount > 0 ? 1 : 0); // things
		if (quest.itemCount > 0) {
			writeRow(out, home ? new int[] { RIGHT_EDGE } : new int[0]);
		}
		int giver = -1;
		WorldMap map = hero.session == null ? null : hero.session.server.getMap(hero.mapId);
		for (int i = 0; home && map != null && i < map.objects.size(); i++) {
			Object[] object = (Object[]) map.objects.elementAt(i);
			giver = (quest.handInTo.length() > 0 ? object[0].equals(quest.handInTo) : ((int[]) object[1])[0] == 409) ? i : giver;
		}
		// done: the index of whom it is handed in to (code 0, index), or the edge back to him
		if (giver >= 0) {
			out.writeByte(1);
			out.writeByte(0);
			out.writeShort(giver);
		} else {
			writeRow(out, new int[] { LEFT_EDGE });
		}
	}

	private static void writeRow(DataOutputStream out, int[] codes) throws IOException {
		out.writeByte(codes.length);
		for (int i = 0; i < codes.length; i++) {
			out.writeByte(codes[i]);
		}
	}

	/** FullStateEvent's quest part: the quests, the followed one, the quests handed in. */
	static void writeState(ServerHero hero, DataOutputStream out) throws IOException {
		writeQuests(hero, out);
		writeKeys(hero, out);
	}

	private static void writeKeys(ServerHero hero, DataOutputStream out) throws IOException {
		State state = state(hero);
		out.writeShort(state.done.size());
		for (int i = 0; i < state.done.size(); i++) {
			Quest quest = (Quest) state.done.elementAt(i);
			out.writeUTF("0:" + quest.number);
			out.writeUTF(mapLabel(quest.mapId));
			out.writeShort(0);
			out.writeShort(quest.number);
		}
	}

	/** SnapshotEvent (-67) after the hero changed maps: int length, the compass rows of his quests there, the quests handed in. */
	static void writeSnapshot(ServerHero hero, DataOutputStream event) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		State state = state(hero);
		out.writeShort(state.taken.size());
		for (int i = 0; i < state.taken.size(); i++) {
			writeRows(hero, (Quest) state.taken.elementAt(i), ((int[]) state.kills.elementAt(i))[0], out);
		}
		writeKeys(hero, out);
		event.writeInt(bytes.size());
		bytes.writeTo(event);
	}
}
