package app.anim;

import app.GameController;
import app.MainMidlet;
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
}
