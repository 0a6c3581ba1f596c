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

	/**
	 * A monster attacked on the map: the battle comes from the stand-in, the player's tap sends
	 * the hero to a point, then he and the monster fight, the monster falls, the map comes back
	 * with the gold won, and the battle shows in the records and replays to its end.
	 */
	@Test
	public void monsterFightRunsToItsEndAndReplays() throws Exception {
		int gold = Hero.defaultInstance.stunTimer;
		NetworkFacade.createFightWithMob(0);
		assertEquals(7, StateManager.instance.getState());
		Battle battle = NetworkFacade.getWorld();
		assertEquals("Крыса", battle.getUnit(2).label);
		Unit hero = battle.findPlayerUnit();
		int startX = hero.x;
		// a tap away from the monster: the hero walks there first
		BattleScreen.view.onPointerDragged(hero.x - 60 - GameController.mapViewport.getX(), hero.y - GameController.mapViewport.getY());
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

		MenuController.instance.openMenu(64);
		assertEquals(1, Config.Session.battles.length);
		assertEquals("Победа", Config.Session.battles[0].title);

		NetworkFacade.login(Config.Session.battles[0].tooltip);
		assertEquals(10, StateManager.instance.getState());
		play(10, 120000L);
		assertEquals(4, StateManager.instance.getState());
		assertTrue(NetworkFacade.getWorld().isBattleOver());
	}

	/** The village is a peace zone: attacking the hero standing next to you there starts no battle. */
	@Test
	public void noDuelInAPeaceZone() {
		Battle before = NetworkFacade.getWorld();
		NetworkFacade.createFightWithPlayer(neighbourId);
		assertEquals(4, StateManager.instance.getState());
		assertSame(before, NetworkFacade.getWorld());
	}
}
