package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.GameController;
import app.GameScreen;
import app.PacketWriter;
import app.StateManager;
import app.anim.Config;
import app.anim.MenuController;
import app.anim.TradeTest;
import app.clan.BattleConfirmMenu;
import app.core.GameUtils;
import app.game.Header;
import app.game.Hero;
import app.game.MobType;
import app2.Battle;
import app2.NetworkFacade;
import app2.ObjectData;
import app2.TestLeader;
import app2.Unit;
import game.sprite.SpriteTable;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;
import javax.connection.SocketConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import server.GameServer;
import server.TestClock;
import server.TestWear;

public class FightTest {
	private static GameServer server;
	private static Socket neighbour;
	private static int neighbourId;

	@BeforeClass
	public static void logIn() throws Exception {
		server = new GameServer(0);
		server.start();
		GameController.socketConnection = new SocketConnection("127.0.0.1", server.getPort());
		GameController.gameScreen = new GameScreen();
		GameController.gameScreen.getComponent().setSize(940, 620); // the window's size: the map widget takes clicks
		GameController.restoreState();
		GameController.loadResources();
		GameController.register("Боец", "пароль", 0, 0);
		// another player comes into the village from a client of his own
		neighbour = new Socket("127.0.0.1", server.getPort());
		neighbourId = TradeTest.registerOther(neighbour, "Сосед");
	}

	@AfterClass
	public static void stop() throws IOException {
		neighbour.close();
		server.close();
	}

	/** One of his items, by name. */
	private static MobType mine(String name) {
		Vector items = Hero.defaultInstance.buffs;
		int i = 0;
		while (!((MobType) items.elementAt(i)).getFullName().equals(name)) {
			i++;
		}
		return (MobType) items.elementAt(i);
	}

	/** The request the inventory sends for one of his items ({index, uid}: 4310000 «Надеть», 4332000 «Использовать»). */
	public static void item(int opcode, String name) throws IOException {
		PacketWriter packet = new PacketWriter();
		packet.writeInt(opcode);
		packet.output.writeInt(Hero.defaultInstance.buffs.indexOf(mine(name)));
		packet.output.writeLong(mine(name).uid);
		GameController.receive(packet);
		assertEquals(opcode + 1, packet.input.readInt());
		GameController.applyResponse(packet);
	}

	/** Runs the battle screen as the game loop does until the state is no longer the battle's. */
	private static void play(int state, long ms) throws InterruptedException {
		long until = System.currentTimeMillis() + ms;
		while (StateManager.instance.getState() == state && System.currentTimeMillis() < until) {
			GameController.updateTimers();
			BattleScreen.view.onShow();
			Thread.sleep(20);
		}
	}

	/** World-map frames (GameScreen2 and the menu host) as the game loop runs them, while on the map. */
	private static void frames(int count) throws InterruptedException {
		for (int i = 0; i < count && StateManager.instance.getState() == 4; i++) {
			GameUtils.updateTimer();
			GameController.playerManager.tick();
			MenuController.instance.screens.tick();
			Thread.sleep(10);
		}
	}

	/** Both heroes go through the village's east exit; the forest is loaded. */
	private static void toTheForest() throws IOException {
		assertEquals(1130001, TradeTest.ask(neighbour, 1130000, new Object[] { Byte.valueOf((byte) 0) }).readInt());
		assertTrue(GameController.tryEnter(0));
		GameController.playerManager.onShow();
	}

	/** Both heroes go back through the forest's west exit (the other tests fight in the village). */
	private static void backToTheVillage() throws IOException {
		TradeTest.ask(neighbour, 1130000, new Object[] { Byte.valueOf((byte) 2) });
		GameController.tryEnter(2);
		GameController.playerManager.onShow();
	}

	/** A hero's figure on the map, or null. */
	public static game.sprite.Sprite figure(int heroId) {
		game.sprite.Sprite him = null;
		for (int i = 0; i < SpriteTable.instance.sprites.size(); i++) {
			game.sprite.Sprite sprite = (game.sprite.Sprite) SpriteTable.instance.sprites.elementAt(i);
			him = sprite.spriteId == heroId ? sprite : him;
		}
		return him;
	}

	/** A click (press and release) on the neighbour's figure on the map. */
	private static void clickTheNeighbour() throws InterruptedException {
		game.sprite.Sprite him = figure(neighbourId);
		int x = him.x - GameController.mapViewport.getX(), y = him.y - 20 - GameController.mapViewport.getY();
		GameController.playerManager.onPointerDragged(x, y);
		frames(2);
		GameController.playerManager.onPointerMoved(x, y);
	}

