/*
 * Stand-in for the game's server, which can't be had here. A plain program: it speaks the
 * client's protocol (int32 length-framed requests and replies, opcode first, event blocks) and
 * answers from a small state of its own kept while it runs (accounts, heroes, maps).
 * Start: java -cp target/classes server.GameServer [port]   (port 7777 by default)
 */
package server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameServer implements Runnable {
	public static final int DEFAULT_PORT = 7777;

	/**
	 * The price (crystals) and the level of founding a clan, and the longest clan text (sent at
	 * log-in); -Dclan.price=N and -Dclan.level=N at the start set the first two.
	 */
	final int clanPrice = Integer.getInteger("clan.price", 0).intValue();
	final int clanMinLevel = Integer.getInteger("clan.level", 1).intValue();
	final int clanTextMaxLength = 200;

	private final ServerSocket listener;
	private volatile boolean running = true;

	/** Lower-case login -> ServerHero. Guarded by this server object, as is everything below. */
	final Hashtable accounts = new Hashtable();
	/** Integer map id -> WorldMap. */
	final Hashtable maps = new Hashtable();
	/** What the heroes say, their private talks, friends and ignored ones. */
	final ChatService chat = new ChatService();
	/** The market's lots and the heroes' trade history. */
	final MarketService market = new MarketService();
	/** The clans, their members, ranks, applications and treasuries. */
	final ClanService clans = new ClanService();
	private int nextHeroId = 1;
	private long nextItemId = 1;

	public GameServer(int port) throws IOException {
		listener = new ServerSocket(port);
		WorldMap.createAll(maps);
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	/** Runs the accept loop on a daemon thread and returns. */
	public void start() {
		Thread thread = new Thread(this, "GameServer");
		thread.setDaemon(true);
		thread.start();
	}

	public void close() {
		running = false;
		try {
			listener.close();
		} catch (IOException e) {
		}
	}

	public void run() {
		while (running) {
			try {
				Socket socket = listener.accept();
				new Session(this, socket).start();
			} catch (IOException e) {
				if (running) {
					System.out.println("accept failed: " + e);
				}
			}
		}
	}

	ServerHero findHero(String login) {
		return (ServerHero) accounts.get(login.trim().toLowerCase());
	}

	ServerHero findHero(int id) {
		for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
			ServerHero hero = (ServerHero) e.nextElement();
			if (hero.id == id) {
				return hero;
			}
		}
		return null;
	}

	ServerHero createHero(String name, String password, int race, int variant) {
		ServerHero hero = new ServerHero(nextHeroId++, name, password, race, variant);
		WorldMap start = getMap(WorldMap.START_MAP);
		hero.moveTo(start.id, start.startX, start.startY);
		ItemService.giveStarterItems(this, hero);
		accounts.put(name.trim().toLowerCase(), hero);
		return hero;
	}

	long newItemId() {
		return nextItemId++;
	}

	WorldMap getMap(int id) {
		return (WorldMap) maps.get(new Integer(id));
	}

	/** The heroes online on the given map, except the one given. */
	Vector heroesOnMap(int mapId, ServerHero except) {
		Vector result = new Vector();
		for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
			ServerHero hero = (ServerHero) e.nextElement();
			if (hero != except && hero.session != null && hero.mapId == mapId) {
				result.addElement(hero);
			}
		}
		return result;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		GameServer server = new GameServer(port);
		System.out.println("stand-in game server listening on port " + server.getPort());
		server.run();
	}
}
