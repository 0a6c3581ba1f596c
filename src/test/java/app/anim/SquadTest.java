package app.anim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.GameController;
import app.GlobalMapSync;
import app.battle.FightTest;
import app.game.Hero;
import app.message.MessageQueue;
import java.io.IOException;
import java.net.Socket;
import java.util.function.Predicate;
import javax.connection.SocketConnection;
import javax.graphics.render.Sprite;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import server.TestClock;

/** Отряд, соседи, карточка героя и вызовы на дуэль: второй герой шлёт свои запросы сам. */
public class SquadTest extends StandInClient {
	private static Socket other;

	@BeforeClass
	public static void start() throws Exception {
		other = new Socket("127.0.0.1", server.getPort());
	}

	@AfterClass
	public static void stop() throws IOException {
		other.close();
	}

	/** Waits (world sync) until the current menu is the one with this id. */
	private static MenuScreen waitForMenu(int id) throws InterruptedException {
		for (int i = 0; i < 1200 && MenuController.instance.getCurrent().hideScores() != id; i++) {
			Thread.sleep(50);
		}
		return MenuController.instance.getCurrent();
	}

	private static void waitForOffers(int n) throws InterruptedException {
		for (int i = 0; i < 1200 && MessageQueue.INSTANCE.size() != n; i++) {
			Thread.sleep(50);
		}
	}

	/** The other, outside the peace zone, offers a duel to a new hero named me; returns the hero's id. */
	private static int offerDuel(String him, String me) throws Exception {
		TradeTest.registerOther(other, him);
		assertEquals(1130001, TradeTest.ask(other, 1130000, new Object[] { Byte.valueOf((byte) 0) }).readInt());
		TradeTest.register(me, 0);
		assertTrue(GameController.tryEnter(0));
		assertEquals(1392008, TradeTest.ask(other, 1392000, new Object[] { Hero.defaultInstance.id, 100, 100 }).readInt());
		waitForOffers(1);
		return Hero.defaultInstance.id;
	}

	/** Waits (world sync, map frames) until the figure of this hero is as asked; false if it never is. */
	private static boolean waitForFigure(int heroId, Predicate<game.sprite.Sprite> asked) throws InterruptedException {
		for (int i = 0; i < 1200; i++) {
			game.sprite.Sprite figure = FightTest.figure(heroId);
			if (figure != null && asked.test(figure)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void theInvitedHeroAcceptsAndBothAreInTheSquadUntilHeLeaves() throws Exception {
		int leader = TradeTest.registerOther(other, "Вожак");
		TradeTest.register("Новичок", 0);
		assertEquals(2, Hero.defaultInstance.kind);
		// his world sync (1400000: short map, short 1, the point {short x, short y, byte dir}): a step to the next cell
		int x = Hero.defaultInstance.x + 36;
		TradeTest.ask(other, 1400000, new Object[] { Byte.valueOf((byte) 0), Boolean.FALSE, GameController.currentMap.id << 16 | 1, x << 16 | Hero.defaultInstance.y, Byte.valueOf((byte) 1) });
		assertTrue(waitForFigure(leader, f -> f.x == x));

		assertEquals(7900001, TradeTest.ask(other, 7900000, new Object[] { Hero.defaultInstance.id }).readInt());
		waitForMenu(166).onFocusChange(true, false);

		assertEquals(0, Hero.defaultInstance.kind);
		assertEquals(2, Hero.defaultInstance.table.length);
		MenuController.instance.openMenu(36);
		MenuScreen squad = TradeTest.choose(MenuController.instance.getCurrent(), "Отряд");
		assertArrayEquals(new String[] { "(1)Вожак", "(1)Новичок" }, squad.itemNames);
		assertTrue("the squad-mate a cell away is marked", waitForFigure(leader, f -> (f.frame & 4) != 0));

		// he leaves: the squad of one is no more
		TradeTest.choose(TradeTest.choose(squad, "Новичок"), "Покинуть отряд").onFocusChange(true, false);
		assertEquals(2, Hero.defaultInstance.kind);
		assertTrue("out of the squad, unmarked", waitForFigure(leader, f -> (f.frame & 4) == 0));
		assertEquals(7940002, TradeTest.ask(other, 7940000, new Object[0]).readInt());
		// the same one may not invite him again at once: the stand-in's clock set back a minute keeps
		// its pause unpassed, however slow the machine
		TestClock.setAhead(-60000L);
		try {
			assertEquals(7900004, TradeTest.ask(other, 7900000, new Object[] { Hero.defaultInstance.id }).readInt());
		} finally {
			TestClock.setAhead(0L);
		}
	}

	/** The world menu: a neighbour's row opens his card with his name and level; the mentees list. */
	@Test
	public void aNeighboursRowOpensHisCardAndTheMenteesOpen() throws Exception {
		TradeTest.registerOther(other, "Сосед");
		TradeTest.register("Путник", 1);
		MenuController.instance.openMenu(36);
		assertArrayEquals(new String[] { "Подопечные:" }, TradeTest.choose(MenuController.instance.getCurrent(), "Подопечные").itemNames);
		MenuController.instance.openMenu(36);
		MenuScreen card = TradeTest.choose(TradeTest.choose(MenuController.instance.getCurrent(), "Соседи"), "Сосед");
		assertEquals(63, card.hideScores());
		assertEquals("Сосед", Config.session.viewedHero.name);
		assertEquals(1, Config.session.viewedLevel);
	}

	/** Outside the peace zone an attack on a hero is a duel offer; he sees it until it is withdrawn. */
	@Test
	public void aDuelOfferShowsOnTheOtherSideUntilItIsWithdrawn() throws Exception {
		int me = offerDuel("Задира", "Тихоня");
		MenuController.instance.openMenu(36);
		MenuScreen duels = TradeTest.choose(MenuController.instance.getCurrent(), "Нападения");
		assertEquals(250, duels.hideScores());
		assertEquals(2, duels.itemNames.length);
		GameController.smallFont.draw(Sprite.createBlank(300, 20).createPainter(), duels.itemNames[1], 0, 0); // its colour tag is known

		assertEquals(1393001, TradeTest.ask(other, 1393000, new Object[] { me }).readInt());
		waitForOffers(0);
		assertEquals(0, MessageQueue.INSTANCE.size());
	}

	/** The duel list asked for over a lost connection is empty: the neighbour just listed is no offer. */
	@Test
	public void aDuelListLostOnTheWayShowsNoNeighbourAsAnOffer() throws Exception {
		offerDuel("Прохожий", "Домосед");
		MenuController.instance.openMenu(36);
		assertEquals(70, TradeTest.choose(MenuController.instance.getCurrent(), "Соседи").hideScores());
		MenuController.instance.openMenu(36);
		GlobalMapSync.instance.pause(0);
		SocketConnection lost = new SocketConnection("127.0.0.1", server.getPort());
		lost.close();
		GameController.socketConnection = lost;
		try {
			MenuScreen duels = TradeTest.choose(MenuController.instance.getCurrent(), "Нападения");
			assertEquals(250, duels.hideScores());
			assertArrayEquals(new String[] { "Дуэли:" }, duels.itemNames);
		} finally {
			GameController.socketConnection = new SocketConnection("127.0.0.1", server.getPort());
		}
	}
}