	/** A tap on the battle screen at a point of the map. */
	private static void tap(int x, int y) {
		BattleScreen.view.onPointerDragged(x - GameController.mapViewport.getX(), y - GameController.mapViewport.getY());
	}

	/** A won fight over the rat (level 1) brings 50 experience, and a level once it reaches what the next takes. */
	private static void assertRatWinCounted(int xp, int need, int level) {
		boolean up = xp + 50 >= need;
		assertEquals(up ? level + 1 : level, Hero.defaultInstance.level);
		assertEquals(up ? xp + 50 - need : xp + 50, Hero.defaultInstance.experience);
	}

	/**
	 * A monster attacked on the map: the battle comes from the stand-in, the player's tap sends
	 * the hero to a point, then he and the monster fight, the monster falls, the map comes back
	 * with the gold and experience won, and the battle shows in the records and replays to its end.
	 */
	@Test
	public void monsterFightRunsToItsEndAndReplays() throws Exception {
		int gold = Hero.defaultInstance.gold;
		int xp = Hero.defaultInstance.experience, need = Hero.defaultInstance.experienceNeeded, level = Hero.defaultInstance.level;
		NetworkFacade.createFightWithMob(0);
		assertEquals(7, StateManager.instance.getState());
		Battle battle = NetworkFacade.getWorld();
		assertEquals("Крыса", battle.getUnit(2).label);
		Unit hero = battle.findPlayerUnit();
		int startX = hero.x;
		// a tap away from the monster: the hero walks there first
		tap(hero.x - 60, hero.y);
		// the battle runs until he is there (a long limit: a slow machine runs fewer frames)
		long until = System.currentTimeMillis() + 60000L;
		while (battle.findPlayerUnit().x >= startX - 30 && System.currentTimeMillis() < until) {
			play(7, 20L);
		}
		assertTrue("the hero went where he was sent", battle.findPlayerUnit().x < startX - 30);
		play(7, 120000L);

		assertEquals(4, StateManager.instance.getState());
		assertTrue(battle.isBattleOver());
		assertNull("the monster left the field", battle.getUnit(2));
		assertTrue("the hero stands", battle.findPlayerUnit().hp > 0);
		assertEquals(gold + 5, Hero.defaultInstance.gold);
		assertRatWinCounted(xp, need, level);

		MenuController.instance.openMenu(64);
		assertEquals("Победа", Config.Session.battles[0].title);

		NetworkFacade.login(Config.Session.battles[0].tooltip);
		assertEquals(10, StateManager.instance.getState());
		play(10, 120000L);
		assertEquals(4, StateManager.instance.getState());
		assertTrue(NetworkFacade.getWorld().isBattleOver());
	}

	/**
	 * An ability: a tap on his own unit picks the first of his roster, a tap on the monster casts
	 * it there; the stand-in sends it as the step command the client simulates: the hero walks into
	 * its range, a charge is spent and the monster is hurt while still out of a blow's reach.
	 */
	@Test
	public void abilityHurtsTheMonsterFromAfar() throws Exception {
		int xp = Hero.defaultInstance.experience, need = Hero.defaultInstance.experienceNeeded, level = Hero.defaultInstance.level;
		NetworkFacade.createFightWithMob(0);
		Battle battle = NetworkFacade.getWorld();
		Unit hero = battle.findPlayerUnit();
		tap(hero.x, hero.y - 10);
		assertTrue(battle.selecting);
		tap(battle.getUnit(2).x, battle.getUnit(2).y - 10);
		long until = System.currentTimeMillis() + 60000L;
		while (battle.getUnit(2).hp == 20 && System.currentTimeMillis() < until) {
			play(7, 20L);
		}
		assertEquals("a charge spent", 2, ((ObjectData) battle.getRoster().entries.get(new Byte((byte) 0))).level);
		Unit rat = battle.getUnit(2), own = battle.findPlayerUnit();
		assertTrue("hurt from afar (a blow reaches 30)", Math.hypot(rat.x - own.x, rat.y - own.y) > 60);
		play(7, 120000L);
		assertEquals(4, StateManager.instance.getState());
		assertRatWinCounted(xp, need, level);
	}

