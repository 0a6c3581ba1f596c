package app.anim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.GameController;
import app.GlobalMapSync;
import app.SendTask2;
import app.game.Hero;
import game.chat.ChatManager;
import game.chat.ChatMessage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import server.TestLevel;

/** Чат против сервера-заглушки: два героя, второй входит последним и пишет. */
public class ChatMenuTest extends StandInClient {

	@BeforeClass
	public static void start() throws Exception {
		GameController.register("Собеседник", "пароль", 0, 1);
		// The world sync of the first hero stops before the second one logs in on this connection.
		GlobalMapSync.instance.pause(0);
		GameController.register("Болтун", "пароль", 0, 0);
	}

	@AfterClass
	public static void stop() {
		// Later tests start with the chat form closed and no open menu.
		ChatManager.notifier.close();
	}

	/** Waits for the world sync to bring the text into the chat of that kind. */
	private static String waitFor(int type, String text) throws InterruptedException {
		for (int i = 0; i < 1200 && ChatManager.INSTANCE.formatMessages(type).indexOf(text) < 0; i++) {
			Thread.sleep(50);
		}
		return ChatManager.INSTANCE.formatMessages(type);
	}

	/** The form's «Сказать»: SendTask2 sends what the input field holds. */
	private static void say(String text) {
		ChatManager.notifier.input.setString(text);
		SendTask2 send = new SendTask2(ChatManager.notifier);
		send.action = 1;
		send.run();
	}

	@Test
	public void nearMessageComesBackThroughEvent1100() throws Exception {
		ChatManager.sendClientLog("Всем привет", 0, -1);

		assertTrue(waitFor(0, "Болтун»Всем привет").indexOf("Болтун»Всем привет") >= 0);
		int[] writers = ChatManager.INSTANCE.getLastWriters();
		assertEquals(Hero.defaultInstance.id, writers[writers.length - 1]);
	}

	/** Near chat asks level 2; then it goes to the heroes on the speaker's map and to no one else. */
	@Test
	public void nearChatNeedsLevel2AndReachesOnlyTheHeroesOnItsMap() throws Exception {
		ChatManager.notifier.close();
		MenuController.instance.openMenu(58);
		MenuController.instance.getCurrent().onResize(0);
		assertFalse(ChatManager.notifier.busy);

		TestLevel.set(server, "Болтун", 2);
		GlobalMapSync.instance.pause(0);
		GameController.sessionToken = "пароль";
		GameController.login("Болтун");
		Socket other = new Socket("127.0.0.1", server.getPort());
		TradeTest.registerOther(other, "Дальний");
		assertEquals(1130001, TradeTest.ask(other, 1130000, new Object[] { Byte.valueOf((byte) 0) }).readInt());
		assertEquals(1421001, TradeTest.ask(other, 1421000, new Object[] { 0, -1, "Я в лесу" }).readInt());
		TradeTest.registerOther(other, "Сосед");
		assertEquals(1421001, TradeTest.ask(other, 1421000, new Object[] { 0, -1, "Я рядом" }).readInt());
		other.close();
		MenuController.instance.openMenu(58);
		MenuController.instance.getCurrent().onResize(0);
		assertTrue(ChatManager.notifier.busy);
		say("И я тут");

		String near = waitFor(0, "Болтун»И я тут");
		assertTrue(near, near.indexOf("Сосед»Я рядом") >= 0);
		assertTrue(near, near.indexOf("Я в лесу") < 0);
	}

	/**
	 * The bubble over the speaker (two lines, 110 px of 8 px glyphs) shows the word after a line
	 * break up to the glyph that still fits.
	 */
	@Test
	public void bubbleShowsTheLongWordAfterALineBreak() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(0L); out.writeInt(1); out.writeUTF("Болтун"); out.writeByte(0); out.writeByte(0); out.writeInt(0);
		out.writeUTF("Смотри\nдостопримечательности");
		out.writeInt(0); out.writeInt(-1); out.writeInt(-1); // channel, slots
		ChatMessage message = new ChatMessage(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertArrayEquals(new int[] { 6 * 8, 13 * 8 }, message.textLayout.getLineWidths());
	}

	@Test
	public void privateRoomByNameTakesMessagesAndSkipsEmptyOnes() throws Exception {
		assertFalse(ChatManager.INSTANCE.joinRoom("Никого нет"));
		assertTrue(ChatManager.INSTANCE.joinRoom("Собеседник"));
		assertEquals("Собеседник ПРИВАТ (оффлайн):", ChatManager.notifier.input.getLabel());

		say("");
		say("Как дела?");

		assertEquals("", ChatManager.notifier.input.getString());
		assertEquals("Болтун»Как дела?", waitFor(2, "Как дела?"));
		MenuController.instance.openMenu(59);
		assertArrayEquals(new String[] { "Приваты:", "(1)Собеседник", "Введи имя" }, MenuController.instance.getCurrent().itemNames);
	}

	@Test
	public void friendAddedByNameIsListedAndRemoved() throws Exception {
		MenuController.instance.openMenu(216);
		MenuScreen menu = MenuController.instance.getCurrent();
		// Nothing to remove: that row is hidden.
		assertArrayEquals(new String[] { "Твои друзья:", "Добавить в друзья" }, menu.itemNames);
		menu.onResize(1);
		menu = MenuController.instance.getCurrent();
		menu.onResize(menu.closeShop() - 1);
		menu.onTitleChange("Собеседник");

		MenuController.instance.openMenu(216);
		menu = MenuController.instance.getCurrent();
		assertArrayEquals(new String[] { "Твои друзья:", "(1)Собеседник", "Добавить в друзья", "Убрать из друзей" }, menu.itemNames);
		menu.onResize(3);
		menu = MenuController.instance.getCurrent();
		assertArrayEquals(new String[] { "(1)Собеседник" }, menu.itemNames);
		menu.onResize(0);
		menu.onFocusChange(true, false);
		// The emptied list shows «Список пуст» (1000000); its «Далее» goes back to the friends.
		assertEquals(1000000, menu.itemId);
		menu.onDoubleClick();

		assertEquals(216, MenuController.instance.getCurrent().itemId);
		assertArrayEquals(new String[] { "Твои друзья:", "Добавить в друзья" }, MenuController.instance.getCurrent().itemNames);
	}
}
