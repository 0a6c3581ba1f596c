package app.anim;

import app.GameController;
import app.MainMidlet;
import app.core.GameUtils;
import javax.connection.SocketConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import server.GameServer;

/**
 * Test base of the job tests: the stand-in server in-process on a free port and the client,
 * headless, started against it and tapped through the splash to the start menu; both stop after the class.
 */
public abstract class StandInClient {
	static GameServer server;
	static MainMidlet midlet;

	@BeforeClass
	public static void startStandInAndClient() throws Exception {
		System.setProperty("java.awt.headless", "true");
		server = new GameServer(0);
		server.start();
		GameController.socketConnection = new SocketConnection("127.0.0.1", server.getPort());
		midlet = new MainMidlet();
		midlet.a();
		tapThrough();
	}

	@AfterClass
	public static void stopClientAndStandIn() {
		MenuController.instance.current = null;
		midlet.destroy();
		server.close();
	}

	/** Taps through the splash of a headless start until the start menu is up. */
	static void tapThrough() throws InterruptedException {
		for (int i = 0; i < 20 && MenuController.instance.getCurrent() == null; i++) {
			GameController.tickTimer.onPointerDragged(0, 0);
		}
		for (int i = 0; i < 1200 && MenuController.instance.getCurrent() == null; i++) {
			Thread.sleep(50); // the splash may end on the game loop's clock: startMidlet runs there then
		}
	}

	/** Opens a menu and runs the frames that show it. */
	static MenuScreen open(int id) throws Exception {
		MenuController.instance.openMenu(id);
		frames();
		return MenuController.instance.getCurrent();
	}

	/** Chooses a row of the current menu and runs the frames that follow. */
	static MenuScreen choose(int row) throws Exception {
		MenuController.instance.sendOption(row);
		frames();
		return MenuController.instance.getCurrent();
	}

	/** Thirty game-loop frames of the menu host: the clock, then its tick. */
	static void frames() throws Exception {
		for (int i = 0; i < 30; i++) {
			Thread.sleep(10);
			GameUtils.updateTimer();
			MenuController.instance.screens.tick();
		}
	}
}
