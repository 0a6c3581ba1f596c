package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.GameController;
import app.GlobalMapSync;
import app.game.Hero;
import app.game.MobType;
import app.game.battle.BattleMatch;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import server.TestClock;

/** Сделка между двумя героями на сервере-заменителе: второй герой шлёт свои запросы сам. */
public class TradeTest extends StandInClient {
	private static Socket other;

	@BeforeClass
	public static void start() throws Exception {
		other = new Socket("127.0.0.1", server.getPort());
	}

	@AfterClass
	public static void stop() throws IOException {
		other.close();
	}

	/** One framed request of the other hero: opcode, then the fields; the reply body. */
	public static DataInputStream ask(Socket other, int opcode, Object[] fields) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		d.writeInt(opcode);
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] instanceof String) {
				d.writeUTF((String) fields[i]);
			} else if (fields[i] instanceof Long) {
				d.writeLong(((Long) fields[i]).longValue());
			} else if (fields[i] instanceof Byte) {
				d.writeByte(((Byte) fields[i]).byteValue());
			} else if (fields[i] instanceof Boolean) {
				d.writeBoolean(((Boolean) fields[i]).booleanValue());
			} else {
				d.writeInt(((Integer) fields[i]).intValue());
			}
		}
		DataOutputStream out = new DataOutputStream(other.getOutputStream());
		out.writeInt(body.size());
		body.writeTo(out);
		out.flush();
		DataInputStream in = new DataInputStream(other.getInputStream());
		byte[] reply = new byte[in.readInt()];
		in.readFully(reply);
		return new DataInputStream(new ByteArrayInputStream(reply));
	}

	/** The other hero registers on his own connection; his id. */
	public static int registerOther(Socket other, String name) throws IOException {
		DataInputStream reply = ask(other, 1100100, new Object[] { name, "пароль", 1, 0 });
		assertEquals(1100101, reply.readInt());
		return reply.readInt();
	}

	/** His hero logs in anew on this client; the world sync of the one before stops first. */
	static void register(String name, int race) {
		if (GlobalMapSync.instance != null) {
			GlobalMapSync.instance.pause(0);
		}
		GameController.register(name, "пароль", race, 0);
	}

	/**
	 * Chooses a row as a click does: ListMenu posts it to the game loop, where the deal list also
	 * rebuilds itself while its countdown runs; the row runs there, not beside such a rebuild.
	 */
	static MenuScreen choose(MenuScreen menu, String label) throws InterruptedException {
		for (int i = 0; i < menu.itemNames.length; i++) {
			if (menu.itemNames[i].endsWith(label)) {
				final CountDownLatch chosen = new CountDownLatch(1);
				MenuController.instance.screens.postEvent(menu, 7, Integer.valueOf(i));
				MenuController.instance.screens.postEvent(new EventAdapter() {
					@Override
					public void onClick() {
						chosen.countDown();
					}
				}, 16, null);
				assertTrue(chosen.await(60, TimeUnit.SECONDS));
				return MenuController.instance.getCurrent();
			}
		}
		fail("no row " + label + " in menu " + menu.hideScores());
		return null;
	}

	private static boolean has(String itemName) {
		for (int i = 0; i < Hero.defaultInstance.buffs.size(); i++) {
			if (((MobType) Hero.defaultInstance.buffs.elementAt(i)).getDisplayName().endsWith(itemName)) {
				return true;
			}
		}
		return false;
	}

	/** The text a message screen shows. */
	static String shownText(MenuScreen screen) throws Exception {
		java.lang.reflect.Field text = MenuScreen.class.getDeclaredField("pendingText");
		text.setAccessible(true);
		return (String) text.get(screen);
	}

	/** The gold the other side of his first deal offers, -1 without a deal. */
	private static long offered() {
		Hero hero = Hero.defaultInstance;
		return hero.entries.size() == 0 ? -1 : ((BattleMatch) hero.entries.elementAt(0)).opponentOf(hero.id).score;
	}

	@Test
	public void bothAgreeAndTheSwordAndTheGoldChangeHands() throws Exception {
		registerOther(other, "Торговец");
		register("Покупатель", 0);
		int gold = Hero.defaultInstance.gold;
		assertTrue(has("Деревянный меч"));

		// the other hero opens the deal and offers 30 gold
		DataInputStream reply = ask(other, 4360010, new Object[] { Hero.defaultInstance.id });
		assertEquals(4360011, reply.readInt());
		int dealId = reply.readInt();
		assertEquals(4360021, ask(other, 4360020, new Object[] { dealId, 30L }).readInt());

		// the deal comes with his next event block (world sync) and shows in the world menu
		for (int i = 0; i < 1200 && offered() != 30; i++) {
			Thread.sleep(50);
		}
		// the map's deals panel names the other trader, once the new deal's mark stops blinking
		Thread.sleep(2000);
		java.lang.reflect.Field widths = app.GameScreen2.class.getDeclaredField("itemWidths");
		widths.setAccessible(true);
		String trader = ((BattleMatch) Hero.defaultInstance.entries.elementAt(0)).opponentOf(Hero.defaultInstance.id).getLabel();
		assertEquals(GameController.smallFont.textWidth(trader), ((int[]) widths.get(GameController.playerManager))[0]);
		MenuController.instance.openMenu(36);
		MenuScreen deal = choose(choose(MenuController.instance.getCurrent(), "Сделки"), "Торговец");
		assertEquals(239, deal.hideScores());
		assertEquals("Золото 30\u027c\u027d", deal.itemNames[4]);
		deal = choose(choose(deal, "Добавить вещь"), "Деревянный меч");
		assertEquals(239, deal.hideScores());
		assertEquals("Деревянный меч", deal.itemNames[2]);

		// each may agree once the other's last change is 3 s old
		Thread.sleep(3100);
		reply = ask(other, 4360040, new Object[] { dealId, Boolean.TRUE });
		assertEquals(4360041, reply.readInt());
		// he agrees last: «Обмен с Торговец состоялся» shows, then the deal leaves his list
		assertEquals("Обмен с Торговец состоялся", shownText(choose(deal, "Согласен?")));
		assertEquals(gold + 30, Hero.defaultInstance.gold);
		assertTrue(!has("Деревянный меч"));
		for (int i = 0; i < 1200 && Hero.defaultInstance.entries.size() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, Hero.defaultInstance.entries.size());
	}

	/** A hero who refuses trades: «Торговать» on his card opens no deal and the card stays. */
	@Test
	public void aHeroWhoRefusesTradesIsDeclined() throws Exception {
		int id = registerOther(other, "Отшельник");
		assertEquals(1458001, ask(other, 1458000, new Object[] { 0, 1 }).readInt());
		register("Гость", 0);

		GameController.sendRequestCode(id, 0);
		assertEquals(63, MenuController.instance.getCurrent().hideScores());
		choose(MenuController.instance.getCurrent(), "Торговать");

		assertEquals(63, MenuController.instance.getCurrent().hideScores());
		assertEquals(0, Hero.defaultInstance.entries.size());
	}

	/** Within 3 s of the other side's last change he can't agree: the row counts down, nothing is agreed. */
	@Test
	public void noAgreementWithinTheGuardInterval() throws Exception {
		registerOther(other, "Меняла");
		register("Спешащий", 1);
		DataInputStream reply = ask(other, 4360010, new Object[] { Hero.defaultInstance.id });
		assertEquals(4360011, reply.readInt());
		// he changes his offer while the stand-in's clock is a minute ahead: for the stand-in and
		// the client his change stays within the guard for a minute, however slow the machine
		TestClock.setAhead(60000L);
		try {
			assertEquals(4360021, ask(other, 4360020, new Object[] { reply.readInt(), 10L }).readInt());
		} finally {
			TestClock.setAhead(0L);
		}
		for (int i = 0; i < 1200 && offered() != 10; i++) {
			Thread.sleep(50);
		}
		MenuController.instance.openMenu(36);
		MenuScreen deal = choose(choose(MenuController.instance.getCurrent(), "Сделки"), "Меняла");
		assertTrue(deal.itemNames[5].startsWith("("));

		choose(deal, "Согласен?");
		BattleMatch match = (BattleMatch) Hero.defaultInstance.entries.elementAt(0);
		assertTrue(!match.sideById(Hero.defaultInstance.id).ready);
	}
}
