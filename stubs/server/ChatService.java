/*
 * Stand-in for the game's server: the chat. Keeps what the heroes say (near, clan, private, squad),
 * hands each message to the heroes of its channel in their next event block (indirect event
 * 1100, with 1101 for the counts in the chat titles), keeps the private talks two heroes had,
 * and each hero's friends and ignored ones.
 * Requests: 1421000 say, 4500010/4500020 open a private talk by name/by id, 4520000 private
 * talks, 4540000 recent writers, 4560000 ignored, 4570000 friends, 4550000 add by name,
 * 4551000 change by id, 1459000 report to the admins.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

final class ChatService {
	static final int SAY = 1421000;
	static final int ROOM_BY_NAME = 4500010;
	static final int ROOM_BY_ID = 4500020;
	static final int ROOMS = 4520000;
	static final int WRITERS = 4540000;
	static final int ADD_BY_NAME = 4550000;
	static final int CHANGE_BY_ID = 4551000;
	static final int IGNORED = 4560000;
	static final int FRIENDS = 4570000;
	static final int REPORT = 1459000;
	/** The indirect event the client reads chat messages from. */
	static final int MESSAGES_EVENT = 1100;
	/** The indirect event of the chat titles' counts: int setting (0 near, 1 clan), int value. */
	static final int COUNT_EVENT = 1101;

	static final int NEAR = 0;
	static final int CLAN = 1;
	static final int PRIVATE = 2;
	static final int SQUAD = 3;

	/** Messages kept per private talk, waiting per hero, and the longest text taken. */
	private static final int ROOM_KEPT = 50;
	private static final int PENDING_KEPT = 100;
	private static final int MAX_TEXT = 120;

	/** One message as the client's ChatMessage reads it. */
	private static final class Message {
		long sentAt;
		int authorId;
		String author;
		String text;
		int channel;
		int slotA;
		int slotB;

		void write(DataOutputStream out) throws IOException {
			out.writeLong(sentAt);
			out.writeInt(authorId);
			out.writeUTF(author);
			out.writeByte(-1); // no rank tag
			out.writeByte(-1); // no group tag
			out.writeInt(-1);
			out.writeUTF(text);
			out.writeInt(channel);
			out.writeInt(slotA);
			out.writeInt(slotB);
		}
	}

	/** Integer hero id -> Vector of Message not yet sent to him. */
	private final Hashtable pending = new Hashtable();
	/** "lowId:highId" -> Vector of Message of that private talk, oldest first. */
	private final Hashtable rooms = new Hashtable();
	/** Integer hero id -> Vector of Integer partner ids, latest talk first. */
	private final Hashtable partners = new Hashtable();
	/** Integer hero id -> Vector of Integer partner ids whose messages he hasn't read. */
	private final Hashtable unread = new Hashtable();
	private final Hashtable friends = new Hashtable();
	private final Hashtable ignored = new Hashtable();
	/** Session -> int[] {heroes near, clan members in the game} last sent to that connection. */
	private final Hashtable counts = new Hashtable();
	/** Reports sent to the admins: {hero name, text}. */
	final Vector reports = new Vector();

	/** Answers the chat's requests; false for any other opcode. Called under the server's lock. */
	static boolean handle(Session session, int opcode, DataInputStream request, DataOutputStream reply) throws IOException {
		ChatService chat = session.server.chat;
		ServerHero hero = session.hero;
		switch (opcode) {
			case SAY:
			case ROOM_BY_NAME:
			case ROOM_BY_ID:
			case ROOMS:
			case WRITERS:
			case ADD_BY_NAME:
			case CHANGE_BY_ID:
			case IGNORED:
			case FRIENDS:
			case REPORT:
				break;
			default:
				return false;
		}
		if (hero == null) {
			reply.writeInt(opcode + 2);
			reply.writeUTF("Нет входа в игру");
			return true;
		}
		switch (opcode) {
			case SAY:
				reply.writeInt(chat.say(session.server, hero, request.readInt(), request.readInt(), request.readUTF()) ? SAY + 1 : SAY + 2);
				break;
			case ROOM_BY_NAME: {
				ServerHero other = session.server.findHero(request.readUTF());
				if (other == null || other == hero) {
					reply.writeInt(ROOM_BY_NAME + 2);
					break;
				}
				reply.writeInt(ROOM_BY_NAME + 1);
				reply.writeInt(other.id);
				chat.writeRoom(hero, other, reply);
				break;
			}
			case ROOM_BY_ID: {
				ServerHero other = session.server.findHero(request.readInt());
				if (other == null || other == hero) {
					reply.writeInt(ROOM_BY_ID + 2);
					break;
				}
				reply.writeInt(ROOM_BY_ID + 1);
				reply.writeUTF(other.name);
				chat.writeRoom(hero, other, reply);
				break;
			}
			case ROOMS: {
				request.readInt();
				Vector ids = list(chat.partners, hero.id);
				Vector unreadIds = list(chat.unread, hero.id);
				reply.writeInt(ROOMS + 1);
				reply.writeInt(ids.size());
				for (int i = 0; i < ids.size(); i++) {
					writeInfo(reply, session.server.findHero(((Integer) ids.elementAt(i)).intValue()));
					reply.writeBoolean(unreadIds.contains(ids.elementAt(i)));
				}
				break;
			}
			case WRITERS: {
				// The client sends them oldest first; the list shows the latest first.
				Vector writers = new Vector();
				for (int n = request.readInt(); n > 0; n--) {
					ServerHero writer = session.server.findHero(request.readInt());
					if (writer != null && writer != hero) {
						writers.insertElementAt(writer, 0);
					}
				}
				reply.writeInt(WRITERS + 1);
				reply.writeInt(writers.size());
				for (int i = 0; i < writers.size(); i++) {
					writeInfo(reply, (ServerHero) writers.elementAt(i));
				}
				break;
			}
			case IGNORED:
			case FRIENDS: {
				Vector ids = list(opcode == FRIENDS ? chat.friends : chat.ignored, hero.id);
				reply.writeInt(opcode + 1);
				reply.writeInt(ids.size());
				for (int i = 0; i < ids.size(); i++) {
					writeInfo(reply, session.server.findHero(((Integer) ids.elementAt(i)).intValue()));
				}
				break;
			}
			case ADD_BY_NAME: {
				int mode = request.readInt();
				ServerHero other = session.server.findHero(request.readUTF());
				boolean done = other != null && other != hero && (mode == 1 || mode == 2);
				if (done) {
					chat.setRelation(hero, other.id, mode);
				}
				reply.writeInt(done ? ADD_BY_NAME + 1 : ADD_BY_NAME + 2);
				break;
			}
			case CHANGE_BY_ID: {
				int mode = request.readInt();
				ServerHero other = session.server.findHero(request.readInt());
				boolean done = other != null && other != hero && mode >= 0 && mode <= 2;
				if (done) {
					chat.setRelation(hero, other.id, mode);
				}
				reply.writeInt(done ? CHANGE_BY_ID + 1 : CHANGE_BY_ID + 2);
				break;
			}
			case REPORT: {
				String text = request.readUTF();
				int kind = request.readInt();
				chat.reports.addElement(new String[] { hero.name, text });
				System.out.println("report " + kind + " from " + hero.name + ": " + text);
				reply.writeInt(REPORT + 1);
				break;
			}
		}
		return true;
	}

	/**
	 * Takes a message of hero on a channel (roomId: the other hero of a private talk) and queues
	 * it for every hero of that channel (near: on his map; clan, squad: their members; private:
	 * the two), the speaker too; one who ignores the speaker gets nothing. False when the message
	 * was refused (empty, unknown channel or partner).
	 */
	boolean say(GameServer server, ServerHero hero, int channel, int roomId, String text) {
		text = text.trim();
		if (text.length() == 0 || channel < NEAR || channel > SQUAD) {
			return false;
		}
		if (text.length() > MAX_TEXT) {
			text = text.substring(0, MAX_TEXT);
		}
		Message message = new Message();
		message.sentAt = System.currentTimeMillis();
		message.authorId = hero.id;
		message.author = hero.name;
		message.text = text;
		message.channel = channel;
		message.slotA = -1;
		message.slotB = -1;
		Vector to = new Vector();
		if (channel == NEAR) {
			to = server.heroesOnMap(hero.mapId, null);
		} else if (channel == CLAN) {
			ClanService.Clan clan = server.clans.clanOf(hero);
			for (int i = 0; clan != null && i < clan.members.size(); i++) {
				to.addElement(server.findHero(((Integer) clan.members.elementAt(i)).intValue()));
			}
		} else if (channel == SQUAD) {
			Vector squad = (Vector) SquadService.squads.get(hero);
			if (squad != null) {
				to.addAll(squad);
			}
		} else if (channel == PRIVATE) {
			ServerHero other = server.findHero(roomId);
			if (other == null || other == hero) {
				return false;
			}
			message.slotA = hero.id;
			message.slotB = other.id;
			Vector room = room(hero.id, other.id);
			room.addElement(message);
			if (room.size() > ROOM_KEPT) {
				room.removeElementAt(0);
			}
			touchPartner(hero.id, other.id);
			if (!list(ignored, other.id).contains(new Integer(hero.id))) {
				touchPartner(other.id, hero.id);
				add(unread, other.id, hero.id);
			}
			to.addElement(hero);
			to.addElement(other);
		}
		for (int i = 0; i < to.size(); i++) {
			ServerHero listener = (ServerHero) to.elementAt(i);
			if (listener.session != null && !list(ignored, listener.id).contains(new Integer(hero.id))) {
				Vector queue = list(pending, listener.id);
				queue.addElement(message);
				if (queue.size() > PENDING_KEPT) {
					queue.removeElementAt(0);
				}
			}
		}
		return true;
	}

	/**
	 * Adds the messages waiting for the session's hero to the event block: one event 1100 each,
	 * near ones kept for the speech bubbles over the speakers; and, when they changed since this
	 * connection last heard, how many other heroes are near him and in his clan in the game
	 * (event 1101, settings 0 and 1: the chat titles' counts).
	 */
	void deliver(Session session, EventBlock events) throws IOException {
		ServerHero hero = session.hero;
		if (hero == null || hero.session != session) {
			return; // not his connection any more: his messages wait for the one he is on
		}
		int clanOnline = 0;
		ClanService.Clan clan = session.server.clans.clanOf(hero);
		for (int i = 0; clan != null && i < clan.members.size(); i++) {
			ServerHero member = session.server.findHero(((Integer) clan.members.elementAt(i)).intValue());
			if (member != hero && member != null && member.session != null) {
				clanOnline++;
			}
		}
		int[] now = { session.server.heroesOnMap(hero.mapId, hero).size(), clanOnline };
		int[] told = (int[]) counts.get(session);
		for (int i = 0; i < now.length; i++) {
			if (told == null || told[i] != now[i]) {
				DataOutputStream out = events.addIndirect(COUNT_EVENT);
				out.writeInt(i);
				out.writeInt(now[i]);
			}
		}
		counts.put(session, now);
		Vector queue = list(pending, hero.id);
		for (int i = 0; i < queue.size(); i++) {
			Message message = (Message) queue.elementAt(i);
			DataOutputStream out = events.addIndirect(MESSAGES_EVENT);
			out.writeBoolean(message.channel == NEAR);
			out.writeInt(1);
			message.write(out);
		}
		queue.removeAllElements();
	}

	/** The client has shown hero what partner wrote him. */
	void markRead(ServerHero hero, int partner) {
		list(unread, hero.id).removeElement(new Integer(partner));
	}

	/** The talk of hero with other: its messages and whether other is in the game; read now. */
	private void writeRoom(ServerHero hero, ServerHero other, DataOutputStream reply) throws IOException {
		Vector room = room(hero.id, other.id);
		reply.writeInt(room.size());
		for (int i = 0; i < room.size(); i++) {
			((Message) room.elementAt(i)).write(reply);
		}
		reply.writeBoolean(other.session != null);
		markRead(hero, other.id);
	}

	/** mode 1: a friend, 2: ignored, 0: neither. */
	private void setRelation(ServerHero hero, int otherId, int mode) {
		Integer other = new Integer(otherId);
		list(friends, hero.id).removeElement(other);
		list(ignored, hero.id).removeElement(other);
		if (mode == 1) {
			list(friends, hero.id).addElement(other);
		} else if (mode == 2) {
			list(ignored, hero.id).addElement(other);
		}
	}

	/** ItemInfo: name, title, level, look, hero id. */
	static void writeInfo(DataOutputStream out, ServerHero hero) throws IOException {
		out.writeUTF(hero.name);
		out.writeUTF(GameData.RACES[hero.race][0][hero.variant] + (hero.session != null ? ", в игре" : ", не в игре"));
		out.writeInt(hero.level);
		hero.writePose(out);
		out.writeInt(hero.id);
	}

	private Vector room(int a, int b) {
		String key = Math.min(a, b) + ":" + Math.max(a, b);
		Vector room = (Vector) rooms.get(key);
		if (room == null) {
			room = new Vector();
			rooms.put(key, room);
		}
		return room;
	}

	private void touchPartner(int heroId, int partner) {
		Vector ids = list(partners, heroId);
		ids.removeElement(new Integer(partner));
		ids.insertElementAt(new Integer(partner), 0);
	}

	private static void add(Hashtable table, int heroId, int id) {
		Vector ids = list(table, heroId);
		if (!ids.contains(new Integer(id))) {
			ids.addElement(new Integer(id));
		}
	}

	/** The Vector kept under a hero id, made when first asked. */
	private static Vector list(Hashtable table, int heroId) {
		Integer key = new Integer(heroId);
		Vector list = (Vector) table.get(key);
		if (list == null) {
			list = new Vector();
			table.put(key, list);
		}
		return list;
	}
}
