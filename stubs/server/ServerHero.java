/*
 * Stand-in for the game's server: an account and its hero (name, race, level, money, crystals,
 * stats, inventory, place on the map, the path walked lately), and the records the client reads
 * about a hero: FullStateEvent (-126) for the hero himself, a SpriteTable record for the others.
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

final class ServerHero {
	/** Path points kept for the other heroes' views. */
	private static final int PATH_KEPT = 200;

	final int id;
	final String name;
	String password;
	int race;
	int variant;
	String description = "";
	int level = 1;
	int experience = 0;
	int gold = 100;
	int crystals = 0;
	int hp = 100;
	int maxHp = 100;
	/** Health regained a minute outside fights, in percent of full health: the client's Hero.regenRate. */
	static final int REGEN_RATE = 30;
	/** When his hp was last brought up to date (DealService.now()), and the thousandths of a point over. */
	private long regenAt = DealService.now();
	private int regenLeft;
	int mana = 20;
	int maxMana = 20;
	int attack = 10;
	int defense = 5;
	int minDamage = 2;
	int maxDamage = 6;
	int capacity = 20;
	/** The levels of his skills (QuestService.SKILL_TABLE) and the skill points he has to spend. */
	final int[] skills = new int[QuestService.SKILL_TABLE.length];
	int skillPoints = 3;
	/** Bought in the bonus shop (ShopService): premium index (-1 none) and its end, safety's end (server ms), bag places. */
	int premium = -1;
	long premiumEnd, safeEnd;
	int places;

	/** Under the safety bought in the shop: other heroes' attacks are refused. */
	boolean safe() {
		return safeEnd > System.currentTimeMillis();
	}
	/** A demo account, and a hero whose shop widget is locked (sent at log-in). */
	boolean demo = false;
	boolean widgetLocked = false;
	/** His settings (SettingsService): refusals of trades, duels and squads, auto-repair, minimap; chat stream, panel and compass modes. */
	boolean declineTrades, declineDuels, declineInvites, autoRepair;
	boolean showMinimap = true;
	int chatFilter = 0, hudMode = 2, compassMode = 3; // panels «Всегда» (GameScreen2: 2)
	final Vector items = new Vector();

	int mapId;
	int x;
	int y;
	int direction = 1;
	/** The session the hero is online in, or null. */
	Session session;

	/** Recent path points {x, y, dir}; path.elementAt(0) has the index pathStart. */
	private final Vector path = new Vector();
	private int pathStart = 0;

	ServerHero(int id, String name, String password, int race, int variant) {
		this.id = id;
		this.name = name;
		this.password = password;
		this.race = race;
		this.variant = variant;
	}

	/**
	 * Brings his hp up by what he regained since the last call, as the client's Hero.tick does: each
	 * 100 ms adds full health * REGEN_RATE / 60 thousandths of a point; at most full health. A fight
	 * calls it as it takes his hp and before it sets the hp left, so its time gives nothing.
	 */
	int regen() {
		long steps = Math.max(0, (DealService.now() - regenAt) / 100); // none while a test sets the clock back
		int full = ItemService.stat(this, 1);
		regenAt += steps * 100;
		long left = regenLeft + steps * (full * REGEN_RATE / 60);
		hp = (int) Math.min(full, hp + left / 1000);
		regenLeft = (int) (left % 1000);
		return hp;
	}

	/** The experience the next level takes. */
	int experienceNeeded() {
		return level * 100;
	}

	/** Puts the hero on a map and drops the path walked before. */
	void moveTo(int mapId, int x, int y) {
		this.mapId = mapId;
		this.x = x;
		this.y = y;
		pathStart += path.size();
		path.removeAllElements();
	}

	void addPoint(int px, int py, int dir) {
		x = px;
		y = py;
		direction = Math.abs(dir);
		path.addElement(new int[] { px, py, dir });
		if (path.size() > PATH_KEPT) {
			path.removeElementAt(0);
			pathStart++;
		}
	}

	int pathEnd() {
		return pathStart + path.size();
	}

	/** Writes the points from index from on (at most 127, the latest), as short x, short y, byte dir. */
	int writePath(DataOutputStream out, int from) throws IOException {
		int end = pathEnd();
		from = Math.max(Math.max(from, pathStart), end - 127);
		out.writeByte(end - from);
		for (int i = from; i < end; i++) {
			int[] p = (int[]) path.elementAt(i - pathStart);
			out.writeShort(p[0]);
			out.writeShort(p[1]);
			out.writeByte(p[2]);
		}
		return end;
	}

	/**
	 * The hero's look as Pose reads it (byte kind, byte n, n parts): no held item, one part,
	 * the figure of his race and variant.
	 */
	void writePose(DataOutputStream out) throws IOException {
		out.writeByte(-1);
		out.writeByte(1);
		out.writeShort(GameData.figure(race, variant));
	}

	/** His squad's id as SquadService knows it, or -1. */
	int squad() {
		SquadService.Squad squad = (SquadService.Squad) SquadService.squads.get(this);
		return squad == null ? -1 : squad.id;
	}

	/** His look, squad and damage, as FullStateEvent and StrategyConfigEvent (-112) read them. */
	void writeLook(DataOutputStream out) throws IOException {
		writePose(out);
		out.writeShort(Math.max(squad(), 0)); // rank: his squad (the others' visual), 0 none
		out.writeShort(0); // kills
		out.writeShort(minDamage);
		out.writeInt(maxDamage);
	}

	/** FullStateEvent, in the order the client's reader takes it. */
	void writeFullState(DataOutputStream out, WorldMap map) throws IOException {
		out.writeInt(id);
		out.writeUTF(name);
		out.writeByte(race);
		out.writeShort(level);
		out.writeInt(gold);
		out.writeInt(experience);
		out.writeShort(skillPoints);
		out.writeInt(x);
		out.writeInt(y);
		out.writeShort(mapId);
		out.writeUTF(map.name);
		out.writeUTF(description);
		out.writeInt(crystals);
		writeLook(out);
		out.writeByte(0); // scrolls
		out.writeInt(experienceNeeded());
		QuestService.writeSkills(this, out); // slot levels
		ItemService.writeCompanions(this, out); // targets
		out.writeInt(attack);
		out.writeInt(defense);
		out.writeInt(0); // bonus
		out.writeByte(variant);
		long now = System.currentTimeMillis();
		out.writeByte(premiumEnd > now ? premium : -1); // effectKind
		out.writeLong(Math.max(0, premiumEnd - now)); // effectTimer
		out.writeBoolean(safeEnd > now); // shielded
		out.writeLong(Math.max(0, safeEnd - now)); // shieldTime
		out.writeInt(places); // stock
		out.writeShort(items.size());
		for (int i = 0; i < items.size(); i++) {
			((ServerItem) items.elementAt(i)).write(out);
		}
		out.writeInt(0); // reserve
		out.writeInt(ItemService.stat(this, 1)); // maxEnergy: health with the worn items
		out.writeInt(mana);
		out.writeInt(maxMana);
		out.writeInt(ItemService.stat(this, 0)); // luck: damage
		out.writeInt(0); // morale
		out.writeInt(0); // fatigue
		out.writeInt(0); // ammo
		out.writeInt(0); // arrows
		out.writeInt(ItemService.stat(this, 3)); // armor
		out.writeInt(ItemService.stat(this, 2)); // agility
		out.writeInt(WorldMap.CELL); // the hero's reach (GameScreen2.isInReach, DirectionTracker: a foe this near is touched)
		out.writeInt(capacity);
		out.writeInt(0); // keys
		out.writeInt(0); // potions
		out.writeBoolean(false); // painted
		out.writeInt(regen()); // energy
		out.writeInt(REGEN_RATE); // regenRate
		out.writeBoolean(false); // locked
		out.writeByte(skills.length); // slot bonuses: none
		for (int i = 0; i < skills.length; i++) {
			out.writeShort(0);
		}
		out.writeBoolean(declineTrades);
		out.writeBoolean(declineDuels); // declineBattles
		out.writeBoolean(declineInvites); // declineSquadInvites
		out.writeBoolean(autoRepair);
		out.writeByte(chatFilter);
		out.writeByte(hudMode);
		out.writeBoolean(showMinimap);
		out.writeByte(compassMode);
		QuestService.writeState(this, out);
	}

	/** The record game.sprite.Sprite.read takes: how the other heroes see this one. */
	void writeSprite(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeUTF(description);
		out.writeShort(x);
		out.writeShort(y);
		out.writeByte(direction);
		out.writeShort(0); // stance
		out.writeShort(0); // anim
		out.writeShort(-1); // no mount (monster index for ObjectTable.draw)
		out.writeShort(-1); // no rider figure
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeInt(0); // weight
		writePose(out);
		out.writeInt(squad()); // visual: squad (compared with Hero.rank), -1 none
	}
}
