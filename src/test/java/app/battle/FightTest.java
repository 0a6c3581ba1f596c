package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.GameController;
import app.GameScreen;
import app.StateManager;
import app.anim.Config;
import app.anim.MenuController;
import app.game.Hero;
import app2.Battle;
import app2.NetworkFacade;
import app2.ObjectData;
import app2.Unit;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import javax.connection.SocketConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import server.GameServer;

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
		GameController.restoreState();
		GameController.loadResources();
		GameController.register("Боец", "пароль", 0, 0);
		// another player comes into the village from a client of his own
		neighbour = new Socket("127.0.0.1", server.getPort());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream request = new DataOutputStream(body);
		request.writeInt(1100100);
		request.writeUTF("Сосед");
		request.writeUTF("пароль");
		request.writeInt(1);
		request.writeInt(0);
		DataOutputStream out = new DataOutputStream(neighbour.getOutputStream());
		out.writeInt(body.size());
		body.writeTo(out);
		DataInputStream in = new DataInputStream(neighbour.getInputStream());
		in.readInt(); // length
		assertEquals(1100101, in.readInt());
		neighbourId = in.readInt();
	}

	@AfterClass
	public static void stop() throws IOException {
		neighbour.close();
		server.close();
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

	/** A tap on the battle screen at a point of the map. */
	private static void tap(int x, int y) {
		BattleScreen.view.onPointerDragged(x - GameController.mapViewport.getX(), y - GameController.mapViewport.getY());
	}

	/** A won fight over the rat (level 1) brings 50 experience, and a level once it reaches what the next takes. */
	private static void assertRatWinCounted(int xp, int need, int level) {
		boolean up = xp + 50 >= need;
		assertEquals(up ? level + 1 : level, Hero.defaultInstance.thirst);
		assertEquals(up ? xp + 50 - need : xp + 50, Hero.defaultInstance.pendingCount);
	}

	/**
	 * A monster attacked on the map: the battle comes from the stand-in, the player's tap sends
	 * the hero to a point, then he and the monster fight, the monster falls, the map comes back
	 * with the gold and experience won, and the battle shows in the records and replays to its end.
	 */
	@Test
	public void monsterFightRunsToItsEndAndReplays() throws Exception {
		int gold = Hero.defaultInstance.stunTimer;
		int xp = Hero.defaultInstance.pendingCount, need = Hero.defaultInstance.wood, level = Hero.defaultInstance.thirst;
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
		assertEquals(gold + 5, Hero.defaultInstance.stunTimer);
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
		int xp = Hero.defaultInstance.pendingCount, need = Hero.defaultInstance.wood, level = Hero.defaultInstance.thirst;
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
		assertTrue("hurt from afar", Math.abs(battle.getUnit(2).x - battle.findPlayerUnit().x) > 60);
		play(7, 120000L);
		assertEquals(4, StateManager.instance.getState());
		assertRatWinCounted(xp, need, level);
	}

	/**
	 * The village is a peace zone: the card of the hero standing next to you says so (DuelMenu
	 * then refuses «Напасть»), and an attack on him there starts no battle.
	 */
	@Test
	public void noDuelInAPeaceZone() {
		GameController.sendRequestCode(neighbourId, 0);
		assertTrue(Config.session.noAttackZone);
		Battle before = NetworkFacade.getWorld();
		NetworkFacade.createFightWithPlayer(neighbourId);
		assertEquals(4, StateManager.instance.getState());
		assertSame(before, NetworkFacade.getWorld());
	}
}
