/*
 * Stand-in for the game's server: the clans. Keeps each clan (name, leader, members and their
 * ranks, applications, treasury, about text, event log) and answers the clan screens' requests:
 * 4410000 home, 4460000 create / about text, 6400000 all clans, 6500000 a clan's page,
 * 4430000 apply, 4440000 members, 4470000 applications, 4480010 deposit, 4490010 rank,
 * 4490020 member action (53 accept, 116 leave, 127 summon to a friend, 128 kick, 129 hand over
 * the lead), 4490030 member info, 4490040 give from the treasury, 8210000/8220000 citadels.
 * A hero's clan goes to his client as event -83 (clan name, or none) in his next event block.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class ClanService {
	static final int HOME = 4410000;
	static final int CREATE = 4460000;
	static final int CLANS = 6400000;
	static final int PAGE = 6500000;
	static final int APPLY = 4430000;
	static final int MEMBERS = 4440000;
	static final int APPLICATIONS = 4470000;
	static final int DEPOSIT = 4480010;
	static final int RANK = 4490010;
	static final int ACTION = 4490020;
	static final int MEMBER_INFO = 4490030;
	static final int GIVE = 4490040;
	static final int CITADELS = 8210000;
	static final int CITADEL = 8220000;
	/** The member and application lists' answer to a hero without a clan. */
	static final int NO_CLAN = 4341002;

	/** Member actions: the client's confirmation dialog ids. */
	static final int ACCEPT = 53;
	static final int LEAVE = 116;
	static final int SUMMON = 127;
	static final int KICK = 128;
	static final int HAND_OVER = 129;

	/** Ranks in the order of the client's rank menu (57) and of the member info reply. */
	static final String[] RANKS = { "Генерал", "Курсант", "Вербовщик", "Геральд", "Казначей", "Дознаватель", "Следопыт" };
	static final int GENERAL = 0, CADET = 1, RECRUITER = 2, TRACKER = 6, INTERROGATOR = 5;

	/** A general may give at most this percent of the treasury a day; the leader any sum. */
	static final int DAILY_SHARE = 10;
	private static final int MAX_NAME = 16;
	private static final int EVENTS_KEPT = 20;
	private static final long DAY = 24L * 60 * 60 * 1000;

	static final class Clan {
		String name;
		int leaderId;
		String about = "";
		int treasury;
		/** Integer hero ids, the founder first. */
		final Vector members = new Vector();
		/** Integer hero id -> boolean[RANKS.length]. */
		final Hashtable ranks = new Hashtable();
		/** Integer hero ids that asked to join. */
		final Vector applicants = new Vector();
		/** What happened, latest last. */
		final Vector events = new Vector();
		/** Integer hero id -> the places he was summoned to, one a line. */
		final Hashtable transitions = new Hashtable();
		/** Integer hero id -> {day, gold given that day}. */
		final Hashtable given = new Hashtable();

		boolean has(ServerHero hero, int rank) {
			boolean[] own = (boolean[]) ranks.get(new Integer(hero.id));
			return own != null && own[rank];
		}

		boolean isOfficer(ServerHero hero) {
			return hero.id == leaderId || has(hero, GENERAL);
		}

		boolean mayAccept(ServerHero hero) {
			return hero.id == leaderId || has(hero, RECRUITER) || has(hero, INTERROGATOR);
		}

		void log(String text) {
			events.addElement(text);
			if (events.size() > EVENTS_KEPT) {
				events.removeElementAt(0);
			}
		}
	}

	final Vector clans = new Vector();
	/** Session -> "heroId:clan name" last sent to that connection as event -83. */
	final Hashtable shown = new Hashtable();
	/** Heroes whose gold a clan changed while they were away from the request. */
	private final Vector goldChanged = new Vector();

	Clan clanOf(ServerHero hero) {
		for (int i = 0; i < clans.size(); i++) {
			Clan clan = (Clan) clans.elementAt(i);
			if (clan.members.contains(new Integer(hero.id))) {
				return clan;
			}
		}
		return null;
	}

	Clan find(String name) {
		for (int i = 0; i < clans.size(); i++) {
			Clan clan = (Clan) clans.elementAt(i);
			if (clan.name.equalsIgnoreCase(name.trim())) {
				return clan;
			}
		}
		return null;
	}

	/** The hero's clan name, "" without one (the player card). */
	String nameOf(ServerHero hero) {
		Clan clan = clanOf(hero);
		return clan == null ? "" : clan.name;
	}

	/** Adds to the hero's event block his clan when it changed, and his gold when a clan changed it. */
	void deliver(Session session, EventBlock events) throws IOException {
		ServerHero hero = session.hero;
		if (hero == null) {
			return;
		}
		Clan clan = clanOf(hero);
		String state = hero.id + ":" + (clan == null ? "" : clan.name);
		if (!state.equals(shown.get(session))) {
			shown.put(session, state);
			DataOutputStream event = events.add(-83);
			event.writeBoolean(clan != null);
			if (clan != null) {
				event.writeUTF(clan.name);
			}
		}
		if (goldChanged.removeElement(hero)) {
			events.add(-96).writeInt(hero.gold);
		}
	}

	/** Answers the clan requests; false for any other opcode. Called under the server's lock. */
	static boolean handle(Session session, int opcode, DataInputStream request, DataOutputStream reply) throws IOException {
		switch (opcode) {
			case HOME:
			case CREATE:
			case CLANS:
			case PAGE:
			case APPLY:
			case MEMBERS:
			case APPLICATIONS:
			case DEPOSIT:
			case RANK:
			case ACTION:
			case MEMBER_INFO:
			case GIVE:
			case CITADELS:
			case CITADEL:
				break;
			default:
				return false;
		}
		ServerHero hero = session.hero;
		if (hero == null) {
			reply.writeInt(opcode + 2);
			reply.writeUTF("Нет входа в игру");
			return true;
		}
		ClanService service = session.server.clans;
		Clan clan = service.clanOf(hero);
		switch (opcode) {
			case HOME:
				reply.writeInt(HOME + 1);
				service.writeHome(session.server, hero, clan, reply);
				break;
			case CREATE:
				service.create(session, hero, clan, request.readUTF(), reply);
				break;
			case CLANS:
				reply.writeInt(CLANS + 1);
				reply.writeInt(service.clans.size());
				for (int i = 0; i < service.clans.size(); i++) {
					Clan other = (Clan) service.clans.elementAt(i);
					reply.writeBoolean(other == clan);
					reply.writeUTF(other.name);
					reply.writeUTF(summary(session.server, other));
				}
				break;
			case PAGE: {
				Clan other = service.find(request.readUTF());
				if (other == null) {
					reply.writeInt(PAGE + 2);
					break;
				}
				reply.writeInt(PAGE + 1);
				reply.writeUTF(summary(session.server, other) + (other.about.length() > 0 ? "\n" + other.about : ""));
				writeHeroes(session.server, other, other.members, reply);
				break;
			}
			case APPLY: {
				Clan other = service.find(request.readUTF());
				Integer id = new Integer(hero.id);
				if (clan != null || other == null || other.applicants.contains(id)) {
					reply.writeInt(APPLY + 2);
					break;
				}
				other.applicants.addElement(id);
				other.log(hero.name + " подал заявку");
				reply.writeInt(APPLY + 1);
				session.writeEvents(reply, new EventBlock());
				break;
			}
			case MEMBERS:
			case APPLICATIONS:
				if (clan == null) {
					reply.writeInt(NO_CLAN);
					break;
				}
				reply.writeInt(opcode + 1);
				writeHeroes(session.server, clan, opcode == MEMBERS ? clan.members : clan.applicants, reply);
				break;
			case DEPOSIT: {
				int amount = request.readInt();
				if (clan == null || amount <= 0) {
					reply.writeInt(DEPOSIT + 3);
				} else if (amount > hero.gold) {
					reply.writeInt(DEPOSIT + 2);
				} else {
					hero.gold -= amount;
					clan.treasury += amount;
					clan.log(hero.name + " пополнил казну на " + amount);
					reply.writeInt(DEPOSIT + 1);
					EventBlock events = new EventBlock();
					events.add(-96).writeInt(hero.gold);
					session.writeEvents(reply, events);
				}
				break;
			}
			case RANK: {
				ServerHero member = session.server.findHero(request.readInt());
				int rank = request.readInt();
				if (clan == null || member == null || service.clanOf(member) != clan || member.id == clan.leaderId
						|| rank < 0 || rank >= RANKS.length || !(hero.id == clan.leaderId || rank != GENERAL && clan.has(hero, GENERAL))) {
					reply.writeInt(RANK + 2);
					break;
				}
				boolean[] own = (boolean[]) clan.ranks.get(new Integer(member.id));
				own[rank] = !own[rank];
				clan.log(hero.name + (own[rank] ? " дал звание «" : " снял звание «") + RANKS[rank] + "» " + member.name);
				reply.writeInt(RANK + 1);
				break;
			}
			case ACTION:
				service.act(session, hero, clan, session.server.findHero(request.readInt()), request.readInt(), reply);
				break;
			case MEMBER_INFO: {
				ServerHero member = session.server.findHero(request.readInt());
				if (clan == null || member == null || service.clanOf(member) != clan) {
					reply.writeInt(MEMBER_INFO + 2);
					break;
				}
				reply.writeInt(MEMBER_INFO + 1);
				reply.writeBoolean(member.id == clan.leaderId);
				boolean[] own = (boolean[]) clan.ranks.get(new Integer(member.id));
				for (int i = 0; i < RANKS.length; i++) {
					reply.writeBoolean(own[i]);
				}
				String moves = (String) clan.transitions.get(new Integer(member.id));
				reply.writeUTF(moves == null ? "" : moves);
				reply.writeUTF(""); // duels: the stand-in keeps no log of them per clan
				reply.writeUTF(""); // battles: likewise
				break;
			}
			case GIVE:
				service.give(hero, clan, session.server.findHero(request.readInt()), request.readInt(), reply);
				break;
			case CITADELS:
				writeCitadels(session.server, reply);
				break;
			case CITADEL:
				service.writeCitadel(session.server, request.readInt(), reply);
				break;
		}
		return true;
	}

	/** 4410001: in a clan, the viewer's rights, treasury and events, the clan's texts and numbers. */
	private void writeHome(GameServer server, ServerHero hero, Clan clan, DataOutputStream reply) throws IOException {
		reply.writeBoolean(clan != null);
		if (clan == null) {
			return;
		}
		boolean leader = hero.id == clan.leaderId;
		boolean restricted = !leader && clan.has(hero, CADET);
		reply.writeBoolean(leader);
		reply.writeBoolean(clan.has(hero, GENERAL));
		reply.writeBoolean(clan.isOfficer(hero));
		reply.writeBoolean(leader || clan.has(hero, RECRUITER));
		reply.writeBoolean(clan.isOfficer(hero));
		reply.writeBoolean(restricted);
		reply.writeBoolean(leader || clan.has(hero, TRACKER));
		reply.writeBoolean(leader || clan.has(hero, INTERROGATOR));
		if (!restricted) {
			reply.writeUTF("В казне клана " + clan.treasury + "\u027c\u027d");
			StringBuffer events = new StringBuffer();
			for (int i = 0; i < clan.events.size(); i++) {
				events.append(i > 0 ? "\n" : "").append(clan.events.elementAt(i));
			}
			reply.writeUTF(events.toString());
		}
		reply.writeUTF(clan.name);
		reply.writeUTF(summary(server, clan) + (clan.about.length() > 0 ? "\n" + clan.about : ""));
		reply.writeInt(clan.treasury);
		reply.writeInt(0); // per-mille fee of a gift from the treasury: none
		int rating = 0;
		for (int i = 0; i < clan.members.size(); i++) {
			ServerHero member = server.findHero(((Integer) clan.members.elementAt(i)).intValue());
			rating += member == null ? 0 : member.level;
		}
		reply.writeInt(rating);
		reply.writeInt(clan.members.size());
		reply.writeUTF(clan.about);
	}

	/** A new clan (text = its name) from a hero without one; from an officer, the about text. */
	private void create(Session session, ServerHero hero, Clan clan, String text, DataOutputStream reply) throws IOException {
		GameServer server = session.server;
		EventBlock events = new EventBlock();
		if (clan != null) {
			if (!clan.isOfficer(hero)) {
				reply.writeInt(CREATE + 2);
				return;
			}
			clan.about = text.length() > server.clanTextMaxLength ? text.substring(0, server.clanTextMaxLength) : text;
			clan.log(hero.name + " изменил описание клана");
		} else {
			String name = text.trim();
			if (hero.level < server.clanMinLevel || hero.crystals < server.clanPrice || name.length() == 0
					|| name.length() > MAX_NAME || find(name) != null) {
				reply.writeInt(CREATE + 2);
				return;
			}
			if (server.clanPrice > 0) {
				hero.crystals -= server.clanPrice;
				events.add(-97).writeInt(hero.crystals);
			}
			clan = new Clan();
			clan.name = name;
			clan.leaderId = hero.id;
			join(clan, hero);
			clan.log(hero.name + " основал клан");
			clans.addElement(clan);
		}
		reply.writeInt(CREATE + 1);
		session.writeEvents(reply, events);
	}

	private void join(Clan clan, ServerHero hero) {
		Integer id = new Integer(hero.id);
		for (int i = 0; i < clans.size(); i++) {
			((Clan) clans.elementAt(i)).applicants.removeElement(id);
		}
		clan.applicants.removeElement(id);
		clan.members.addElement(id);
		clan.ranks.put(id, new boolean[RANKS.length]);
	}

	private static void leave(Clan clan, ServerHero hero) {
		Integer id = new Integer(hero.id);
		clan.members.removeElement(id);
		clan.ranks.remove(id);
		clan.given.remove(id);
	}

	/** 4490020: the member action confirmed in dialog id, on member (the hero himself when leaving). */
	private void act(Session session, ServerHero hero, Clan clan, ServerHero member, int id, DataOutputStream reply) throws IOException {
		EventBlock events = new EventBlock();
		boolean done = false;
		if (clan != null) {
			boolean ofClan = member != null && clanOf(member) == clan;
			switch (id) {
				case ACCEPT:
					if (member != null && clan.mayAccept(hero) && clan.applicants.contains(new Integer(member.id)) && clanOf(member) == null) {
						join(clan, member);
						clan.log(hero.name + " принял " + member.name);
						done = true;
					}
					break;
				case LEAVE:
					if (hero.id != clan.leaderId) {
						leave(clan, hero);
						clan.log(hero.name + " покинул клан");
						done = true;
					}
					break;
				case SUMMON:
					if (ofClan && member != hero && member.session != null) {
						WorldMap target = session.server.getMap(member.mapId);
						hero.moveTo(target.id, member.x, member.y);
						Integer key = new Integer(hero.id);
						String moves = (String) clan.transitions.get(key);
						clan.transitions.put(key, (moves == null ? "" : moves + "\n") + "к " + member.name + ", «" + target.name + "»");
						Session.writeArrival(events, hero, target);
						done = true;
					}
					break;
				case KICK:
					if (ofClan && clan.isOfficer(hero) && member != hero && member.id != clan.leaderId) {
						leave(clan, member);
						clan.log(hero.name + " выгнал " + member.name);
						done = true;
					}
					break;
				case HAND_OVER:
					if (ofClan && hero.id == clan.leaderId && member != hero) {
						clan.leaderId = member.id;
						clan.log(hero.name + " отдал власть " + member.name);
						done = true;
					}
					break;
			}
		}
		if (!done) {
			reply.writeInt(ACTION + 2);
			return;
		}
		reply.writeInt(ACTION + 1);
		session.writeEvents(reply, events);
	}

	/** 4490040: gold from the treasury to a member; a general at most DAILY_SHARE percent a day. */
	private void give(ServerHero hero, Clan clan, ServerHero member, int amount, DataOutputStream reply) throws IOException {
		if (clan == null || member == null || clanOf(member) != clan || !clan.isOfficer(hero) || amount <= 0 || amount > clan.treasury) {
			reply.writeInt(GIVE + 2);
			return;
		}
		Integer key = new Integer(hero.id);
		long day = System.currentTimeMillis() / DAY;
		long[] today = (long[]) clan.given.get(key);
		if (today == null || today[0] != day) {
			today = new long[] { day, 0 };
		}
		if (hero.id != clan.leaderId && (today[1] + amount) * 100 > (long) (clan.treasury + today[1]) * DAILY_SHARE) {
			reply.writeInt(GIVE + 2);
			return;
		}
		today[1] += amount;
		clan.given.put(key, today);
		clan.treasury -= amount;
		member.gold += amount;
		if (!goldChanged.contains(member)) {
			goldChanged.addElement(member);
		}
		clan.log(hero.name + " дал из казны " + amount + " " + member.name);
		reply.writeInt(GIVE + 1);
		reply.writeInt(amount);
		reply.writeInt(clan.treasury);
	}

	/** A clan in one line: its leader and how many it counts. */
	private static String summary(GameServer server, Clan clan) {
		ServerHero leader = server.findHero(clan.leaderId);
		return "Клан «" + clan.name + "». Лидер: " + (leader == null ? "?" : leader.name) + ". Соклановцев: " + clan.members.size();
	}

	/** n, then an ItemInfo a hero: name, his ranks and whether he plays, level, look, id. */
	private static void writeHeroes(GameServer server, Clan clan, Vector ids, DataOutputStream reply) throws IOException {
		Vector heroes = new Vector();
		for (int i = 0; i < ids.size(); i++) {
			ServerHero hero = server.findHero(((Integer) ids.elementAt(i)).intValue());
			if (hero != null) {
				heroes.addElement(hero);
			}
		}
		reply.writeInt(heroes.size());
		for (int i = 0; i < heroes.size(); i++) {
			ServerHero hero = (ServerHero) heroes.elementAt(i);
			StringBuffer title = new StringBuffer(hero.id == clan.leaderId ? "Лидер" : "");
			boolean[] own = (boolean[]) clan.ranks.get(new Integer(hero.id));
			for (int r = 0; own != null && r < RANKS.length; r++) {
				if (own[r]) {
					title.append(title.length() > 0 ? ", " : "").append(RANKS[r]);
				}
			}
			title.append(title.length() > 0 ? ", " : "").append(hero.session != null ? "в игре" : "не в игре");
			reply.writeUTF(hero.name);
			reply.writeUTF(title.toString());
			reply.writeInt(hero.level);
			hero.writePose(reply);
			reply.writeInt(hero.id);
		}
	}

	/** The maps' citadels in id order; each map's heroes online. */
	private static Vector maps(GameServer server) {
		Vector maps = new Vector();
		for (Enumeration e = server.maps.elements(); e.hasMoreElements();) {
			WorldMap map = (WorldMap) e.nextElement();
			int at = 0;
			while (at < maps.size() && ((WorldMap) maps.elementAt(at)).id < map.id) {
				at++;
			}
			maps.insertElementAt(map, at);
		}
		return maps;
	}

	private static void writeCitadels(GameServer server, DataOutputStream reply) throws IOException {
		Vector maps = maps(server);
		reply.writeInt(CITADELS + 1);
		reply.writeInt(maps.size());
		for (int i = 0; i < maps.size(); i++) {
			WorldMap map = (WorldMap) maps.elementAt(i);
			reply.writeInt(map.id);
			reply.writeUTF(map.name);
			reply.writeBoolean(true);
			reply.writeUTF("Цитадель «" + map.name + "». Героев здесь: " + server.heroesOnMap(map.id, null).size());
		}
	}

	/** 8220001: the citadel's map and, for each clan with heroes there now, how many. */
	private void writeCitadel(GameServer server, int mapId, DataOutputStream reply) throws IOException {
		WorldMap map = server.getMap(mapId);
		if (map == null) {
			reply.writeInt(CITADEL + 2);
			return;
		}
		Vector here = server.heroesOnMap(map.id, null);
		Vector names = new Vector();
		Vector counts = new Vector();
		for (int i = 0; i < here.size(); i++) {
			Clan clan = clanOf((ServerHero) here.elementAt(i));
			if (clan != null) {
				int at = names.indexOf(clan.name);
				if (at < 0) {
					names.addElement(clan.name);
					counts.addElement(new int[1]);
					at = names.size() - 1;
				}
				((int[]) counts.elementAt(at))[0]++;
			}
		}
		reply.writeInt(CITADEL + 1);
		reply.writeUTF(map.name);
		reply.writeUTF(names.size() > 0 ? "Кланы, чьи герои сейчас в цитадели «" + map.name + "»" : "В цитадели «" + map.name + "» сейчас нет героев из кланов");
		reply.writeInt(names.size());
		for (int i = 0; i < names.size(); i++) {
			reply.writeUTF((String) names.elementAt(i));
			reply.writeUTF("Героев клана здесь: " + ((int[]) counts.elementAt(i))[0]);
		}
	}
}
