package app.anim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.GameController;
import app.GameScreen;
import app.MainMidlet;
import app.MessageOverlay;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import javax.connection.SocketConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import server.GameServer;

/** Запуск без окна: MainMidlet → заставка → ресурсы с сервера → стартовое меню (экран 1). */
public class StartPathTest {
	private GameServer server;
	private MainMidlet midlet;

	@Before
	public void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		server = new GameServer(0);
		server.start();
		GameController.socketConnection = new SocketConnection("127.0.0.1", server.getPort());
		midlet = new MainMidlet();
		// Холст размера окна (940x620), как его даёт окно программы.
		GameController.gameScreen = new GameScreen();
		GameController.gameScreen.getComponent().setSize(940, 620);
		midlet.a();
	}

	@After
	public void stop() throws Exception {
		// The next test starts with no open menu.
		MenuController.instance.current = null;
		midlet.destroy();
		server.close();
	}

	@Test
	public void startShowsSplashThenStartMenu() throws Exception {
		assertTrue(GameController.isOnline);
		assertSame(GameController.tickTimer, GameController.gameScreen.getCurrentScreen());
		// Каждое касание переводит заставку к следующему логотипу, после обложки — к меню.
		StandInClient.tapThrough();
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
			GameController.gameScreen.getActiveScreen().tick();
		}
		assertTrue(host.topBar.height > 4 * GameController.smallFont.cellHeight);
	}

	/** A key through the canvas, as the window's key listener gets it. */
	private static void key(int vk) {
		Component c = GameController.gameScreen.getComponent();
		for (int i = 0; i < c.getKeyListeners().length; i++) {
			c.getKeyListeners()[i].keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0L, 0, vk, KeyEvent.CHAR_UNDEFINED));
			c.getKeyListeners()[i].keyReleased(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0L, 0, vk, KeyEvent.CHAR_UNDEFINED));
		}
	}

	private static long cpuMillis() {
		return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuTime() / 1000000L;
	}

	/** Main.stop → saveAndPause: the game loop waits and drops input; Main.start → a(): the start menu takes it again. */
	@Test
	public void pauseHoldsTheLoopAndResumeGivesTheMenuBack() throws Exception {
		StandInClient.tapThrough();
		MainMidlet.saveAndPause();
		long cpu = cpuMillis();
		key(KeyEvent.VK_ENTER);
		key(KeyEvent.VK_ENTER);
		Thread.sleep(1000);
		assertTrue("paused loop spins", cpuMillis() - cpu < 400);
		assertEquals(1, MenuController.instance.getCurrent().itemId);
		midlet.noOp();
		key(KeyEvent.VK_ENTER);
		key(KeyEvent.VK_ENTER);
		for (int i = 0; i < 1200 && (MenuController.instance.getCurrent().itemId == 1
				|| MenuController.instance.screens.saveState().handler != MenuController.instance.getCurrent()); i++) {
			Thread.sleep(50);
		}
		// «Начать игру» chosen: the race picker (menu 2).
		assertEquals(2, MenuController.instance.getCurrent().itemId);
	}

	/** Автовход, который сервер отклонил (героя он не знает): после отказа стартовое меню с тем же именем. */
	@Test
	public void aRefusedAutoLoginEndsOnTheStartMenu() throws Exception {
		GameController.savedLogin = "Незнакомец";
		GameController.autoLoginEnabled = true;
		try {
			StandInClient.tapThrough();
			assertEquals(1, MenuController.instance.getCurrent().itemId);
			assertEquals("Незнакомец", GameController.savedLogin);
		} finally {
			GameController.autoLoginEnabled = false;
		}
	}

	/** Автовход после заставки ведёт в мир, где меню закрываются: «Качества» с панели героя — и «OK». */
	@Test
	public void autoLoginEntersTheWorldWhereMenusClose() throws Exception {
		Socket other = new Socket("127.0.0.1", server.getPort());
		TradeTest.registerOther(other, "Автовход");
		other.close();
		GameController.savedLogin = "Автовход";
		GameController.sessionToken = "пароль";
		GameController.autoLoginEnabled = true;
		try {
			for (int i = 0; i < 20; i++) {
				GameController.tickTimer.onPointerDragged(0, 0);
			}
			for (int i = 0; i < 1200 && GameController.gameScreen.getActiveScreen() != GameController.playerManager; i++) {
				Thread.sleep(50);
			}
			assertSame(GameController.playerManager, GameController.gameScreen.getActiveScreen());
			GameController.playerManager.onChanged(MessageOverlay.instance.timers.findWidgetById(10001));
			for (int i = 0; i < 1200 && GameController.gameScreen.getActiveScreen() != MenuController.instance.screens; i++) {
				Thread.sleep(50);
			}
			assertEquals(72, MenuController.instance.getCurrent().itemId);
			key(KeyEvent.VK_F1); // «OK»
			for (int i = 0; i < 1200 && GameController.gameScreen.getActiveScreen() != GameController.playerManager; i++) {
				Thread.sleep(50);
			}
			assertSame(GameController.playerManager, GameController.gameScreen.getActiveScreen());
		} finally {
			// Later tests start at the start menu.
			GameController.autoLoginEnabled = false;
			GameController.saveGame(GameController.currentRecordIndex);
		}
	}
}
