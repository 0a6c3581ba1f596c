/*
 * Stand-in for the game's server: one client connection. Reads int32 length-framed requests
 * (opcode first) and answers each with one framed reply (code first; opcode+1 on success),
 * computed from the server's state and the request. Event blocks carry a version that starts
 * at 1 and goes up by one per block on this connection.
 */
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;
import javax.imageio.ImageIO;

final class Session extends Thread {
	static final int BUNDLE = 1000000;
	static final int LOGIN = 1100000;
	static final int REGISTER = 1100100;
	static final int FORGOT = 1100200;
	static final int LOAD_MAP = 1110000;
	static final int DATA = 1120000;
	static final int ENTER_EXIT = 1130000;
	static final int STATE_LEFT = 1150000;
	static final int PLAYER_CARD = 1140000;
	static final int SYNC = 1400000;
	static final int KEEP_ALIVE = 6700000;
	static final int SESSION_TAKEN = 1101119;
	static final int NO_OP = 1200000;

	private static final int MAX_FRAME = 1 << 20;
	private static final Hashtable images = new Hashtable();

	final GameServer server;
	private final Socket socket;
	ServerHero hero;
	/** 0 until the first block after a log-in is written. */
	int eventVersion = 0;
	/** Integer hero id -> Integer index of the next path point this client hasn't got. */
	private Hashtable seen = new Hashtable();
	/** Integer hero id -> Integer squad his record last carried to this client. */
	private final Hashtable squadSent = new Hashtable();

