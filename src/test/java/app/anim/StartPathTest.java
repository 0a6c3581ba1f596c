package app.anim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.GameController;
import app.GameScreen;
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
		// Холст размера окна (940x620), как его даёт окно программы.
		GameController.gameScreen = new GameScreen();
		GameController.gameScreen.getComponent().setSize(940, 620);
		midlet.a();
		try {
			assertTrue(GameController.isOnline);
			assertSame(GameController.tickTimer, GameController.gameScreen.getCurrentScreen());
			// Каждое касание переводит заставку к следующему логотипу, после обложки — к меню.
			SplashTaps.tapThrough();
			MenuScreen menu = MenuController.instance.getCurrent();
			assertNotNull(menu);
			assertEquals(1, menu.itemId);
			assertArrayEquals(new String[] { "Начать игру", "Продолжить игру", "Забыл пароль", "Завершить игру" },
					menu.itemNames);
			assertNotNull(GameController.tileSets);
			// Кадры игрового цикла (GameScreen тикает активный экран): список выезжает и получает высоту.
			BattleScreen host = MenuController.instance.screens;
			assertSame(host, GameController.gameScreen.getActiveScreen());
			for (int i = 0; i < 30; i++) {
				Thread.sleep(10);
				app.core.GameUtils.updateTimer();
				GameController.gameScreen.getActiveScreen().onHide();
			}
			assertTrue(host.topBar.height > 4 * GameController.smallFont.cellHeight);
		} finally {
			midlet.destroy();
			server.close();
		}
	}
}
