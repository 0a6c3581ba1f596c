package app.anim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.GameController;
import app.GlobalMapSync;
import app.MainMidlet;
import app.game.Hero;
import app.game.Player;
import game.chat.ChatManager;
import javax.connection.SocketConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import server.TestLevel;
import server.TestReports;

/** Настройки (меню 71) против сервера-заглушки: переключатели, режимы, автовход, пароль. */
public class SettingsMenuTest extends StandInClient {
	private static final String CHECKED = "\u0292\u0293";

	@BeforeClass
	public static void start() throws Exception {
		GameController.register("Настройщик", "пароль1", 0, 0);
	}

	@AfterClass
	public static void stop() {
		// Later tests start from the start menu, without auto-login.
		GameController.autoLoginEnabled = false;
		GameController.clientVersion = 0;
		GameController.saveGame(GameController.currentRecordIndex);
	}

	private static void startProgram() throws Exception {
		GameController.socketConnection = new SocketConnection("127.0.0.1", server.getPort());
		midlet = new MainMidlet();
		midlet.a();
	}

	@Test
	public void settingsShowTheirNewValuesAndSurviveARestart() throws Exception {
		MenuScreen settings = open(71);
		assertFalse(settings.itemNames[8].startsWith(CHECKED));
		// «Отказ от сделок» goes to the server; «Авто-вход» and the chat font are saved here.
		settings = choose(8);
		assertTrue(settings.itemNames[8].startsWith(CHECKED));
		settings = choose(12);
		assertTrue(settings.itemNames[12].startsWith(CHECKED));
		open(236);
		settings = choose(2);
		assertEquals("Компас: Только значки", settings.itemNames[5]);
		// «Никогда» (third row) is panel mode 0: GameScreen2 then hides the panels and the minimap.
		open(206);
		assertTrue(choose(2).itemNames[4].endsWith(": Никогда"));
		assertEquals(0, Hero.defaultInstance.hudMode);
		// The HUD's first figure is the hero's level, whatever the panel mode.
		assertTrue(hudText().startsWith("10.00"));
		open(61);
		choose(2);
		// «Клан и Отряд»: the chat channels it shows come back the same with the full state
		open(209);
		assertTrue(choose(2).itemNames[6].endsWith(": Клан и Отряд"));
		boolean[] channels = channels().clone();

		TestLevel.set(server, "Настройщик", 3);
		// A restart: nothing kept in memory; the saves log the hero in by themselves.
		midlet.destroy();
		GameController.autoLoginEnabled = false;
		GameController.savedLogin = "";
		GameController.sessionToken = "";
		GameController.clientVersion = 0;
		Hero.defaultInstance.declineTrades = false;
		Hero.defaultInstance.compassMode = 0;
		Hero.defaultInstance.nameText = null;
		startProgram();
		for (int i = 0; i < 20 && Hero.defaultInstance.nameText == null; i++) {
			GameController.tickTimer.onPointerDragged(0, 0);
		}
		for (int i = 0; i < 1200 && Hero.defaultInstance.nameText == null; i++) {
			Thread.sleep(50); // the splash may end on the game loop's clock: startMidlet runs there then
		}

		assertEquals("Настройщик", Hero.defaultInstance.nameText);
		assertEquals(16, GameController.clientVersion);
		settings = open(71);
		assertTrue(settings.itemNames[8].startsWith(CHECKED));
		assertTrue(settings.itemNames[12].startsWith(CHECKED));
		assertEquals("Компас: Только значки", settings.itemNames[5]);
		assertTrue(hudText().startsWith("30.00"));
		assertArrayEquals(channels, channels());
	}

	/** The chat channels the chat stream shows (ChatManager.channelEnabled). */
	private static boolean[] channels() throws Exception {
		java.lang.reflect.Field shown = ChatManager.class.getDeclaredField("channelEnabled");
		shown.setAccessible(true);
		return (boolean[]) shown.get(ChatManager.INSTANCE);
	}

	/** The level and experience percent the HUD shows. */
	private static String hudText() throws Exception {
		java.lang.reflect.Method text = app.GameScreen2.class.getDeclaredMethod("formatPercent");
		text.setAccessible(true);
		return (String) text.invoke(null);
	}

	@Test
	public void helpShowsTheTopicsAndItsLastRowWritesToTheAdmins() throws Exception {
		open(71);
		MenuScreen help = choose(0);
		assertEquals("Как ходить", help.itemNames[0]);
		assertEquals("Написать администрации", help.itemNames[help.itemNames.length - 1]);
		assertTrue(TradeTest.shownText(choose(0)).startsWith("Как ходить\n\nКоснись места на карте"));
		help = open(19);
		choose(help.itemNames.length - 1);
		GameController.textForm.closeWithResult(true, "Не вижу карту");
		assertEquals("Не вижу карту", TestReports.last(server)[1]);
		assertEquals(71, MenuController.instance.getCurrent().itemId);
	}

	/** «О себе» sent over a lost connection: the text the server never got is not kept. */
	@Test
	public void anAboutTextLostOnTheWayIsNotKept() throws Exception {
		open(71);
		choose(2);
		String before = Player.defaultInstance.description;
		GlobalMapSync.instance.pause(0);
		SocketConnection lost = new SocketConnection("127.0.0.1", server.getPort());
		lost.close();
		GameController.socketConnection = lost;
		try {
			GameController.textForm.closeWithResult(true, "Текст без связи");
			assertEquals(before, Player.defaultInstance.description);
		} finally {
			GameController.socketConnection = new SocketConnection("127.0.0.1", server.getPort());
			GameController.login("Настройщик");
		}
	}

	@Test
	public void passwordChangeChecksTheTextAndTheServerTakesOnlyTheNewOne() throws Exception {
		open(71);
		MenuScreen menu = choose(13);
		assertEquals(131, menu.itemId);
		// Too short, and digits only: refused before anything is sent.
		menu.onTitleChange("ab1");
		assertEquals(131, menu.itemId);
		menu.onTitleChange("1234567");
		assertEquals(131, menu.itemId);
		menu.onTitleChange("новый77");
		assertEquals(133, menu.itemId);
		choose(0);
		assertEquals("новый77", GameController.sessionToken);
		assertEquals("Настройщик", GameController.savedLogin);

		Hero.defaultInstance.nameText = null;
		GameController.sessionToken = "пароль1";
		GameController.login("Настройщик");
		assertEquals(null, Hero.defaultInstance.nameText);
		GameController.sessionToken = "новый77";
		GameController.login("Настройщик");
		assertEquals("Настройщик", Hero.defaultInstance.nameText);
	}
}
