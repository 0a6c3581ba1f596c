package server;

/**
 * Test code only: sets the crystals a stand-in hero has. Neither the client nor the stand-in has a
 * path that adds crystals (they are bought with money, and nothing here confirms a payment).
 */
public final class TestCrystals {
	public static void set(GameServer server, String login, int crystals) {
		synchronized (server) {
			server.findHero(login).crystals = crystals;
		}
	}
}
