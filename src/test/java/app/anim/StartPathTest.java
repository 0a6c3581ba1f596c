package app.anim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.GameController;
import app.MainMidlet;
import javax.connection.SocketConnection;
import org.junit.Test;
import server.GameServer;

/** Запуск без окна: MainMidlet → заставка → ресурсы с сервера → стартовое меню (экран 1). */
public class StartPathTest {
	@Test
	public void startShowsSplashThenStartMenu() throws Exception {
		System.setProperty("java.awt.headless", "true");
		GameServer server = new GameServer(0);
		server.start();
		GameController.socketConnection = new SocketConnection("127.0.0.1", server.getPort());
		MainMidlet midlet = new MainMidlet();
		midlet.a();
		try {
			assertTrue(GameController.isOnline);
			assertSame(GameController.tickTimer, GameController.gameScreen.getCurrentScreen());
			// Каждое касание переводит заставку к следующему логотипу, после обложки — к меню.
			for (int i = 0; i < 20 && MenuController.instance.getCurrent() == null; i++) {
				GameController.tickTimer.onPointerDragged(0, 0);
			}
			MenuScreen menu = MenuController.instance.getCurrent();
			assertNotNull(menu);
			assertEquals(1, menu.itemId);
			assertArrayEquals(new String[] { "Начать игру", "Продолжить игру", "Забыл пароль", "Завершить игру" },
					menu.itemNames);
			assertNotNull(GameController.tileSets);
		} finally {
			midlet.destroy();
			server.close();
		}
	}
}
