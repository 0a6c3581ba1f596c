package server;

/**
 * Test code only: sets the level of a stand-in hero (a new hero is level 1; the client's near chat
 * asks level 2). The hero reads it when he logs in again.
 */
public final class TestLevel {
	public static void set(GameServer server, String login, int level) {
		synchronized (server) {
			server.findHero(login).level = level;
		}
	}
}
