package server;

import java.util.Vector;

/** Test code only: a stand-in hero puts on his thing of that name, as «Надеть» on his own client would. */
public final class TestWear {
	public static void put(GameServer server, String login, String name) {
		synchronized (server) {
			Vector items = server.findHero(login).items;
			for (int i = 0; i < items.size(); i++) {
				ServerItem item = (ServerItem) items.elementAt(i);
				item.equipped |= item.name.equals(name);
			}
		}
	}
}
