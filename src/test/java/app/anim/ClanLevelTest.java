package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.GameController;
import app.MainMidlet;
import app.game.Hero;
import javax.connection.SocketConnection;
import org.junit.Test;
import server.GameServer;

/** Основать клан можно только с уровня, который сервер сообщает при входе. */
public class ClanLevelTest {
	@Test
	public void aHeroBelowTheClanLevelFoundsNoClan() throws Exception {
		System.setProperty("java.awt.headless", "true");
		System.setProperty("clan.level", "2");
		GameServer server = new GameServer(0);
		// The property is read when the server is constructed and is cleared right after, so
		// servers created later get their default.
		System.clearProperty("clan.level");
		server.start();
		MainMidlet midlet = new MainMidlet();
		try {
			GameController.socketConnection = new SocketConnection("127.0.0.1", server.getPort());
			midlet.a();
			StandInClient.tapThrough();
			GameController.register("Малыш", "пароль", 0, 0);
			assertEquals(2, GameController.clanMinLevel);
			ClanMenuTest.choose(ClanMenuTest.open(48), "Создать клан");
			MenuController.instance.getCurrent().onTitleChange("Малыши");

			assertFalse(Hero.defaultInstance.dead);
			assertEquals(-1, ClanMenuTest.row(ClanMenuTest.open(80), "Малыши"));
		} finally {
			// Clearing the current menu and destroying the midlet keep this test's screens out of
			// later tests.
			MenuController.instance.current = null;
			midlet.destroy();
			server.close();
		}
	}
}