	/**
	 * The village is a peace zone: the card of the hero standing next to you, opened by a click on
	 * his figure, says so (DuelMenu then refuses «Напасть»), and an attack on him there starts no battle.
	 */
	@Test
	public void noDuelInAPeaceZone() throws Exception {
		Config.session.noAttackZone = false;
		frames(30); // his figure is drawn
		clickTheNeighbour();
		assertTrue(Config.session.noAttackZone);
		Battle before = NetworkFacade.getWorld();
		NetworkFacade.createFightWithPlayer(neighbourId);
		assertEquals(4, StateManager.instance.getState());
		assertSame(before, NetworkFacade.getWorld());
	}

	/**
	 * Out of the peace zone, the hero who walks by the arrow keys chooses «Напасть» on the card of
	 * the hero beside him and touches him (within his reach): a duel offer (1392000), which the
	 * other takes by attacking back; the battle reaches this client with its next world sync. Both
	 * in their jackets and at full health, the other strikes first and wins; the things the hero
	 * wears, worn down by his fall, are mended at once for gold, as his auto-repair switch asks.
	 * A minute on the map gives part of his health back: the next fight starts with more than the 1
	 * hit point the fall left, below his full health, which is his unit's maximum.
	 */
	@Test
	public void touchedAfterTheCardsAttackADuelStartsAndTheLosersThingsAreRepaired() throws Exception {
		MenuController.instance.screens.setPaused(false); // as startMidlet leaves it after the splash
		MenuController.instance.openMenu(71);
		MenuController.instance.sendOption(11); // «Авто-починка»
		item(4310000, "Деревянный меч");
		item(4310000, "Кожаная куртка");
		TestWear.put(server, "Сосед", "Кожаная куртка");
		int gold = Hero.defaultInstance.gold;
		toTheForest();
		try {
			TestClock.setAhead(5 * 60000L); // minutes on the map: both heal to full
			int x = Hero.defaultInstance.x;
			GameController.playerManager.onRightPressed(); // the right arrow: a step away from him
			for (int i = 0; i < 500 && Hero.defaultInstance.x < x + 20; i++) {
				frames(1);
			}
			GameController.playerManager.onRightReleased();
			GameController.sendRequestCode(neighbourId, 0);
			frames(30);
			MenuController.instance.getCurrent().onResize(3); // «Напасть»
			frames(30);
			MenuController.instance.getCurrent().onFocusChange(true, false); // «Да»: «Коснись врага!»
			for (int i = 0; i < 3000 && (i < 50 || GameController.playerManager.movePath.targetId >= 0); i++) {
				frames(1); // until his touch has sent the offer (the target is dropped after it)
			}
			assertEquals("he accepts the offer", 1392001, TradeTest.ask(neighbour, 1392000, new Object[] { Hero.defaultInstance.id, x, (int) Hero.defaultInstance.y }).readInt());
			frames(1000);
			assertEquals(7, StateManager.instance.getState());
			play(7, 120000L);

			assertEquals(4, StateManager.instance.getState());
			assertEquals(30, mine("Деревянный меч").durability);
			assertEquals(40, mine("Кожаная куртка").durability);
			assertTrue(Hero.defaultInstance.gold < gold);

			TestClock.setAhead(6 * 60000L); // one more minute on the map: part of his health back
			NetworkFacade.createFightWithMob(0); // the wolf
			Unit unit = NetworkFacade.getWorld().findPlayerUnit();
			long hp = unit.hp;
			assertEquals("his unit's maximum is his full health", Hero.defaultInstance.maxEnergy, unit.maxHp);
			play(7, 120000L);
			assertTrue("the next fight starts with the health regained", hp > 1 && hp < unit.maxHp);
		} finally {
			TestClock.setAhead(0L);
			// back in the village (the other tests fight there), with the potion's health
			item(4332000, "Зелье здоровья");
			backToTheVillage();
		}
	}

	/**
	 * By the mouse, out of his reach: a click on the other hero's figure opens his card, and
	 * «Напасть» → «Да» walks the hero to him once the dialog has closed; his touch sends the duel
	 * offer (1392000), which the other sees in his list of offers (1394000) and refuses (1393000).
	 */
	@Test
	public void attackChosenByTheMouseWalksTheHeroToHimAndSendsTheOffer() throws Exception {
		MenuController.instance.screens.setPaused(false); // as startMidlet leaves it after the splash
		toTheForest();
		try {
			int x = Hero.defaultInstance.x;
			GameController.playerManager.onRightPressed(); // the right arrow: out of his reach
			for (int i = 0; i < 500 && Hero.defaultInstance.x < x + 80; i++) {
				frames(1);
			}
			GameController.playerManager.onRightReleased();
			frames(30);
			clickTheNeighbour(); // his card
			frames(30);
			MenuController.instance.getCurrent().onResize(3); // «Напасть»
			frames(30);
			MenuController.instance.getCurrent().onFocusChange(true, false); // «Да»
			for (int i = 0; i < 3000 && (i < 50 || GameController.playerManager.navigator.activePath != null); i++) {
				frames(1); // until the walk ends
			}
			assertTrue("he walked up to him", Hero.defaultInstance.x < x + 50);
			java.io.DataInputStream offers = TradeTest.ask(neighbour, 1394000, new Object[0]);
			assertEquals(1394001, offers.readInt());
			assertEquals("the offer went out", 1, offers.readInt());
		} finally {
			TradeTest.ask(neighbour, 1393000, new Object[] { Hero.defaultInstance.id });
			backToTheVillage();
			frames(100); // the menu host settles
		}
	}

