/*
 * Stand-in for the game's server: fights. A fight request puts the hero into a battle (event -66,
 * state 7); the client fetches it (1390000: header and battle state as app2.Battle reads it) and
 * then sends the player's orders each pass (1300100). The stand-in runs a small model of the
 * battle (units walk to their point or to the nearest enemy, a hero's unit only once ordered, and
 * strike within reach), turns the orders into the step commands (Section type 0) the client
 * simulates, serves one step per 50 ms
 * and ends the battle (1300110) once one side is out. Finished battles are kept for the records
 * (4623000) and replays (4620000, 4622000).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

final class BattleService {
	static final int FIGHT_MOB = 1391000;
	static final int FIGHT_PLAYER = 1392000;
	static final int JOIN_FIGHT = 1321000;
	static final int OPPONENT = 1323000;
	static final int ENTER = 1390000;
	static final int ORDERS = 1300100;
	static final int STEPS = 1300101;
	static final int OVER = 1300110;
	static final int IDLE = 1300201;
	static final int REPLAY = 4620000;
	static final int REPLAY_POLL = 4622000;
	static final int RECORDS = 4623000;

	private static final int STEP_MS = 50;
	/** Steps served at most in one reply. */
	private static final int MOST_STEPS = 40;
	/** Steps still run after one side is out, so the client's own steps get there too. */
	private static final int END_STEPS = 20;
	private static final int RECORDS_KEPT = 10;
	/** The two sides, and the owner kinds of their units but helpers (each his own, Fight.join). */
	private static final int ATTACKERS = 1, DEFENDERS = 2;
	/** Experience a hero wins for each fallen foe, times the foe's level. */
	static final int XP_PER_LEVEL = 50;

	/**
	 * A hero's battle abilities (his roster, EntryGroup; the key is the index): name, description,
	 * then {look (LevelConfig.width: Battle.unitLayers / AssetRegistry.skillIcons index), damage in
	 * thousandths of hp (below 0 heals), area radius (0 = the unit aimed at), cast range (0 = at
	 * once), flight ms, charges a battle, cooldown ms}.
	 */
	static final Object[][] ABILITIES = {
		{ "Огненная стрела", "Бьет врага издалека", new int[] { 8, 15000, 0, 150, 400, 3, 4000 } },
		{ "Исцеление", "Лечит своих рядом с точкой", new int[] { 14, -30000, 60, 0, 300, 2, 8000 } },
	};
	private static final int LOOK = 0, DAMAGE = 1, AREA = 2, RANGE = 3, FLIGHT = 4, CHARGES = 5, COOLDOWN = 6;

	/** ServerHero -> the Fight he is in. */
	private static final Hashtable fights = new Hashtable();
	/** ServerHero -> Vector of his finished Fights, the latest first. */
	private static final Hashtable records = new Hashtable();
	/** String replay id -> finished Fight. */
	private static final Hashtable replays = new Hashtable();
	private static int nextFightId = 1;
	private static final Random random = new Random();

	static boolean handle(Session session, int opcode, DataInputStream request, DataOutputStream reply) throws IOException {
		switch (opcode) {
			case FIGHT_MOB:
				fightMob(session, request, reply);
				return true;
			case FIGHT_PLAYER:
				fightPlayer(session, request, reply);
				return true;
			case JOIN_FIGHT:
				joinFight(session, request, reply);
				return true;
			case OPPONENT:
				opponent(session, request, reply);
				return true;
			case ENTER:
				enter(session, reply);
				return true;
			case ORDERS:
				orders(session, request, reply);
				return true;
			case RECORDS:
				records(session, reply);
				return true;
			case REPLAY:
				replay(request, reply);
				return true;
			case REPLAY_POLL:
				reply.writeInt(REPLAY_POLL + 1);
				session.writeEvents(reply, new EventBlock());
				return true;
			default:
				return false;
		}
	}

	/**
	 * The world sync's flags of another hero (SpriteTable): 4 = he may be attacked (Sprite.mirrored:
	 * the client attacks a hero it walks up to only then): out of a peace zone, neither in a fight.
	 */
	static int syncFlags(ServerHero viewer, ServerHero other, WorldMap map) {
		return map.peaceful || fights.get(viewer) != null || fights.get(other) != null ? 0 : 4;
	}

	static boolean inFight(ServerHero hero) {
		return fights.get(hero) != null;
	}

	/** Heroes attacked by another: the next event block they get puts them into the battle. */
	private static final Vector called = new Vector();

	/** Called by Session for every event block it writes. */
	static void deliver(ServerHero hero, EventBlock events) throws IOException {
		if (hero != null && called.removeElement(hero) && fights.get(hero) != null) {
			events.add(-66).writeByte(7);
		}
	}

	/** The answer to a fight request that starts (or rejoins) a battle: state 7. */
	private static void toBattle(Session session, int code, DataOutputStream reply) throws IOException {
		reply.writeInt(code);
		EventBlock events = new EventBlock();
		events.add(-66).writeByte(7);
		session.writeEvents(reply, events);
	}

	private static void fightMob(Session session, DataInputStream request, DataOutputStream reply) throws IOException {
		int index = request.readInt();
		int ex = request.readInt();
		int ey = request.readInt();
		int px = request.readInt();
		int py = request.readInt();
		ServerHero hero = session.hero;
		if (hero == null) {
			reply.writeInt(Session.NO_OP);
			return;
		}
		if (fights.get(hero) != null) {
			toBattle(session, FIGHT_MOB + 1, reply);
			return;
		}
		WorldMap map = session.server.getMap(hero.mapId);
		if (index < 0 || index >= map.monsters.size()) {
			reply.writeInt(FIGHT_MOB + 6); // the client's map is not the server's
			return;
		}
		int[] monster = (int[]) map.monsters.elementAt(index);
		Object[] unit = WorldMap.UNITS[monster[0]];
		int[] stats = (int[]) unit[2];
		Fight fight = new Fight(map.clampX(px), map.clampY(py));
		fight.addHero(hero, ATTACKERS, map.clampX(px), map.clampY(py));
		fight.add(new Fighter(fight.units.size() + 1, null, DEFENDERS, (String) unit[0], monster[0], stats[0], stats[1],
				stats[2], map.clampX(ex), map.clampY(ey)));
		((Fighter) fight.units.lastElement()).slot = index;
		fight.mapName = map.name;
		fights.put(hero, fight);
		toBattle(session, FIGHT_MOB + 1, reply);
	}

	/** Attacking another hero: out of a peace zone; he must be online on the same map, out of a fight, not refusing duels. */
	private static void fightPlayer(Session session, DataInputStream request, DataOutputStream reply) throws IOException {
		int targetId = request.readInt();
		int px = request.readInt();
		int py = request.readInt();
		ServerHero hero = session.hero;
		if (hero == null) {
			reply.writeInt(Session.NO_OP);
			return;
		}
		ServerHero target = session.server.findHero(targetId);
		WorldMap map = session.server.getMap(hero.mapId);
		if (fights.get(hero) != null) {
			toBattle(session, FIGHT_PLAYER + 1, reply);
		} else if (map.peaceful) {
			reply.writeInt(FIGHT_PLAYER + 4);
		} else if (target == null || target == hero || target.session == null || target.mapId != hero.mapId
				|| fights.get(target) != null) {
			reply.writeInt(FIGHT_PLAYER + 5);
		} else if (target.declineDuels || target.safe()) {
			reply.writeInt(FIGHT_PLAYER + 3); // «Автоотказ от боя!»
		} else {
			Fight fight = new Fight(map.clampX(px), map.clampY(py));
			fight.addHero(hero, ATTACKERS, map.clampX(px), map.clampY(py));
			fight.addHero(target, DEFENDERS, target.x, target.y);
			fights.put(hero, fight);
			fights.put(target, fight);
			called.addElement(target);
			toBattle(session, FIGHT_PLAYER + 1, reply);
		}
	}

	/** Helping a hero who is in a fight: the helper's unit joins his side from the next step. */
	private static void joinFight(Session session, DataInputStream request, DataOutputStream reply) throws IOException {
		ServerHero target = session.server.findHero(request.readInt());
		int px = request.readInt();
		int py = request.readInt();
		ServerHero hero = session.hero;
		if (hero == null) {
			reply.writeInt(Session.NO_OP);
			return;
		}
		Fight fight = target == null ? null : (Fight) fights.get(target);
		if (fights.get(hero) != null) {
			toBattle(session, JOIN_FIGHT + 1, reply);
		} else if (fight == null || fight.decided >= 0 || target.mapId != hero.mapId) {
			reply.writeInt(JOIN_FIGHT + 2); // the fight is over: nothing to join
		} else {
			WorldMap map = session.server.getMap(hero.mapId);
			fight.join(hero, fight.heroUnit(target).side, map.clampX(px), map.clampY(py));
			fights.put(hero, fight);
			toBattle(session, JOIN_FIGHT + 1, reply);
		}
	}

	/** The dialog before helping a hero: who he is fighting. Only a hero in a fight has one. */
	private static void opponent(Session session, DataInputStream request, DataOutputStream reply) throws IOException {
		ServerHero target = session.server.findHero(request.readInt());
		Fight fight = target == null ? null : (Fight) fights.get(target);
		if (session.hero == null || fight == null || fight.decided >= 0) {
			reply.writeInt(OPPONENT + 2);
			return;
		}
		reply.writeInt(OPPONENT + 1);
		writeHeader(reply, fight, fight.heroUnit(target).side);
	}

	/** app.game.Header: the opponents' names as its title. */
	private static void writeHeader(DataOutputStream out, Fight fight, int side) throws IOException {
		out.writeUTF("");
		out.writeUTF("");
		out.writeUTF(fight.opponents(side));
		out.writeUTF("");
		out.writeInt(0);
		out.writeByte(0);
		out.writeUTF("");
	}

	private static void enter(Session session, DataOutputStream reply) throws IOException {
		ServerHero hero = session.hero;
		Fight fight = hero == null ? null : (Fight) fights.get(hero);
		if (fight == null) {
			reply.writeInt(ENTER + 2);
			return;
		}
		Fighter own = fight.heroUnit(hero);
		reply.writeInt(ENTER + 1);
		writeHeader(reply, fight, own.side);
		fight.advance(session.server);
		// the client's battle starts at the step the stand-in has reached
		fight.cursors.put(hero, new Integer(fight.steps.size()));
		fight.writeState(reply, own.owner, own);
	}

	/** Takes the player's orders and answers with the steps due since the last answer. */
	private static void orders(Session session, DataInputStream request, DataOutputStream reply) throws IOException {
		ServerHero hero = session.hero;
		Fight fight = hero == null ? null : (Fight) fights.get(hero);
		int count = request.readInt();
		for (int i = 0; i < count; i++) {
			int x = request.readInt();
			int y = request.readInt();
			int unitId = request.readInt();
			int targetId = request.readInt();
			byte kind = request.readByte();
			int ability = request.readInt();
			request.readInt();
			if (fight != null && (kind == 0 || kind == 2)) {
				WorldMap map = session.server.getMap(hero.mapId);
				fight.order(hero, unitId, targetId, map.clampX(x), map.clampY(y));
			} else if (fight != null && kind == 1) {
				WorldMap map = session.server.getMap(hero.mapId);
				fight.cast(hero, unitId, targetId, map.clampX(x), map.clampY(y), ability);
			}
		}
		Integer cursor = fight == null ? null : (Integer) fight.cursors.get(hero);
		if (cursor == null) {
			reply.writeInt(IDLE);
			return;
		}
		int from = cursor.intValue();
		fight.advance(session.server);
		if (from >= fight.steps.size() && !fight.isOver()) {
			try {
				session.server.wait(STEP_MS); // lets the other sessions in meanwhile
			} catch (InterruptedException e) {
			}
			fight.advance(session.server);
		}
		int to = Math.min(fight.steps.size(), from + MOST_STEPS);
		fight.cursors.put(hero, new Integer(to));
		boolean resultSent = fight.told.contains(hero);
		if (fight.isOver() && to == fight.steps.size() && resultSent) {
			reply.writeInt(OVER);
			reply.writeInt(fight.id);
			fight.writeSteps(reply, from, to);
			fight.cursors.remove(hero);
			fights.remove(hero);
			if (fight.cursors.isEmpty()) {
				fight.finish();
			}
			return;
		}
		reply.writeInt(STEPS);
		fight.writeSteps(reply, from, to);
		EventBlock events = new EventBlock();
		if (fight.isOver() && !resultSent) {
			// the result comes with the last steps; the next answer ends the battle
			fight.told.addElement(hero);
			fight.writeResult(hero, events);
		}
		session.writeEvents(reply, events);
	}

	/** The hero's last battles: opponent, result, his look, his level, when, replay id. */
	private static void records(Session session, DataOutputStream reply) throws IOException {
		ServerHero hero = session.hero;
		if (hero == null) {
			reply.writeInt(RECORDS + 2);
			return;
		}
		Vector list = (Vector) records.get(hero);
		if (list == null) {
			list = new Vector();
		}
		reply.writeInt(RECORDS + 1);
		reply.writeInt(list.size());
		for (int i = 0; i < list.size(); i++) {
			Fight fight = (Fight) list.elementAt(i);
			Fighter own = fight.heroUnit(hero);
			reply.writeUTF(fight.opponents(own.side));
			reply.writeUTF(own.side == fight.decided ? "Победа" : "Поражение");
			hero.writePose(reply);
			reply.writeInt(hero.level);
			reply.writeUTF(fight.when);
			reply.writeUTF(String.valueOf(fight.id));
		}
	}

	/** A finished battle as the client replays it: its first state, then each step's commands. */
	private static void replay(DataInputStream request, DataOutputStream reply) throws IOException {
		Fight fight = (Fight) replays.get(request.readUTF());
		if (fight == null) {
			reply.writeInt(REPLAY + 3);
			reply.writeUTF("Запись боя не найдена");
			return;
		}
		reply.writeInt(REPLAY + 1);
		reply.writeInt(fight.steps.size());
		reply.write(fight.firstState);
		for (int step = 0; step < fight.steps.size(); step++) {
			Vector sections = (Vector) fight.steps.elementAt(step);
			for (int i = 0; i < sections.size(); i++) {
				byte[] section = (byte[]) sections.elementAt(i);
				reply.writeInt(section.length);
				reply.writeInt(1600);
				reply.writeInt(step);
				reply.write(section);
			}
		}
		reply.writeInt(0);
		reply.writeInt(1700);
		reply.writeInt(fight.steps.size());
	}

	/** An ability's LevelConfig as app2.LevelConfig reads it: look, damage, range, area, flight time; who it hits. */
	private static void writeEffect(DataOutputStream out, int[] a) throws IOException {
		out.writeInt(a[LOOK]);
		out.writeInt(a[DAMAGE]);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(a[RANGE]);
		out.writeInt(a[AREA]);
		out.writeInt(0);
		out.writeInt(a[FLIGHT]);
		out.writeBoolean(false);
		out.writeBoolean(a[DAMAGE] < 0); // an area heal takes in the allies
		out.writeBoolean(false);
		out.writeBoolean(a[DAMAGE] > 0); // an area blow the foes
		for (int i = 0; i < 4; i++) {
			out.writeBoolean(false);
		}
		for (int i = 0; i < 18; i++) {
			out.writeInt(0);
		}
		out.writeBoolean(false);
		for (int i = 0; i < 5; i++) {
			out.writeInt(0);
		}
		out.writeBoolean(false); // nothing summoned
		out.writeBoolean(false);
		for (int i = 0; i < 4; i++) {
			out.writeInt(0);
		}
		out.writeInt(0); // no tiles
		out.writeInt(0);
	}

	/** One unit of the model. */
	static final class Fighter {
		final int id;
		/** The hero it stands for, null for a monster. */
		final ServerHero hero;
		/** Its side (ATTACKERS, DEFENDERS); its owner kind: the side's, a helper's own (Fight.join). */
		final int side;
		int owner;
		final String name;
		/** Monster type (ObjectTable index), -1 for a hero. */
		final int type;
		final int level;
		final int maxHp;
		/** Damage a hit, move speed (Options, 1/100000 px per ms), strike period (ms), reach (px). */
		final int damage, speed, period, reach;
		int hp;
		int x, y;
		int phase = 0;
		/** Step of the strike under way, -1 for none. */
		int strikeAt = -1;
		int strikeTarget = -1;
		/** The unit ordered to attack, -1 for the nearest; the point to walk to, -1 for none. */
		int targetId = -1;
		int pointX = -1, pointY;
		/** The step its Section 7 places it at, -1 for a unit of the first state. */
		int placedAt = -1;
		/** Gold, experience and levels won. */
		int gold = 0, xp = 0, levels = 0;
		/** A monster's index on the map (ClearFlagsEvent), -1 for a hero. */
		int slot = -1;
		/** A hero's charges left and the step each ability is ready again, by ability. */
		final int[] charges = new int[ABILITIES.length], readyAt = new int[ABILITIES.length];
		/** The ability under way (walking into its range), -1 for none; its aim: unit or point. */
		int cast = -1, castTarget, castX, castY;

		Fighter(int id, ServerHero hero, int side, String name, int type, int level, int hp, int damage, int x, int y) {
			this.id = id;
			this.hero = hero;
			this.side = side;
			this.owner = side;
			this.name = name;
			this.type = type;
			this.level = level;
			this.maxHp = hero != null ? ItemService.stat(hero, 1) : hp; // a hero's full health, his gear counted
			this.hp = hp;
			this.damage = damage;
			this.speed = hero != null ? 10000 : 8000;
			this.period = hero != null ? 1000 : 1200;
			this.reach = 30;
			this.x = x;
			this.y = y;
			for (int i = 0; hero != null && i < ABILITIES.length; i++) {
				charges[i] = ((int[]) ABILITIES[i][2])[CHARGES];
			}
		}

		int team() {
			return side == ATTACKERS ? 0 : 1;
		}

		boolean alive() {
			return hp > 0;
		}

		/** Moves at most one step's walk toward the point; true when there. */
		boolean walkTo(int tx, int ty) {
			int dx = tx - x;
			int dy = ty - y;
			int dist = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
			int stepPx = Math.max(1, speed * STEP_MS / 100000);
			if (dist <= stepPx) {
				x = tx;
				y = ty;
				return true;
			}
			x += dx * stepPx / dist;
			y += dy * stepPx / dist;
			return false;
		}
	}

	/** A battle: its units, the commands of every step so far, who has been told the result. */
	static final class Fight {
		final int id = nextFightId++;
		final String when = new SimpleDateFormat("dd.MM HH:mm").format(new Date());
		/** The seed of the client's LehmerRandom: 1 .. 2^31 - 2. */
		final long seed = 1 + random.nextInt(Integer.MAX_VALUE - 1);
		final int startX, startY;
		final Vector units = new Vector();
		/** Vector per step of the Sections (byte[]) of that step. */
		final Vector steps = new Vector();
		/** Sections waiting for the next step. */
		final Vector pending = new Vector();
		/** ServerHero -> Integer, the next step his client has not got. */
		final Hashtable cursors = new Hashtable();
		/** Heroes that were sent the result. */
		final Vector told = new Vector();
		byte[] firstState;
		long startTime = -1;
		/** The owner kind of the winning side once one side is out, else -1; the step it happened. */
		int decided = -1;
		int decidedAt;
		/** The map label of a monster fight (ClearFlagsEvent), null for a duel. */
		String mapName;
		/** Abilities in flight: {impact step, ability, caster id, aimed unit id, x, y}. */
		final Vector flights = new Vector();

		Fight(int startX, int startY) {
			this.startX = startX;
			this.startY = startY;
		}

		void add(Fighter unit) {
			units.addElement(unit);
		}

		void addHero(ServerHero hero, int owner, int x, int y) {
			add(new Fighter(units.size() + 1, hero, owner, hero.name, -1, hero.level, Math.max(1, hero.regen()), hero.attack, x, y));
		}

		Fighter heroUnit(ServerHero hero) {
			for (int i = 0; i < units.size(); i++) {
				Fighter unit = (Fighter) units.elementAt(i);
				if (unit.hero == hero) {
					return unit;
				}
			}
			return null;
		}

		Fighter unit(int id) {
			return id >= 1 && id <= units.size() ? (Fighter) units.elementAt(id - 1) : null;
		}

		/** The names on the other side. */
		String opponents(int side) {
			StringBuffer names = new StringBuffer();
			for (int i = 0; i < units.size(); i++) {
				Fighter unit = (Fighter) units.elementAt(i);
				if (unit.side != side && names.toString().indexOf(unit.name) < 0) {
					names.append(names.length() > 0 ? ", " : "").append(unit.name);
				}
			}
			return names.toString();
		}

		boolean isOver() {
			return decided >= 0 && steps.size() >= decidedAt + END_STEPS;
		}

		/** A helper comes in as his own owner on the side given: Sections 6 (his owner record) and 7 (his unit) at the next step. */
		void join(ServerHero hero, int side, int x, int y) throws IOException {
			addHero(hero, side, x, y);
			Fighter unit = (Fighter) units.lastElement();
			unit.owner = DEFENDERS + unit.id;
			unit.placedAt = steps.size();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(6);
			out.writeInt(0);
			writeOwner(out, unit.owner, unit.team());
			pending.addElement(bytes.toByteArray());
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			out.writeByte(7);
			writeUnit(out, unit, true);
			pending.addElement(bytes.toByteArray());
		}

		/** A move order of a hero's own unit: walk to the point, or attack the unit named. */
		void order(ServerHero hero, int unitId, int targetId, int x, int y) throws IOException {
			Fighter unit = unit(unitId);
			Fighter target = unit(targetId);
			if (unit == null || unit.hero != hero || !unit.alive() || decided >= 0
					|| targetId != -1 && (target == null || target.team() == unit.team())) {
				return;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(0);
			out.writeInt(unitId);
			out.writeInt(targetId);
			out.writeInt(x);
			out.writeInt(y);
			pending.addElement(bytes.toByteArray());
		}

		/**
		 * An ability order of a hero's own unit, at a unit or a point: refused (nothing sent)
		 * without charges, before its cooldown ends or while another is under way; else Section 1
		 * (AnimationFrame with the ability's LevelConfig) in the next step.
		 */
		void cast(ServerHero hero, int unitId, int targetId, int x, int y, int ability) throws IOException {
			Fighter unit = unit(unitId);
			Fighter target = unit(targetId);
			if (unit == null || unit.hero != hero || !unit.alive() || decided >= 0 || ability < 0
					|| ability >= ABILITIES.length || unit.charges[ability] <= 0 || steps.size() < unit.readyAt[ability]
					|| unit.cast >= 0 || targetId != -1 && (target == null || !target.alive())) {
				return;
			}
			int[] a = (int[]) ABILITIES[ability][2];
			unit.charges[ability]--;
			unit.readyAt[ability] = steps.size() + a[COOLDOWN] / STEP_MS;
			if (target != null) {
				x = target.x;
				y = target.y;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(1);
			out.writeBoolean(x > unit.x);
			out.writeInt(unit.x);
			out.writeInt(unit.y);
			out.writeInt(x);
			out.writeInt(y);
			out.writeInt(unitId);
			out.writeInt(targetId);
			out.writeInt(0); // duration: flying from the release on
			out.writeInt(0); // no rage charge
			out.writeInt(ability);
			out.writeByte(ability); // the roster entry it spends
			writeEffect(out, a);
			pending.addElement(bytes.toByteArray());
		}

		/** Runs the steps due by the wall clock (the first request starts it). */
		void advance(GameServer server) throws IOException {
			long now = System.currentTimeMillis();
			if (startTime < 0) {
				startTime = now;
				firstState = state(ATTACKERS);
			}
			long due = (now - startTime) / STEP_MS;
			while (steps.size() < due && !isOver()) {
				step();
			}
		}

		/** One 50 ms step: the orders waiting, then each living unit walks or strikes. */
		private void step() throws IOException {
			int stepIndex = steps.size();
			Vector sections = new Vector();
			for (int i = 0; i < pending.size(); i++) {
				byte[] section = (byte[]) pending.elementAt(i);
				sections.addElement(section);
				DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(section));
				byte type = in.readByte();
				if (type == 0) {
					Fighter unit = unit(in.readInt());
					unit.targetId = in.readInt();
					unit.pointX = unit.targetId < 0 ? in.readInt() : -1;
					unit.pointY = unit.targetId < 0 ? in.readInt() : 0;
				} else if (type == 1) {
					in.readBoolean();
					in.readInt();
					in.readInt();
					int x = in.readInt();
					int y = in.readInt();
					Fighter unit = unit(in.readInt());
					unit.castTarget = in.readInt();
					unit.castX = x;
					unit.castY = y;
					in.readInt();
					in.readInt();
					unit.cast = in.readInt();
				}
			}
			pending.removeAllElements();
			for (int i = flights.size() - 1; i >= 0; i--) {
				int[] flight = (int[]) flights.elementAt(i);
				if (stepIndex >= flight[0]) {
					flights.removeElementAt(i);
					impact(flight);
				}
			}
			for (int i = 0; i < units.size(); i++) {
				Fighter unit = (Fighter) units.elementAt(i);
				if (!unit.alive()) {
					continue;
				}
				unit.phase = Math.min(unit.phase + STEP_MS, unit.period);
				if (unit.strikeAt >= 0) {
					// the blow lands 400 ms after the swing, as the client's rangeLimit
					if (stepIndex >= unit.strikeAt) {
						Fighter foe = unit(unit.strikeTarget);
						if (foe != null && foe.alive()) {
							foe.hp = Math.max(0, foe.hp - unit.damage);
						}
						unit.strikeAt = -1;
					}
					continue;
				}
				if (unit.cast >= 0) {
					// an ability is released once its aim is within its range, then flies to it
					int[] a = (int[]) ABILITIES[unit.cast][2];
					Fighter aim = unit(unit.castTarget);
					int tx = aim != null ? aim.x : unit.castX;
					int ty = aim != null ? aim.y : unit.castY;
					long dx = tx - unit.x;
					long dy = ty - unit.y;
					if (aim != null && !aim.alive()) {
						unit.cast = -1;
					} else if (dx * dx + dy * dy <= (long) a[RANGE] * a[RANGE]) {
						flights.addElement(new int[] { stepIndex + a[FLIGHT] / STEP_MS, unit.cast, unit.id, unit.castTarget, tx, ty });
						unit.cast = -1;
					} else {
						unit.walkTo(tx, ty);
					}
					continue;
				}
				if (unit.pointX >= 0) {
					if (unit.walkTo(unit.pointX, unit.pointY)) {
						unit.pointX = -1;
					}
					continue;
				}
				Fighter foe = unit(unit.targetId);
				if (foe == null || !foe.alive()) {
					foe = nearestFoe(unit);
				}
				if (foe == null) {
					continue;
				}
				long dx = foe.x - unit.x;
				long dy = foe.y - unit.y;
				if (dx * dx + dy * dy <= (long) unit.reach * unit.reach) {
					if (unit.phase >= unit.period) {
						unit.phase = 0;
						unit.strikeAt = stepIndex + 8;
						unit.strikeTarget = foe.id;
					}
				} else if (unit.hero == null || unit.targetId >= 0) {
					unit.walkTo(foe.x, foe.y); // a hero's unit only on his order, as app2.Battle moves it
				}
			}
			if (decided < 0) {
				boolean[] alive = new boolean[2];
				for (int i = 0; i < units.size(); i++) {
					Fighter unit = (Fighter) units.elementAt(i);
					alive[unit.team()] |= unit.alive();
				}
				if (!alive[0] || !alive[1]) {
					decided = alive[0] ? ATTACKERS : DEFENDERS;
					decidedAt = stepIndex;
					settle();
				}
			}
			steps.addElement(sections);
			if (isOver()) {
				// the losing monsters leave the field (Section 5), whatever the client's own steps showed
				for (int owner = ATTACKERS; owner <= DEFENDERS; owner++) {
					Vector gone = new Vector();
					for (int i = 0; i < units.size(); i++) {
						Fighter unit = (Fighter) units.elementAt(i);
						if (unit.owner == owner && owner != decided && unit.hero == null) {
							gone.addElement(new Integer(unit.id));
						}
					}
					if (!gone.isEmpty()) {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						DataOutputStream out = new DataOutputStream(bytes);
						out.writeByte(5);
						out.writeInt(owner);
						out.writeInt(gone.size());
						for (int i = 0; i < gone.size(); i++) {
							out.writeInt(((Integer) gone.elementAt(i)).intValue());
						}
						sections.addElement(bytes.toByteArray());
					}
				}
			}
		}

		/** An ability lands: damage (or healing) to the unit aimed at, or to each foe (ally) in its area. */
		private void impact(int[] flight) {
			int[] a = (int[]) ABILITIES[flight[1]][2];
			Fighter source = unit(flight[2]);
			for (int i = 0; i < units.size(); i++) {
				Fighter unit = (Fighter) units.elementAt(i);
				long dx = unit.x - flight[4];
				long dy = unit.y - flight[5];
				boolean hit = a[AREA] > 0 ? dx * dx + dy * dy <= (long) a[AREA] * a[AREA]
						&& (a[DAMAGE] < 0) == (unit.team() == source.team()) : unit.id == flight[3];
				if (hit && unit.alive()) {
					unit.hp = Math.max(0, Math.min(unit.maxHp, unit.hp - a[DAMAGE] / 1000));
				}
			}
		}

		private Fighter nearestFoe(Fighter unit) {
			Fighter best = null;
			long bestDist = Long.MAX_VALUE;
			for (int i = 0; i < units.size(); i++) {
				Fighter other = (Fighter) units.elementAt(i);
				long dx = other.x - unit.x;
				long dy = other.y - unit.y;
				if (other.alive() && other.team() != unit.team() && dx * dx + dy * dy < bestDist) {
					best = other;
					bestDist = dx * dx + dy * dy;
				}
			}
			return best;
		}

		/** Once every client has left the battle: its heroes are free, and it is kept as a record. */
		void finish() {
			replays.put(String.valueOf(id), this);
			for (int i = 0; i < units.size(); i++) {
				ServerHero hero = ((Fighter) units.elementAt(i)).hero;
				if (hero == null) {
					continue;
				}
				if (fights.get(hero) == this) {
					fights.remove(hero);
				}
				Vector list = (Vector) records.get(hero);
				if (list == null) {
					list = new Vector();
					records.put(hero, list);
				}
				if (!list.contains(this)) {
					list.insertElementAt(this, 0);
					if (list.size() > RECORDS_KEPT) {
						list.removeElementAt(RECORDS_KEPT);
					}
				}
			}
		}

		/**
		 * Once one side is out: each hero keeps the hp he has left; each winner gets 5 gold and
		 * XP_PER_LEVEL experience a level of the fallen, and a level each time his experience
		 * reaches what the next takes (ServerHero.experienceNeeded, the client's «N из M»).
		 */
		private void settle() {
			for (int i = 0; i < units.size(); i++) {
				Fighter own = (Fighter) units.elementAt(i);
				if (own.hero == null) {
					continue;
				}
				if (own.side == decided) {
					for (int k = 0; k < units.size(); k++) {
						Fighter unit = (Fighter) units.elementAt(k);
						if (unit.side != own.side) {
							QuestService.defeated(own.hero, unit.hero == null ? unit.type : -1);
							own.gold += 5 * unit.level * (unit.hero == null ? ShopService.goldFactor(own.hero) : 1);
							own.xp += XP_PER_LEVEL * unit.level;
						}
					}
				}
				own.hero.gold += own.gold;
				own.hero.experience += own.xp;
				while (own.hero.experience >= own.hero.experienceNeeded()) {
					own.hero.experience -= own.hero.experienceNeeded();
					own.hero.level++;
					own.levels++;
				}
				own.hero.regen(); // up to now: the fight's time gives no health
				own.hero.hp = Math.max(1, own.hp);
			}
		}

		/**
		 * The result for one hero: his gold, hp, experience and level, a toast; the monsters
		 * fought leave his map (they are back when he enters it again).
		 */
		void writeResult(ServerHero hero, EventBlock events) throws IOException {
			Fighter own = heroUnit(hero);
			events.add(-96).writeInt(hero.gold);
			events.add(-94).writeInt(hero.hp);
			if (!own.alive()) SettingsService.died(hero, events);
			events.add(-98).writeInt(hero.experience);
			events.add(-106).writeInt(hero.experienceNeeded());
			events.add(-118).writeShort(hero.level);
			DataOutputStream toast = events.addIndirect(1006);
			SquadService.writeMode(hero, toast);
			toast.writeUTF(own.side == decided ? "Победа!\n+" + own.gold + " золота\n+" + own.xp + " опыта"
					+ (own.levels > 0 ? "\nНовый уровень: " + hero.level : "") : "Поражение");
			if (mapName != null) {
				Vector monsters = new Vector();
				for (int i = 0; i < units.size(); i++) {
					if (((Fighter) units.elementAt(i)).hero == null) {
						monsters.addElement(units.elementAt(i));
					}
				}
				DataOutputStream gone = events.addIndirect(1007);
				gone.writeInt(monsters.size());
				for (int i = 0; i < monsters.size(); i++) {
					gone.writeUTF(mapName);
					gone.writeInt(((Fighter) monsters.elementAt(i)).slot);
				}
			}
		}

		/** short count, then per step {byte 0, int step, Section} per command, or {byte 2, int step} when empty. */
		void writeSteps(DataOutputStream out, int from, int to) throws IOException {
			int count = 0;
			for (int step = from; step < to; step++) {
				count += Math.max(1, ((Vector) steps.elementAt(step)).size());
			}
			out.writeShort(count);
			for (int step = from; step < to; step++) {
				Vector sections = (Vector) steps.elementAt(step);
				if (sections.isEmpty()) {
					out.writeByte(2);
					out.writeInt(step);
				}
				for (int i = 0; i < sections.size(); i++) {
					out.writeByte(0);
					out.writeInt(step);
					out.write((byte[]) sections.elementAt(i));
				}
			}
		}

		byte[] state(int localOwner) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			writeState(new DataOutputStream(bytes), localOwner, null);
			return bytes.toByteArray();
		}

		/** The state app2.Battle.readState reads, as the model stands, seen by the owner given (and his hero's unit: his abilities). */
		void writeState(DataOutputStream out, int localOwner, Fighter own) throws IOException {
			out.writeInt(steps.size());
			out.writeLong(seed);
			out.writeBoolean(false);
			// EntryGroup: the local owner's roster, his hero's abilities (ObjectData) with their charges
			out.writeInt(0);
			out.writeInt(localOwner);
			out.writeInt(own != null ? own.team() : 0); // his team
			out.writeInt(1);
			out.writeInt(own != null ? own.id : 1); // his hero's unit: the one his taps order (the replay's: the first)
			for (int i = 0; i < 20; i++) {
				out.writeInt(0);
			}
			int total = 0;
			for (int i = 0; own != null && i < ABILITIES.length; i++) {
				total += own.charges[i];
			}
			out.writeInt(total);
			out.writeInt(own == null ? 0 : ABILITIES.length);
			for (int i = 0; own != null && i < ABILITIES.length; i++) {
				int[] a = (int[]) ABILITIES[i][2];
				out.writeUTF((String) ABILITIES[i][0]);
				out.writeUTF((String) ABILITIES[i][0]);
				out.writeUTF((String) ABILITIES[i][1]);
				out.writeInt(own.charges[i]);
				writeEffect(out, a);
				out.writeInt(1);
				out.writeInt(0);
				out.writeByte(i);
				out.writeInt(Math.max(0, own.readyAt[i] - steps.size()) * STEP_MS);
				out.writeInt(a[COOLDOWN]);
			}
			for (int i = 0; i < 5; i++) {
				out.writeInt(0);
			}
			out.writeShort(0);
			Vector placed = new Vector(), helpers = new Vector();
			for (int i = 0; i < units.size(); i++) {
				Fighter unit = (Fighter) units.elementAt(i);
				if (unit.placedAt < steps.size()) {
					placed.addElement(unit);
					if (unit.owner > DEFENDERS) {
						helpers.addElement(unit);
					}
				}
			}
			out.writeInt(placed.size()); // last unit id
			out.writeInt(2 + helpers.size());
			writeOwner(out, ATTACKERS, 0);
			writeOwner(out, DEFENDERS, 1);
			for (int i = 0; i < helpers.size(); i++) {
				Fighter helper = (Fighter) helpers.elementAt(i);
				writeOwner(out, helper.owner, helper.team());
			}
			out.writeInt(placed.size());
			for (int i = 0; i < placed.size(); i++) {
				writeUnit(out, (Fighter) placed.elementAt(i), false);
			}
			out.writeInt(steps.size() * STEP_MS);
			out.writeInt(0); // abilities in flight
			out.writeInt(0); // map events
			out.writeBoolean(true);
			out.writeInt(startX);
			out.writeInt(startY);
		}

		/** Progress: kind, slot (= team), then its tiers and counters at zero. */
		private static void writeOwner(DataOutputStream out, int kind, int team) throws IOException {
			out.writeInt(kind);
			out.writeInt(team);
			out.writeInt(1);
			out.writeInt(0);
			out.writeInt(0);
			for (int i = 0; i < 20; i++) {
				out.writeInt(0);
			}
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			out.writeShort(0);
		}

		/** A unit as app2.Unit reads it: standing, hp as the model has it, fixed damage. */
		private static void writeUnit(DataOutputStream out, Fighter unit, boolean fresh) throws IOException {
			out.writeInt(unit.id);
			out.writeBoolean(unit.hero != null); // a hero's unit is his side's leader
			out.writeInt(unit.team());
			out.writeLong(unit.hp);
			out.writeInt(fresh ? 0 : unit.phase);
			out.writeBoolean(false);
			out.writeBoolean(false);
			out.writeInt(0);
			out.writeInt(0);
			out.writeShort(10);
			out.writeShort(10);
			out.writeShort(4);
			out.writeShort(4);
			out.writeBoolean(false); // no ability under way
			out.writeShort(0);
			out.writeShort(0); // empty route
			out.writeShort(0);
			out.writeShort(0);
			out.writeBoolean(false);
			out.writeBoolean(false);
			out.writeBoolean(false);
			out.writeShort(8);
			out.writeShort(8);
			for (int i = 0; i < 3; i++) {
				out.writeShort(0);
			}
			out.writeShort(unit.targetId); // the unit to attack, -1 for the nearest
			out.writeShort(unit.pointX >= 0 ? -1 : -2); // walking to a point, or not
			out.writeShort(unit.pointX >= 0 ? unit.pointX : unit.x);
			out.writeShort(unit.pointX >= 0 ? unit.pointY : unit.y);
			out.writeLong(0L);
			out.writeLong(0L);
			out.writeLong(0L);
			for (int i = 0; i < 4; i++) {
				out.writeInt(0);
			}
			out.writeBoolean(false);
			for (int i = 0; i < 4; i++) {
				out.writeInt(0); // badges, stun time
			}
			out.writeBoolean(false);
			out.writeBoolean(false);
			for (int i = 0; i < 2 + 5 + 2 + 1 + 1 + 6; i++) {
				out.writeInt(0);
			}
			out.writeInt(-1);
			out.writeInt(0);
			out.writeInt(unit.x);
			out.writeInt(unit.y);
			out.writeInt(unit.hero != null ? 1 : 0); // render type: pose, or the monster table
			out.writeInt(1);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(0);
			out.writeInt(unit.type); // monster figure and, as the map's Enemy, figure set 0
			out.writeInt(unit.hero != null ? -1 : 0);
			out.writeInt(0);
			out.writeInt(unit.owner);
			out.writeInt(0);
			out.writeLong(unit.hp);
			out.writeLong(unit.maxHp);
			// Options: move speed, point-move cap, strike period, damage (fixed), attack, defense, reach
			out.writeInt(unit.speed);
			out.writeInt(0);
			out.writeInt(unit.speed);
			out.writeInt(0);
			out.writeInt(unit.period);
			out.writeInt(unit.damage);
			out.writeInt(1);
			out.writeInt(1);
			out.writeInt(unit.reach);
			for (int i = 0; i < 7; i++) {
				out.writeInt(0);
			}
			out.writeBoolean(false);
			out.writeBoolean(false);
			out.writeBoolean(true); // fixed damage
			out.writeBoolean(true); // may attack
			out.writeInt(4); // collision radius
			for (int i = 0; i < 7; i++) {
				out.writeInt(0);
			}
			out.writeUTF(unit.name);
			out.writeBoolean(false);
			out.writeBoolean(true); // health bar
			out.writeBoolean(!unit.alive());
			out.writeInt(0);
			out.writeBoolean(false);
			out.writeLong(0L);
			out.writeBoolean(false);
			out.writeByte(unit.team());
			if (unit.hero != null) {
				unit.hero.writePose(out);
			} else {
				out.writeByte(0);
				out.writeByte(0);
			}
			out.writeBoolean(false);
			out.writeInt(0);
			out.writeBoolean(false);
		}
	}
}
