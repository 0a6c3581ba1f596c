/*
 * Opens the game socket for the given port on its own thread and stores it in
 * GameController.socketConnection; connecting stays true until run ends either way, and connected
 * turns true only when opening succeeds.
 */
package app;

import app.game.Screen;
import java.io.IOException;

final class SocketConnector implements Runnable {
	/** Номер порта
	 */
	private int port;
	
	/**
	 * Флаг: подключено или еще нет 
	 */
	public boolean connected;

	/**
	 * Флаг: идёт подключение
	 */
	public boolean connecting;

	SocketConnector(final int port) {
		this.port = port;
		this.connected = false;
		this.connecting = true;
	}

	public final void run() {
		this.connecting = true;

		try {
			GameController.socketConnection = (javax.connection.SocketConnection) Screen.openConnection("socket://server.example:" + Integer.toString(this.port));
			this.connected = true;
		} catch (final IOException ex) {
			ex.printStackTrace();
		} finally {
			this.connecting = false;
		}
	}
}
