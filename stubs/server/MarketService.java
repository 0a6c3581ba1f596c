/*
 * Stand-in for the game's server: the market. Keeps the lots of all heroes (an item, its seller,
 * its price) and each hero's sales, returns and purchases. Requests: 3110000 other heroes' lots,
 * 3110100 own lots, 3110200 history, 3110300 search (by name part or by item kind), 3110400 put
 * an item up (the fee is a share of the price), 3110500 buy a lot (item to the buyer, coins to
 * the seller, who gets his new gold in his next event block), 3110600 take an own lot back.
 * A refusal is the request's code + 2.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

final class MarketService {
	static final int LIST = 3110000;
	static final int OWN = 3110100;
	static final int HISTORY = 3110200;
	static final int SEARCH = 3110300;
	static final int PUT = 3110400;
	static final int BUY = 3110500;
	static final int TAKE_BACK = 3110600;

	/** One lot: an item put up by a hero at a price. */
	private static final class Lot {
		final int id;
		final ServerHero seller;
		final ServerItem item;
		final int price;

		Lot(int id, ServerHero seller, ServerItem item, int price) {
			this.id = id;
			this.seller = seller;
			this.item = item;
			this.price = price;
		}
	}

	/** The lots, oldest first. */
	private final Vector lots = new Vector();
	private int nextLotId = 1;
	/** ServerHero -> Vector[3] of texts: sales, returns, purchases. */
	private final Hashtable history = new Hashtable();
	/** Sellers whose gold grew while they were away from it: told in their next event block. */
	private final Vector paid = new Vector();

	static boolean handle(Session session, int opcode, DataInputStream request, DataOutputStream reply) throws IOException {
		if (opcode != LIST && opcode != OWN && opcode != HISTORY && opcode != SEARCH && opcode != PUT && opcode != BUY
				&& opcode != TAKE_BACK) {
			return false;
		}
		ServerHero hero = session.hero;
		if (hero == null) {
			reply.writeInt(opcode + 2);
			return true;
		}
		MarketService market = session.server.market;
		switch (opcode) {
			case LIST:
				market.writeLots(reply, opcode, hero, false, -1, null);
				break;
			case OWN:
				market.writeLots(reply, opcode, hero, true, -1, null);
				break;
			case SEARCH:
				if (request.readBoolean()) {
					market.writeLots(reply, opcode, hero, false, request.readLong(), null);
				} else {
					market.writeLots(reply, opcode, hero, false, -1, request.readUTF().trim().toLowerCase());
				}
				break;
			case HISTORY:
				reply.writeInt(HISTORY + 1);
				Vector[] texts = market.historyOf(hero);
				String[] titles = { "Продажи", "Возвраты", "Покупки" };
				for (int i = 0; i < 3; i++) {
					StringBuffer text = new StringBuffer(titles[i]).append(':');
					for (int k = texts[i].size() - 1; k >= 0; k--) {
						text.append('\n').append(texts[i].elementAt(k));
					}
					if (texts[i].size() == 0) {
						text.append("\nнет");
					}
					reply.writeUTF(text.toString());
				}
				break;
			default:
				EventBlock events = new EventBlock();
				boolean done;
				if (opcode == PUT) {
					done = market.put(session.server, hero, request.readInt(), request.readLong(), request.readInt(), request.readInt(), events);
				} else if (opcode == BUY) {
					done = market.buy(hero, request.readInt(), request.readInt(), events);
				} else {
					done = market.takeBack(hero, request.readInt(), request.readInt(), events);
				}
				reply.writeInt(opcode + (done ? 1 : 2));
				if (done) {
					session.writeEvents(reply, events);
				}
				break;
		}
		return true;
	}

	/**
	 * Lots as ShopMenu2 reads them: {UTF name, UTF text, the item's look, bool, int lot id,
	 * int count, int price}. Own lots, or the others' (of one item kind, or with the text in the name).
	 */
	private void writeLots(DataOutputStream reply, int opcode, ServerHero hero, boolean own, long kind, String text) throws IOException {
		Vector found = new Vector();
		for (int i = lots.size() - 1; i >= 0; i--) {
			Lot lot = (Lot) lots.elementAt(i);
			if ((lot.seller == hero) == own && (kind < 0 || lot.item.kind == kind)
					&& (text == null || lot.item.name.toLowerCase().indexOf(text) >= 0)) {
				found.addElement(lot);
			}
		}
		reply.writeInt(opcode + 1);
		reply.writeInt(found.size());
		for (int i = 0; i < found.size(); i++) {
			Lot lot = (Lot) found.elementAt(i);
			reply.writeUTF(lot.item.count == 1 ? lot.item.name : lot.item.count + "x" + lot.item.name);
			reply.writeUTF(lot.item.describe() + "\nПродавец: " + lot.seller.name + "\nЦена: " + lot.price);
			lot.item.writeLook(reply);
			reply.writeBoolean(false);
			reply.writeInt(lot.id);
			reply.writeInt(lot.item.count);
			reply.writeInt(lot.price);
		}
	}

	private Lot find(int id, int count) {
		for (int i = 0; i < lots.size(); i++) {
			Lot lot = (Lot) lots.elementAt(i);
			if (lot.id == id) {
				return lot.item.count == count ? lot : null;
			}
		}
		return null;
	}

	private Vector[] historyOf(ServerHero hero) {
		Vector[] texts = (Vector[]) history.get(hero);
		if (texts == null) {
			texts = new Vector[] { new Vector(), new Vector(), new Vector() };
			history.put(hero, texts);
		}
		return texts;
	}

	/**
	 * Count of the item at a price between the market's bounds of its worth, for the fee; a worn
	 * item, an item not for the market, or too little gold for the fee is refused.
	 */
	private boolean put(GameServer server, ServerHero hero, int index, long uid, int count, int price, EventBlock events) throws IOException {
		ServerItem item = ItemService.find(hero, index, uid);
		if (item == null || item.equipped || item.unsellable || !item.marketable || count < 1 || count > item.count) {
			return false;
		}
		long worth = (long) (item.price + item.crystalPrice * ItemService.CRYSTAL_COINS) * count;
		int fee = price * ItemService.MARKET_FEE / 100;
		if (price < worth * ItemService.MARKET_MIN / 100 || price > worth * ItemService.MARKET_MAX / 100 || hero.gold < fee) {
			return false;
		}
		ServerItem lotItem = item.copy(server.newItemId(), count);
		ItemService.take(hero, index, item, count, events);
		if (fee > 0) {
			ItemService.gold(hero, -fee, events);
		}
		lots.addElement(new Lot(nextLotId++, hero, lotItem, price));
		return true;
	}

	/** Another hero's lot, if the buyer has the gold and room: the item to him, the price to the seller. */
	private boolean buy(ServerHero hero, int id, int count, EventBlock events) throws IOException {
		Lot lot = find(id, count);
		if (lot == null || lot.seller == hero || hero.gold < lot.price || hero.items.size() >= ItemService.BAG + hero.places) {
			return false;
		}
		lots.removeElement(lot);
		ItemService.gold(hero, -lot.price, events);
		ItemService.added(hero, lot.item, events);
		lot.seller.gold += lot.price;
		if (!paid.contains(lot.seller)) {
			paid.addElement(lot.seller);
		}
		String what = lot.item.name + (lot.item.count > 1 ? " x" + lot.item.count : "") + " за " + lot.price;
		historyOf(lot.seller)[0].addElement(what + " (" + hero.name + ")");
		historyOf(hero)[2].addElement(what + " (" + lot.seller.name + ")");
		return true;
	}

	/** An own lot back into the inventory, if there is room. */
	private boolean takeBack(ServerHero hero, int id, int count, EventBlock events) throws IOException {
		Lot lot = find(id, count);
		if (lot == null || lot.seller != hero || hero.items.size() >= ItemService.BAG + hero.places) {
			return false;
		}
		lots.removeElement(lot);
		ItemService.added(hero, lot.item, events);
		historyOf(hero)[1].addElement(lot.item.name + (lot.item.count > 1 ? " x" + lot.item.count : ""));
		return true;
	}

	/** A seller paid since his last event block gets his gold now. */
	void deliver(ServerHero hero, EventBlock events) throws IOException {
		if (hero != null && paid.removeElement(hero)) {
			events.add(-96).writeInt(hero.gold);
			ItemService.craftReady(hero, events);
		}
	}
}
