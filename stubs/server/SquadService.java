/*
 * Stand-in for the game's server: squads, duel offers, neighbours and mentees. Keeps the squads
 * (members, the leader first), the invitations waiting for an answer and the duel offers between
 * heroes, and answers: 7900000 invite, 7910000 the invited one's answer, 7940000 members,
 * 7920000 kick or leave, 7930000 make leader, 5500000 neighbours, 4200000 mentees, 1394000 duel
 * offers, 1393000 withdraw or refuse an offer. An attack on a hero where attacks are allowed
 * (1392000, not in a peace zone) is a duel offer; the one offered accepts it by attacking back,
 * and then the fight starts (BattleService). A hero's squad goes to his client as event -64, the
 * invitation as indirect event 1009, duel offers as 1302 and their end as 1301.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

final class SquadService {
	static final int INVITE = 7900000;
	static final int ANSWER = 7910000;
	static final int KICK = 7920000;
	static final int LEADER = 7930000;
	static final int MEMBERS = 7940000;
	static final int NEIGHBOURS = 5500000;
	static final int MENTEES = 4200000;
	static final int DUELS = 1394000;
	static final int DUEL_REMOVE = 1393000;
	static final int FIGHT_PLAYER = 1392000;

	static final int MOST_MEMBERS = 5;
	/** The same hero may be invited by the same one again only after this long (ms). */
	static final long INVITE_PAUSE = 10000;

	static final class Squad extends Vector {
		final int id = nextSquad++;
	}

	/** ServerHero -> his Squad: its ServerHeroes, the leader first. */
	static final Hashtable squads = new Hashtable();
	private static int nextSquad = 1;
	/** Invited ServerHero -> the ServerHero who invited him. */
	private static final Hashtable invitations = new Hashtable();
	/** "inviter:invited" -> Long time of the invitation. */
	private static final Hashtable invitedAt = new Hashtable();
	/** Duel offers: ServerHero[] { the one who offers, the one offered }. */
	private static final Vector offers = new Vector();
	/** Heroes whose squad changed since their client last heard. */
	private static final Vector changed = new Vector();
	/** ServerHero -> EventBlock of invitations and offers for his next block. */
	private static final Hashtable notes = new Hashtable();

	static boolean handle(Session session, int opcode, DataInputStream request, DataOutputStream reply) throws IOException {
		ServerHero hero = session.hero;
		switch (opcode) {
			case INVITE:
			case ANSWER:
			case KICK:
			case LEADER:
			case MEMBERS:
			case NEIGHBOURS:
			case MENTEES:
			case DUELS:
			case DUEL_REMOVE:
				if (hero == null) {
					reply.writeInt(Session.NO_OP);
					return true;
				}
				break;
			case FIGHT_PLAYER:
				return hero != null && offerDuel(session, request, reply);
			default:
				return false;
		}
		switch (opcode) {
			case INVITE:
				reply.writeInt(invite(session.server, hero, request.readInt()));
				break;
			case ANSWER:
				answer(session, request.readBoolean(), reply);
				break;
			case MEMBERS: {
				Vector squad = (Vector) squads.get(hero);
				if (squad == null) {
					reply.writeInt(MEMBERS + 2);
					break;
				}
				reply.writeInt(MEMBERS + 1);
				writeInfos(reply, squad);
				break;
			}
			case KICK:
				reply.writeInt(remove(hero, session.server.findHero(request.readInt())) ? KICK + 1 : KICK + 2);
				break;
			case LEADER:
				reply.writeInt(makeLeader(hero, session.server.findHero(request.readInt())) ? LEADER + 1 : LEADER + 2);
				break;
			case NEIGHBOURS:
				reply.writeInt(NEIGHBOURS + 1);
				writeInfos(reply, session.server.heroesOnMap(hero.mapId, hero));
				break;
			case MENTEES:
				// nobody comes into the stand-in's game by another hero's invitation: no mentees
				reply.writeInt(MENTEES + 1);
				reply.writeUTF("Подопечные - герои, пришедшие в игру по твоему приглашению. У тебя их пока нет.");
				reply.writeInt(0);
				break;
			case DUELS:
				duels(hero, reply);
				break;
			case DUEL_REMOVE: {
				ServerHero other = session.server.findHero(request.readInt());
				ServerHero[] offer = other == null ? null : findOffer(hero, other);
				if (offer == null) {
					offer = other == null ? null : findOffer(other, hero);
				}
				if (offer == null) {
					reply.writeInt(DUEL_REMOVE + 2);
					break;
				}
				EventBlock events = new EventBlock();
				endOffer(offer, hero, events);
				reply.writeInt(DUEL_REMOVE + 1);
				session.writeEvents(reply, events);
				break;
			}
		}
		return true;
	}

	private static int invite(GameServer server, ServerHero hero, int targetId) {
		ServerHero target = server.findHero(targetId);
		if (target == null || target == hero || target.session == null || squads.get(target) != null) {
			return INVITE + 2;
		}
		if (target.declineInvites) {
			return INVITE + 3;
		}
		Vector squad = (Vector) squads.get(hero);
		if (squad != null && (squad.elementAt(0) != hero || squad.size() >= MOST_MEMBERS)) {
			return INVITE + 2;
		}
		String key = hero.id + ":" + target.id;
		Long last = (Long) invitedAt.get(key);
		long now = DealService.now();
		if (last != null && now - last.longValue() < INVITE_PAUSE) {
			return INVITE + 4;
		}
		invitedAt.put(key, new Long(now));
		invitations.put(target, hero);
		try {
			noteOf(target).addIndirect(1009).writeUTF(hero.name);
		} catch (IOException e) {
			return INVITE + 2;
		}
		return INVITE + 1;
	}

	/** The invited hero's answer; accepted, he joins the inviter's squad (a new one if he has none). */
	private static void answer(Session session, boolean accepted, DataOutputStream reply) throws IOException {
		ServerHero hero = session.hero;
		ServerHero inviter = (ServerHero) invitations.remove(hero);
		String refusal = null;
		Vector squad = inviter == null ? null : (Vector) squads.get(inviter);
		if (inviter == null) {
			refusal = "Приглашение больше не действует";
		} else if (accepted && squads.get(hero) != null) {
			refusal = "Ты уже в отряде";
		} else if (accepted && squad != null && (squad.elementAt(0) != inviter || squad.size() >= MOST_MEMBERS)) {
			refusal = "В этот отряд уже не вступить";
		}
		if (refusal != null) {
			reply.writeInt(ANSWER + 2);
			reply.writeUTF(refusal);
			return;
		}
		if (accepted) {
			if (squad == null) {
				squad = new Squad();
				squad.addElement(inviter);
				squads.put(inviter, squad);
			}
			squad.addElement(hero);
			squads.put(hero, squad);
			touchAll(squad);
		}
		reply.writeInt(ANSWER + 1);
		session.writeEvents(reply, new EventBlock());
	}

	/** The leader puts a member out, or a member (or the leader) leaves; a squad of one is no more. */
	private static boolean remove(ServerHero hero, ServerHero member) {
		Vector squad = (Vector) squads.get(hero);
		if (squad == null || member == null || !squad.contains(member) || (member != hero && squad.elementAt(0) != hero)) {
			return false;
		}
		touchAll(squad);
		squad.removeElement(member);
		squads.remove(member);
		if (squad.size() < 2) {
			for (int i = 0; i < squad.size(); i++) {
				squads.remove(squad.elementAt(i));
			}
		}
		return true;
	}

	private static boolean makeLeader(ServerHero hero, ServerHero member) {
		Vector squad = (Vector) squads.get(hero);
		if (squad == null || member == null || member == hero || squad.elementAt(0) != hero || !squad.contains(member)) {
			return false;
		}
		squad.removeElement(member);
		squad.insertElementAt(member, 0);
		touchAll(squad);
		return true;
	}

	/**
	 * An attack on a hero (1392000), read ahead: where attacks are allowed it is a duel offer, and
	 * an attack on the one who offered accepts it (the offer ends and BattleService starts the
	 * fight). False (the request unread) for what BattleService answers.
	 */
	private static boolean offerDuel(Session session, DataInputStream request, DataOutputStream reply) throws IOException {
		ServerHero hero = session.hero;
		request.mark(12);
		ServerHero target = session.server.findHero(request.readInt());
		request.reset();
		WorldMap map = session.server.getMap(hero.mapId);
		if (target == null || target == hero || target.session == null || target.mapId != hero.mapId || map.peaceful) {
			return false;
		}
		ServerHero[] offered = findOffer(target, hero);
		if (offered != null) {
			endOffer(offered, null, null);
			return false;
		}
		if (target.declineDuels || target.safe()) {
			reply.writeInt(FIGHT_PLAYER + 3);
		} else if (findOffer(hero, target) != null) {
			reply.writeInt(FIGHT_PLAYER + 9);
		} else {
			offers.addElement(new ServerHero[] { hero, target });
			writeOffer(noteOf(target), true, false, hero);
			writeOffer(noteOf(hero), false, true, target);
			reply.writeInt(FIGHT_PLAYER + 8);
		}
		return true;
	}

	/** OfferPacket: shown, the hero's own offer, the other's id (the message id) and name. */
	private static void writeOffer(EventBlock events, boolean show, boolean own, ServerHero other) throws IOException {
		DataOutputStream out = events.addIndirect(1302);
		out.writeBoolean(show);
		out.writeBoolean(own);
		out.writeInt(other.id);
		out.writeUTF(other.name);
	}

	/** The offer is gone: each side hears it (CancelPacket), the other one shown a message. */
	private static void endOffer(ServerHero[] offer, ServerHero asking, EventBlock own) throws IOException {
		offers.removeElement(offer);
		for (int i = 0; i < 2; i++) {
			ServerHero side = offer[i];
			DataOutputStream out = (side == asking ? own : noteOf(side)).addIndirect(1301);
			out.writeBoolean(asking != null && side != asking);
			out.writeInt(offer[1 - i].id);
		}
	}

	private static ServerHero[] findOffer(ServerHero from, ServerHero to) {
		for (int i = 0; i < offers.size(); i++) {
			ServerHero[] offer = (ServerHero[]) offers.elementAt(i);
			if (offer[0] == from && offer[1] == to) {
				return offer;
			}
		}
		return null;
	}

	/** The duel offers the hero made (flagged: he may withdraw them) and got (he may accept). */
	private static void duels(ServerHero hero, DataOutputStream reply) throws IOException {
		Vector others = new Vector();
		Vector own = new Vector();
		for (int i = 0; i < offers.size(); i++) {
			ServerHero[] offer = (ServerHero[]) offers.elementAt(i);
			if (offer[0] == hero || offer[1] == hero) {
				others.addElement(offer[0] == hero ? offer[1] : offer[0]);
				own.addElement(Boolean.valueOf(offer[0] == hero));
			}
		}
		reply.writeInt(DUELS + 1);
		reply.writeInt(others.size());
		for (int i = 0; i < others.size(); i++) {
			ChatService.writeInfo(reply, (ServerHero) others.elementAt(i));
			reply.writeBoolean(((Boolean) own.elementAt(i)).booleanValue());
		}
	}

	private static void writeInfos(DataOutputStream reply, Vector heroes) throws IOException {
		reply.writeInt(heroes.size());
		for (int i = 0; i < heroes.size(); i++) {
			ChatService.writeInfo(reply, (ServerHero) heroes.elementAt(i));
		}
	}

	private static void touchAll(Vector squad) {
		for (int i = 0; i < squad.size(); i++) {
			if (!changed.contains(squad.elementAt(i))) {
				changed.addElement(squad.elementAt(i));
			}
		}
	}

	private static EventBlock noteOf(ServerHero hero) {
		EventBlock block = (EventBlock) notes.get(hero);
		if (block == null) {
			block = new EventBlock();
			notes.put(hero, block);
		}
		return block;
	}

	/** His squad mode (1 leader, 0 member, 2 none) and his squad (-1 none), as -64 and the toasts (1006) carry them. */
	static void writeMode(ServerHero hero, DataOutputStream out) throws IOException {
		Vector squad = (Vector) squads.get(hero);
		out.writeByte(squad == null ? 2 : squad.elementAt(0) == hero ? 1 : 0);
		out.writeInt(squad == null ? -1 : ((Squad) squad).id);
	}

	/** Called by Session for every event block it writes: the hero's squad, invitations, duel offers. */
	static void deliver(Session session, EventBlock events) throws IOException {
		ServerHero hero = session.hero;
		if (hero == null) {
			return;
		}
		EventBlock waiting = (EventBlock) notes.remove(hero);
		if (session.eventVersion == 0) {
			// the log-in block: his squad and his duel offers anew
			changed.addElement(hero);
			for (int i = 0; i < offers.size(); i++) {
				ServerHero[] offer = (ServerHero[]) offers.elementAt(i);
				if (offer[0] == hero || offer[1] == hero) {
					writeOffer(events, false, offer[0] == hero, offer[0] == hero ? offer[1] : offer[0]);
				}
			}
		} else if (waiting != null) {
			events.append(waiting);
		}
		if (!changed.removeElement(hero)) {
			return;
		}
		while (changed.removeElement(hero)) {
		}
		Vector squad = (Vector) squads.get(hero);
		DataOutputStream out = events.add(-64);
		writeMode(hero, out);
		out.writeByte(squad == null ? 0 : squad.size());
		for (int i = 0; squad != null && i < squad.size(); i++) {
			ServerHero member = (ServerHero) squad.elementAt(i);
			out.writeUTF(member.name);
			out.writeInt(member.regen());
			out.writeInt(ItemService.stat(member, 1));
		}
		hero.writeLook(events.add(-112)); // his rank: the squad
	}
}
