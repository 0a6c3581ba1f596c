/*
 * Stand-in for the game's server: deals (trades) between two heroes. Keeps each open deal (its
 * two sides: the gold and the items offered, agreement, when the side last changed) and answers
 * the deal screen's requests: 4360000 deal rules, 4360010 open, 4360020 gold, 4360030 item,
 * 4360040 agree, 4360050 cancel. A deal goes to the client as event -68 (op 0 the deal, op 1 its
 * id when it is gone), all of a hero's deals as -65 in his log-in block. When both sides agree,
 * the items and the gold change hands (the giver pays a tax on his gold) and the deal is gone.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

final class DealService {
	static final int RULES = 4360000;
	static final int OPEN = 4360010;
	static final int GOLD = 4360020;
	static final int ITEM = 4360030;
	static final int AGREE = 4360040;
	static final int CANCEL = 4360050;

	/** How long a deal stays open (ms), the tax on gold given (percent), the most items a side offers. */
	static final int LIFETIME = 10 * 60 * 1000;
	static final int TAX = 5;
	static final int MOST_ITEMS = 5;
	/** After a side changes its offer, the other may agree only once this much time (ms) has passed. */
	static final int GUARD = 3000;
	/** How far (ms) the stand-in's clock (deals, squad invites, ServerHero.regen) is ahead of the machine's; tests set it to hold a change fresh or to pass time. */
	static volatile long clockAhead = 0;

	static final class Side {
		ServerHero hero;
		long gold = 0;
		/** The hero's ServerItems offered and the count of each (Integer). */
		final Vector items = new Vector();
		final Vector counts = new Vector();
		boolean ready = false;
		long changedAt;

		Side(ServerHero hero, long now) {
			this.hero = hero;
			changedAt = now;
		}
	}

	static final class Deal {
		final int id;
		final Side[] sides;
		final long startedAt;

		Deal(int id, ServerHero opener, ServerHero partner, long now) {
			this.id = id;
			sides = new Side[] { new Side(opener, now), new Side(partner, now) };
			startedAt = now;
		}

		Side sideOf(ServerHero hero) {
			return sides[0].hero == hero ? sides[0] : sides[1].hero == hero ? sides[1] : null;
		}

		Side otherOf(ServerHero hero) {
			return sides[0].hero == hero ? sides[1] : sides[1].hero == hero ? sides[0] : null;
		}
	}

	/** Open deals, the oldest first. */
	private static final Vector deals = new Vector();
	/** ServerHero -> Vector of Integer ids of deals changed or gone that his client hasn't had. */
	private static final Hashtable dirty = new Hashtable();
	/** ServerHero -> EventBlock of what a deal did to his items and gold, for his next block. */
	private static final Hashtable pending = new Hashtable();
	private static int nextId = 1;

	static long now() {
		return System.currentTimeMillis() + clockAhead;
	}

	static int tax(long gold) {
		return (int) ((gold * TAX + 99) / 100);
	}

	static boolean handle(Session session, int opcode, DataInputStream request, DataOutputStream reply) throws IOException {
		if (opcode < RULES || opcode > CANCEL || opcode % 10 != 0) {
			return false;
		}
		ServerHero hero = session.hero;
		if (opcode == RULES) {
			reply.writeInt(RULES + 1);
			reply.writeInt(LIFETIME);
			reply.writeInt(TAX);
			reply.writeInt(0); // the tax of a finished deal: none are
			reply.writeInt(MOST_ITEMS);
			return true;
		}
		if (hero == null) {
			reply.writeInt(Session.NO_OP);
			return true;
		}
		expire(now());
		if (opcode == OPEN) {
			open(session, request.readInt(), reply);
			return true;
		}
		Deal deal = find(request.readInt(), hero);
		if (deal == null) {
			reply.writeInt(opcode + 2);
			return true;
		}
		Side side = deal.sideOf(hero);
		EventBlock events = new EventBlock();
		if (opcode == GOLD) {
			long gold = request.readLong();
			if (gold < 0 || gold + tax(gold) > hero.gold) {
				reply.writeInt(GOLD + 2);
				return true;
			}
			side.gold = gold;
		} else if (opcode == ITEM) {
			if (!offerItem(side, request.readInt(), request.readInt())) {
				reply.writeInt(ITEM + 2);
				return true;
			}
		} else if (opcode == AGREE) {
			agree(session, deal, request.readBoolean(), reply);
			return true;
		} else {
			remove(deal, hero);
			writeGone(events, deal.id);
			reply.writeInt(CANCEL + 1);
			session.writeEvents(reply, events);
			return true;
		}
		changed(deal, side);
		writeDeal(events, deal);
		reply.writeInt(opcode + 1);
		session.writeEvents(reply, events);
		return true;
	}

	/** Opens a deal with the partner, or answers the one the two have already. */
	private static void open(Session session, int partnerId, DataOutputStream reply) throws IOException {
		ServerHero hero = session.hero;
		ServerHero partner = session.server.findHero(partnerId);
		if (partner == null || partner == hero || partner.session == null) {
			reply.writeInt(OPEN + 2);
			return;
		}
		if (partner.declineTrades) {
			reply.writeInt(OPEN + 7);
			return;
		}
		Deal deal = null;
		for (int i = 0; i < deals.size() && deal == null; i++) {
			Deal d = (Deal) deals.elementAt(i);
			if (d.sideOf(hero) != null && d.sideOf(partner) != null) {
				deal = d;
			}
		}
		if (deal == null) {
			deal = new Deal(nextId++, hero, partner, now());
			deals.addElement(deal);
			touch(partner, deal.id);
		}
		reply.writeInt(OPEN + 1);
		reply.writeInt(deal.id);
		EventBlock events = new EventBlock();
		writeDeal(events, deal);
		session.writeEvents(reply, events);
	}

	/** Puts count of the item with this uid into the side's offer; count 0 takes it out. */
	private static boolean offerItem(Side side, int uid, int count) {
		ServerItem item = null;
		for (int i = 0; i < side.hero.items.size() && item == null; i++) {
			ServerItem it = (ServerItem) side.hero.items.elementAt(i);
			if ((int) it.uid == uid) {
				item = it;
			}
		}
		int at = side.items.indexOf(item);
		if (count == 0) {
			if (at < 0) {
				return false;
			}
			side.items.removeElementAt(at);
			side.counts.removeElementAt(at);
			return true;
		}
		if (item == null || count < 0 || count > item.count || item.unsellable || !item.marketable
				|| (at < 0 && side.items.size() >= MOST_ITEMS)) {
			return false;
		}
		if (at < 0) {
			side.items.addElement(item);
			side.counts.addElement(new Integer(count));
		} else {
			side.counts.setElementAt(new Integer(count), at);
		}
		return true;
	}

	/** Agreement given or taken back; once both have agreed, the exchange. */
	private static void agree(Session session, Deal deal, boolean agree, DataOutputStream reply) throws IOException {
		ServerHero hero = session.hero;
		Side side = deal.sideOf(hero);
		Side other = deal.otherOf(hero);
		long now = now();
		if (agree && now - other.changedAt < GUARD) {
			reply.writeInt(AGREE + 5);
			reply.writeLong(now - other.changedAt);
			return;
		}
		side.ready = agree;
		touch(other.hero, deal.id);
		EventBlock events = new EventBlock();
		if (!side.ready || !other.ready) {
			writeDeal(events, deal);
			reply.writeInt(AGREE + 1);
			session.writeEvents(reply, events);
			reply.writeBoolean(false);
			return;
		}
		if (!canGive(side) || !canGive(other)) {
			side.ready = false;
			other.ready = false;
			writeDeal(events, deal);
			reply.writeInt(AGREE + 3);
			session.writeEvents(reply, events);
			return;
		}
		give(session.server, side, other, events, hero);
		give(session.server, other, side, events, hero);
		remove(deal, hero);
		reply.writeInt(AGREE + 1);
		session.writeEvents(reply, events);
		// his client shows the text below first; the deal leaves his list with his next block
		touch(hero, deal.id);
		reply.writeBoolean(true);
		reply.writeUTF("Обмен с " + other.hero.name + " состоялся");
	}

	/** Whether the side still has the gold (with the tax) and the items it offers. */
	private static boolean canGive(Side side) {
		if (side.gold + tax(side.gold) > side.hero.gold) {
			return false;
		}
		for (int i = 0; i < side.items.size(); i++) {
			ServerItem item = (ServerItem) side.items.elementAt(i);
			if (!side.hero.items.contains(item) || item.count < ((Integer) side.counts.elementAt(i)).intValue()) {
				return false;
			}
		}
		return true;
	}

	/** Moves the side's offer to the other hero; the events go to each one's block. */
	private static void give(GameServer server, Side from, Side to, EventBlock own, ServerHero asking) throws IOException {
		EventBlock fromEvents = blockOf(from.hero, own, asking);
		EventBlock toEvents = blockOf(to.hero, own, asking);
		for (int i = 0; i < from.items.size(); i++) {
			ServerItem item = (ServerItem) from.items.elementAt(i);
			int count = ((Integer) from.counts.elementAt(i)).intValue();
			ItemService.take(from.hero, from.hero.items.indexOf(item), item, count, fromEvents);
			ItemService.added(to.hero, item.copy(server.newItemId(), count), toEvents);
		}
		if (from.gold > 0) {
			ItemService.gold(from.hero, (int) -(from.gold + tax(from.gold)), fromEvents);
			ItemService.gold(to.hero, (int) from.gold, toEvents);
		}
	}

	/** The reply's block for the hero asking; for the other one, his waiting block. */
	private static EventBlock blockOf(ServerHero hero, EventBlock own, ServerHero asking) {
		if (hero == asking) {
			return own;
		}
		EventBlock block = (EventBlock) pending.get(hero);
		if (block == null) {
			block = new EventBlock();
			pending.put(hero, block);
		}
		return block;
	}

	private static Deal find(int id, ServerHero hero) {
		for (int i = 0; i < deals.size(); i++) {
			Deal deal = (Deal) deals.elementAt(i);
			if (deal.id == id && deal.sideOf(hero) != null) {
				return deal;
			}
		}
		return null;
	}

	/** A side changed its offer: both agreements are off, and the other hero is told. */
	private static void changed(Deal deal, Side side) {
		side.changedAt = now();
		deal.sides[0].ready = false;
		deal.sides[1].ready = false;
		touch(deal.otherOf(side.hero).hero, deal.id);
	}

	/** The deal is gone; each side but the one asking (whose reply says so) is told. */
	private static void remove(Deal deal, ServerHero asking) {
		deals.removeElement(deal);
		for (int s = 0; s < 2; s++) {
			if (deal.sides[s].hero != asking) {
				touch(deal.sides[s].hero, deal.id);
			}
		}
	}

	private static void expire(long now) {
		for (int i = deals.size() - 1; i >= 0; i--) {
			Deal deal = (Deal) deals.elementAt(i);
			if (now - deal.startedAt > LIFETIME) {
				remove(deal, null);
			}
		}
	}

	private static void touch(ServerHero hero, int id) {
		Vector ids = (Vector) dirty.get(hero);
		if (ids == null) {
			ids = new Vector();
			dirty.put(hero, ids);
		}
		Integer key = new Integer(id);
		if (!ids.contains(key)) {
			ids.addElement(key);
		}
	}

	/** Called by Session for every event block it writes: the hero's deals that changed. */
	static void deliver(Session session, EventBlock events) throws IOException {
		ServerHero hero = session.hero;
		if (hero == null) {
			return;
		}
		long now = now();
		expire(now);
		Vector ids = (Vector) dirty.remove(hero);
		EventBlock waiting = (EventBlock) pending.remove(hero);
		if (session.eventVersion == 0) {
			// the log-in block: his state is new, his deals go as one list
			Vector own = new Vector();
			for (int i = 0; i < deals.size(); i++) {
				if (((Deal) deals.elementAt(i)).sideOf(hero) != null) {
					own.addElement(deals.elementAt(i));
				}
			}
			DataOutputStream out = events.add(-65);
			out.writeShort(own.size());
			for (int i = 0; i < own.size(); i++) {
				writeMatch(out, (Deal) own.elementAt(i), now);
			}
			return;
		}
		if (waiting != null) {
			events.append(waiting);
		}
		for (int i = 0; ids != null && i < ids.size(); i++) {
			int id = ((Integer) ids.elementAt(i)).intValue();
			Deal deal = find(id, hero);
			if (deal != null) {
				writeDeal(events, deal);
			} else {
				writeGone(events, id);
			}
		}
	}

	private static void writeDeal(EventBlock events, Deal deal) throws IOException {
		DataOutputStream out = events.add(-68);
		out.writeByte(0);
		writeMatch(out, deal, now());
	}

	private static void writeGone(EventBlock events, int id) throws IOException {
		DataOutputStream out = events.add(-68);
		out.writeByte(1);
		out.writeInt(id);
	}

	/** The deal as BattleMatch reads it: id, the opener's side, the partner's, finished, age. */
	private static void writeMatch(DataOutputStream out, Deal deal, long now) throws IOException {
		out.writeInt(deal.id);
		for (int s = 0; s < 2; s++) {
			Side side = deal.sides[s];
			out.writeInt(side.hero.id);
			out.writeUTF(side.hero.name);
			out.writeLong(side.gold);
			out.writeBoolean(side.ready);
			out.writeLong(now - side.changedAt);
			out.writeByte(side.items.size());
			for (int i = 0; i < side.items.size(); i++) {
				ServerItem item = (ServerItem) side.items.elementAt(i);
				item.copy(item.uid, ((Integer) side.counts.elementAt(i)).intValue()).write(out);
			}
		}
		out.writeBoolean(false);
		out.writeLong(now - deal.startedAt);
	}
}