	/**
	 * Helping a hero in his battle: the neighbour fights a monster in the forest; the world sync
	 * shows him standing in his battle, and beside him (key mode) the opponent dialog opens
	 * (1323000, menu 246); its «Да» (1321000) puts the hero into that battle, fought to its end.
	 * His unit stands away from the fight (as the stand-in, which ends the battle, has it too: the
	 * battle fetched anew shows it there) until a tap on the monster sends it there to strike.
	 * Each hero is his own owner on the same side: each screen marks only its own hero's unit.
	 */
	@Test
	public void besideANeighbourInHisBattleTheHeroHelpsHim() throws Exception {
		MenuController.instance.screens.setPaused(false); // as startMidlet leaves it after the splash
		toTheForest();
		try {
			int x = Hero.defaultInstance.x, y = Hero.defaultInstance.y;
			// the neighbour and the wolf fight 60 px east of him
			assertEquals(1391001, TradeTest.ask(neighbour, 1391000, new Object[] { 0, x + 60, y, x + 60, y }).readInt());
			GameController.playerManager.onRightPressed(); // an arrow key: key mode
			GameController.playerManager.onRightReleased();
			for (int i = 0; i < 1000 && !(MenuController.instance.getCurrent() instanceof BattleConfirmMenu); i++) {
				frames(1);
			}
			frames(30); // the dialog shows
			BattleConfirmMenu help = (BattleConfirmMenu) MenuController.instance.getCurrent();
			assertEquals(neighbourId, help.targetId);
			help.onFocusChange(true, false); // «Да»
			for (int i = 0; i < 500 && MenuController.instance.screens.isBusy2(); i++) {
				GameUtils.updateTimer(); // the menu host over the battle: the dialog closes
				MenuController.instance.screens.tick();
				Thread.sleep(10);
			}
			assertEquals(7, StateManager.instance.getState());
			assertEquals("Сосед", NetworkFacade.getWorld().getUnit(1).label);
			play(7, 500L);
			Battle joined = NetworkFacade.getWorld();
			assertEquals("the neighbour's unit is an ally's here", 0, joined.getUnit(1).compareTeam(joined));
			// the neighbour's screen: his battle as his client fetches it
			DataInputStream his = TradeTest.ask(neighbour, 1390000, new Object[0]);
			assertEquals(1390001, his.readInt());
			new Header().read(his);
			// a reply cut inside the header is an error, not a header without its title
			assertThrows(RuntimeException.class, () -> new Header().read(new DataInputStream(new ByteArrayInputStream(new byte[4]))));
			assertEquals("his player's unit is his", "Сосед", TestLeader.of(new Battle(GameController.currentMap, his, new Object())).label);
			NetworkFacade.fetchBattle(); // the battle fetched anew (1390000)
			Battle battle = NetworkFacade.getWorld();
			assertEquals("his unit stood where he joined", Hero.defaultInstance.x, battle.findPlayerUnit().x);
			tap(battle.getUnit(2).x, battle.getUnit(2).y - 10);
			long until = System.currentTimeMillis() + 60000L;
			boolean struck = false;
			while (!struck && battle.getUnit(2) != null && System.currentTimeMillis() < until) {
				play(7, 20L);
				struck = battle.findPlayerUnit().timed && battle.findPlayerUnit().seq == 2;
			}
			assertTrue("his unit reached the wolf and strikes it", struck);
			play(7, 120000L);
			assertEquals(4, StateManager.instance.getState());
			for (int i = 0; i < 1000 && TradeTest.ask(neighbour, 1300100, new Object[] { 0 }).readInt() != 1300110; i++) {
				// the neighbour's client reads his battle to its end, which frees him
			}
		} finally {
			backToTheVillage();
			frames(100); // the menu host settles
		}
	}
}