	Session(GameServer server, Socket socket) {
		super("Session " + socket.getRemoteSocketAddress());
		this.server = server;
		this.socket = socket;
		setDaemon(true);
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				int length;
				try {
					length = in.readInt();
				} catch (EOFException e) {
					break;
				}
				if (length < 4 || length > MAX_FRAME) {
					throw new IOException("bad frame length " + length);
				}
				byte[] body = new byte[length];
				in.readFully(body);
				DataInputStream request = new DataInputStream(new ByteArrayInputStream(body));
				int opcode = request.readInt();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream reply = new DataOutputStream(buffer);
				synchronized (server) {
					handle(opcode, length - 4, request, reply);
				}
				out.writeInt(buffer.size());
				buffer.writeTo(out);
				out.flush();
			}
		} catch (IOException e) {
			System.out.println(getName() + ": " + e);
		} finally {
			synchronized (server) {
				if (hero != null && hero.session == this) {
					hero.session = null;
				}
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Writes the next event block of this connection. */
	void writeEvents(DataOutputStream reply, EventBlock events) throws IOException {
		server.chat.deliver(this, events);
		server.market.deliver(hero, events);
		server.clans.deliver(this, events);
		BattleService.deliver(hero, events);
		DealService.deliver(this, events);
		SquadService.deliver(this, events);
		QuestService.deliver(hero, events);
		events.write(reply, ++eventVersion);
	}

	private void handle(int opcode, int size, DataInputStream request, DataOutputStream reply) throws IOException {
		switch (opcode) {
			case LOGIN:
				login(request, reply);
				break;
			case REGISTER:
				register(request, reply);
				break;
			case FORGOT:
				forgot(request, reply);
				break;
			case BUNDLE:
				bundle(size, request, reply);
				break;
			case DATA:
				reply.writeInt(DATA + 1);
				GameData.write(reply);
				break;
			case LOAD_MAP:
				loadMap(request, reply);
				break;
			case ENTER_EXIT:
				enterExit(request, reply);
				break;
			case SYNC:
				sync(request, reply);
				break;
			case PLAYER_CARD:
				playerCard(request, reply);
				break;
			case STATE_LEFT: // the client tells which state it left; nothing here depends on it
				reply.writeInt(STATE_LEFT + 1);
				break;
			case KEEP_ALIVE:
				reply.writeInt(KEEP_ALIVE + 1);
				break;
			default:
				if (ChatService.handle(this, opcode, request, reply) || SettingsService.handle(this, opcode, request, reply)) {
					break;
				}
				if (ItemService.handle(this, opcode, request, reply) || MarketService.handle(this, opcode, request, reply)
						|| ClanService.handle(this, opcode, request, reply)) {
					break;
				}
				if (DealService.handle(this, opcode, request, reply) || SquadService.handle(this, opcode, request, reply)) {
					break;
				}
				if (BattleService.handle(this, opcode, request, reply) || QuestService.handle(this, opcode, request, reply)) {
					break;
				}
				if (ShopService.handle(this, opcode, request, reply) || WorldMapService.handle(this, opcode, request, reply)) {
					break;
				}
				System.out.println(getName() + ": no handler for request " + opcode);
				reply.writeInt(NO_OP);
				break;
		}
	}

	private void login(DataInputStream request, DataOutputStream reply) throws IOException {
		String login = request.readUTF();
		String password = request.readUTF();
		request.readUTF(); // client version
		ServerHero found = server.findHero(login);
		if (found == null) {
			reply.writeInt(LOGIN + 2);
			reply.writeUTF("Персонаж «" + login.trim() + "» не найден");
		} else if (!found.password.equals(password)) {
			reply.writeInt(LOGIN + 2);
			reply.writeUTF("Неверный пароль");
		} else {
			enter(found, LOGIN + 1, reply);
		}
	}

	private void register(DataInputStream request, DataOutputStream reply) throws IOException {
		String name = request.readUTF().trim();
		String password = request.readUTF();
		int race = request.readInt();
		int variant = request.readInt();
		String refusal = null;
		if (name.length() == 0) {
			refusal = "Введите имя";
		} else if (name.length() > 16) {
			refusal = "Имя длиннее 16 знаков";
		} else if (server.findHero(name) != null) {
			refusal = "Имя «" + name + "» уже занято";
		} else if (password.length() == 0) {
			refusal = "Введите пароль";
		} else if (race < 0 || race >= GameData.RACES.length || variant < 0 || variant > 1) {
			refusal = "Неверный выбор расы";
		}
		if (refusal != null) {
			reply.writeInt(REGISTER + 2);
			reply.writeUTF(refusal);
		} else {
			enter(server.createHero(name, password, race, variant), REGISTER + 1, reply);
		}
	}

	/** Takes the hero online in this session (a session he had before loses him) and sends his state. */
	private void enter(ServerHero entering, int code, DataOutputStream reply) throws IOException {
		if (hero != null && hero != entering && hero.session == this) {
			hero.session = null;
		}
		hero = entering;
		hero.session = this;
		eventVersion = 0;
		seen = new Hashtable();
		server.clans.shown.remove(this);
		reply.writeInt(code);
		reply.writeInt(hero.id);
		reply.writeLong(System.currentTimeMillis());
		reply.writeInt(server.clanPrice);
		reply.writeInt(server.clanMinLevel);
		reply.writeInt(server.clanTextMaxLength);
		reply.writeBoolean(hero.demo);
		reply.writeBoolean(hero.widgetLocked);
		EventBlock events = new EventBlock();
		hero.writeFullState(events.add(-126), server.getMap(hero.mapId));
		writeEvents(reply, events);
	}

	/** A hero's card: who he is, his level, whether he is in the game. */
	private void playerCard(DataInputStream request, DataOutputStream reply) throws IOException {
		ServerHero other = server.findHero(request.readInt());
		request.readInt(); // where the card was asked from
		if (hero == null || other == null) {
			reply.writeInt(PLAYER_CARD + 2);
			return;
		}
		reply.writeInt(PLAYER_CARD + 1);
		reply.writeUTF(other.name);
		reply.writeUTF(other.name + ", " + GameData.RACES[other.race][0][other.variant]); // «О герое»; «Изучить» shows the level
		reply.writeInt(GameData.figure(other.race, other.variant));
		other.writePose(reply);
		reply.writeInt(other.id);
		reply.writeInt(other.level);
		reply.writeUTF(server.clans.nameOf(other));
		reply.writeInt(0); // rating
		reply.writeUTF(other.session != null ? "В игре" : "Не в игре");
		reply.writeUTF(""); // attack info
		reply.writeBoolean(server.getMap(hero.mapId).peaceful); // a peace zone: DuelMenu refuses «Напасть» («Здесь нельзя нападать»)
	}

	private void forgot(DataInputStream request, DataOutputStream reply) throws IOException {
		String login = request.readUTF().trim();
		if (server.findHero(login) == null) {
			reply.writeInt(FORGOT + 2);
			reply.writeUTF("Персонаж «" + login + "» не найден");
		} else {
			reply.writeInt(FORGOT + 1);
			reply.writeUTF("Заявка на восстановление пароля персонажа «" + login + "» принята");
		}
	}

	/** Blank images, one per key asked, all in one part. */
	private void bundle(int size, DataInputStream request, DataOutputStream reply) throws IOException {
		request.readInt(); // bundle id
		int[] keys = new int[(size - 8) / 4];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = request.readInt();
		}
		int part = request.readInt();
		reply.writeInt(BUNDLE + 1);
		if (part == 0) {
			reply.writeInt(1);
		}
		reply.writeInt(part == 0 ? keys.length : 0);
		for (int i = 0; part == 0 && i < keys.length; i++) {
			byte[] png = blankImage(keys[i]);
			reply.writeUTF(String.valueOf(keys[i]));
			reply.writeInt(png.length);
			reply.write(png);
		}
	}

	/** A 256x256 PNG of one colour, the colour taken from the key. */
	private static byte[] blankImage(int key) throws IOException {
		Integer cacheKey = new Integer(key);
		byte[] png = (byte[]) images.get(cacheKey);
		if (png == null) {
			BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
			int rgb = Color.HSBtoRGB(key * 0.618f % 1f, 0.4f, 0.8f);
			for (int y = 0; y < 256; y++) {
				for (int x = 0; x < 256; x++) {
					image.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			png = out.toByteArray();
			images.put(cacheKey, png);
		}
		return png;
	}

	private void loadMap(DataInputStream request, DataOutputStream reply) throws IOException {
		WorldMap map = server.getMap(request.readInt());
		if (hero == null || map == null) {
			reply.writeInt(LOAD_MAP + 2);
			reply.writeUTF(hero == null ? "Нет входа в игру" : "Нет такой карты");
			return;
		}
		reply.writeInt(LOAD_MAP + 1);
		map.write(reply, hero);
	}

	private void enterExit(DataInputStream request, DataOutputStream reply) throws IOException {
		int side = request.readByte();
		WorldMap map = hero == null ? null : server.getMap(hero.mapId);
		if (map == null || side < 0 || side > 3 || map.exits[side] == null) {
			reply.writeInt(ENTER_EXIT + 2);
			return;
		}
		WorldMap target = server.getMap(map.exits[side][0]);
		int[] place = map.arrival(side, hero.x, hero.y, target);
		hero.moveTo(target.id, place[0], place[1]);
		reply.writeInt(ENTER_EXIT + 1);
		EventBlock events = new EventBlock();
		writeArrival(events, hero, target);
		writeEvents(reply, events);
	}

	/** The −67 event that puts the hero on a map: its id and name, his place, then his snapshot. */
	static void writeArrival(EventBlock events, ServerHero hero, WorldMap target) throws IOException {
		hero.session.seen = null; // the client keeps a hero's first kind across maps: the next sync leaves all out, the one after sends them anew
		DataOutputStream event = events.add(-67);
		event.writeShort(target.id);
		event.writeUTF(target.name);
		event.writeInt(hero.x);
		event.writeInt(hero.y);
		QuestService.writeSnapshot(hero, event);
	}

	/** World sync: takes the hero's path, answers with the other heroes on his map. */
	private void sync(DataInputStream request, DataOutputStream reply) throws IOException {
		if (hero == null) {
			reply.writeInt(SYNC + 2);
			return;
		}
		if (hero.session != this) {
			reply.writeInt(SESSION_TAKEN);
			return;
		}
		byte mask = request.readByte();
		if ((mask & 1) != 0 && request.readBoolean()) {
			QuestService.track(hero, request);
		}
		if ((mask & 2) != 0) {
			for (int n = request.readShort(); n > 0; n--) {
				request.readShort(); // map objects talked to: the quest job
			}
		}
		if ((mask & 4) != 0) {
			for (int n = request.readShort(); n > 0; n--) {
				server.chat.markRead(hero, request.readInt());
			}
		}
		if (request.readBoolean()) {
			request.readLong();
		}
		int mapId = request.readShort();
		WorldMap map = server.getMap(hero.mapId);
		for (int n = request.readShort(); n > 0; n--) {
			int x = request.readShort();
			int y = request.readShort();
			int dir = request.readByte();
			if (mapId == hero.mapId) {
				hero.addPoint(map.clampX(Math.abs(x)), map.clampY(Math.abs(y)), dir);
			}
		}
		reply.writeInt(SYNC + 1);
		reply.writeBoolean(true);
		writeEvents(reply, new EventBlock());
		Vector others = seen == null ? new Vector() : server.heroesOnMap(hero.mapId, hero);
		for (int i = others.size() - 1; i >= 0; i--) {
			// the client keeps the kind it first saw (SpriteTable.commit): a hero who enters or leaves a fight is left out of one sync, then sent anew
			ServerHero other = (ServerHero) others.elementAt(i);
			if (seen.get(new Integer(BattleService.inFight(other) ? other.id : ~other.id)) != null) {
				others.removeElementAt(i);
			}
		}
		int count = Math.min(others.size(), 127);
		Hashtable seenNow = new Hashtable();
		reply.writeShort(hero.mapId); // SpriteTable version: the client draws the others only when it is its map's id
		reply.writeByte(count);
		for (int i = 0; i < count; i++) {
			ServerHero other = (ServerHero) others.elementAt(i);
			boolean fighting = BattleService.inFight(other);
			Integer key = new Integer(fighting ? ~other.id : other.id);
			Integer squad = new Integer(other.squad());
			// a changed squad sends his record anew: it carries the squad
			Integer next = squad.equals(squadSent.put(new Integer(other.id), squad)) ? (Integer) seen.get(key) : null;
			reply.writeInt(other.id);
			if (next == null && fighting) {
				reply.writeByte(1); // standing in his battle (flags 1: the full record alone): a tap or nearness opens the opponent dialog
				other.writeSprite(reply);
				seenNow.put(key, new Integer(other.pathEnd()));
			} else if (next == null) {
				reply.writeByte(2 | BattleService.syncFlags(hero, other, map));
				reply.writeByte(0);
				other.writeSprite(reply);
				seenNow.put(key, new Integer(other.pathEnd()));
			} else {
				reply.writeByte(BattleService.syncFlags(hero, other, map));
				seenNow.put(key, new Integer(other.writePath(reply, next.intValue())));
			}
		}
		seen = seenNow;
		reply.writeByte(0); // no quest progress, no counters
		reply.writeByte(0); // unread messages
	}
}
