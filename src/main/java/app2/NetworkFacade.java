/*
 * Routes command vectors to the active Battle and runs the request and reply exchanges that start,
 * join or replay fights. Two static Battle references share one lock: setCurrent stages a pending
 * Battle, commit promotes it to current, and setWorld replaces the current one outright. Command
 * calls go to the staged Battle when there is one, while the getters read only the current one.
 * Each request method writes a request int and its arguments into a PacketWriter, calls
 * Game.receive, then branches on the first int read back, with a loading screen shown meanwhile.
 */
package app2;

import app.EventQueue;
import app.Game;
import app.MessageOverlay;
import app.PacketWriter;
import app.StateManager;
import app.anim.MenuController;
import app.battle.BattleScreen;
import app.clan.BattleConfirmMenu;
import app.game.Header;
import app.game.Player;

import java.io.IOException;
import java.util.Vector;

public final class NetworkFacade {
	private static final Object lock = new Object();
	private static Battle fallbackWorld = null;
	private static Battle pendingWorld = null;

	public static void setCurrent(Battle instance) {
		synchronized(lock) {
			pendingWorld = instance;
		}
	}

	/**
	 * Only the choice of Battle happens under the lock; enqueueCommands runs after the lock is
	 * released.
	 */
	public static void enqueue(Vector messages) {
		Battle service = null;
		synchronized(lock) {
			if(pendingWorld != null) {
				service = pendingWorld;
			} else {
				service = fallbackWorld;
			}
		}
		service.enqueueCommands(messages);
	}

	public static void dispatch(Vector vector) {
		Battle service = null;
		synchronized (lock) {
			if (pendingWorld != null) {
				service = pendingWorld;
			} else {
				service = fallbackWorld;
			}
		}

		service.appendCommands(vector);
	}

	/**
	 * Returns at once when neither Battle is set; otherwise it appends a vector holding a single
	 * null element.
	 */
	public static void flush() {
		Battle service = null;

		synchronized (lock) {
			if (pendingWorld != null) {
				service = pendingWorld;
			} else {
				service = fallbackWorld;
			}
		}

		if (service == null) {
			return;
		}

		Vector command = new Vector<>();
		command.addElement(null);
		service.appendCommands(command);
	}

	/**
	 * Does nothing when nothing is staged; otherwise the staged Battle takes the current one's
	 * lastTime before it replaces it, and the staged slot is cleared.
	 */
	public static void commit() {
		synchronized (lock) {
			if (pendingWorld == null) {
				return;
			}

			pendingWorld.lastTime = fallbackWorld.lastTime;
			fallbackWorld = pendingWorld;
			pendingWorld = null;
		}
	}

	public static Battle getWorld() {
		synchronized (lock) {
			return fallbackWorld;
		}
	}

	/**
	 * This also drops any staged Battle, so a later commit has nothing to promote.
	 */
	public static void setWorld(Battle instance) {
		synchronized (lock) {
			fallbackWorld = instance;
			pendingWorld = null;
		}
	}

	/**
	 * These getters read only the current Battle and return null when none is set, or an empty
	 * array for the unit lists.
	 */
	public static Unit getLocalPlayer() {
		Battle service = getWorld();
		if (service == null) {
			return null;
		}
		return service.findLeader();

	}

	public static EntryGroup getOverlay() {
		Battle service = getWorld();
		if (service == null) {
			return null;
		}
		return service.getRoster();

	}

	public static Progress getMapData() {
		Battle service = getWorld();
		if (service == null) {
			return null;
		}
		return service.getLocalType();
	}

	public static Unit getEntity(int entityId) {
		Battle service = getWorld();
		if (service == null) {
			return null;
		}
		return service.getUnit(entityId);
	}

	public static Unit[] getPlayers() {
		Battle service = getWorld();
		if (service == null) {
			return new Unit[0];
		}
		return service.getAllUnits();
	}

	public static Unit[] getMonsters() {
		Battle service = getWorld();
		if (service == null) {
			return new Unit[0];
		}
		return service.getRosterUnits();
	}

	/**
	 * Sets state 10 and sends the login string. On reply 4620001 it skips one int, hands the rest
	 * of the reply stream to BattleScreen.battleStream, starts the battle and returns with the
	 * loading screen hidden.
	 */
	public static void login(String login) {
		Game.loadingScreen.show(true);
		StateManager.instance.setState(10);

		PacketWriter packetWriter = new PacketWriter();
		try {
			packetWriter.writeInt(4620000);
			packetWriter.output.writeUTF(login);
			Game.receive(packetWriter);
			int ans;
			if ((ans = packetWriter.input.readInt()) == 4620001) {
				packetWriter.input.readInt();
				BattleScreen.battleStream = packetWriter.input;
				MessageOverlay.instance.hideCount();
				MenuController.instance.screens.onRightSoftPressed();

				BattleScreen.startBattle(packetWriter, true);
				Game.loadingScreen.hide();
				return;
			} else if (ans == 4620003) {
				MessageOverlay.instance.showMessage(packetWriter.input.readUTF());
			} else {
				MessageOverlay.instance.showMessageFor("Запись боя отсутствует", 5000);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		StateManager.instance.setState(4);
		Game.loadingScreen.hide();

	}

	/**
	 * Sends the target id and the local player's position. Reply codes without a case are ignored,
	 * exceptions go to Game.reportError, and the finally block hides the loading screen on every
	 * path.
	 */
	public static void createFightWithPlayer(int targetId) {
		Game.loadingScreen.show(true);
		try {
			PacketWriter packetWriter = new PacketWriter();
			packetWriter.writeInt(1392000);
			packetWriter.output.writeInt(targetId);
			packetWriter.output.writeInt(Player.defaultInstance.x);
			packetWriter.output.writeInt(Player.defaultInstance.y);
			Game.receive(packetWriter);
			switch (packetWriter.input.readInt()) {
			case 1392001:
				EventQueue.instance.readEvents(packetWriter.input);
				break;
			case 1392004:
				MessageOverlay.instance.showMessageFor("Мирная зона", 3000);
				break;
			case 1392005:
				MessageOverlay.instance.showMessageFor("Игрок занят", 3000);
				break;
			case 1392003:
				MessageOverlay.instance.showMessageFor("Автоотказ от боя!", 3000);
				break;
			// This reply shows a message, restarts the game session and moves to state 2.
			case 1392006:
				Game.loadingScreen.hide();
				MessageOverlay.instance.showMessageFor("Нарушена целостность", 4000);
				Game.startGameSession();
				StateManager.instance.setState(2);
				break;
			case 1392008:
				MessageOverlay.instance.showMessage("Отправлен запрос\nна дуэль");
				break;
			case 1392009:
				MessageOverlay.instance.showMessage("Запрос на дуэль\nуже отправлен");
				break;
			}
		} catch (Exception e) {
			Game.reportError("Error in createFightWithPlayer", true, true, e);
		} finally {
			Game.loadingScreen.hide();
		}
	}

	public static void createFightWithMob(int objectIndex) {
		Game.loadingScreen.show(true);
		try {
			// The enemy's coordinates are read before the request is built, so an out-of-range
			// index throws inside the try and reaches Game.reportError.
			short objectX = Game.mapRenderer.enemies[objectIndex].x;
			short objectY = Game.mapRenderer.enemies[objectIndex].y;

			PacketWriter packetWriter = new PacketWriter();
			packetWriter.writeInt(1391000);
			packetWriter.output.writeInt(objectIndex);
			packetWriter.output.writeInt(objectX);
			packetWriter.output.writeInt(objectY);
			packetWriter.output.writeInt(Player.defaultInstance.x);
			packetWriter.output.writeInt(Player.defaultInstance.y);
			Game.receive(packetWriter);
			switch (packetWriter.input.readInt()) {
			case 1391001:
				EventQueue.instance.readEvents(packetWriter.input);
				break;
			case 1391006:
				Game.loadingScreen.hide();
				MessageOverlay.instance.showMessageFor("Нарушена целостность", 4000);
				Game.startGameSession();
				StateManager.instance.setState(2);
				break;
			}
		} catch (Exception e) {
			Game.reportError("Error in createFightWithMob", true, true, e);
		} finally {
			Game.loadingScreen.hide();
		}
	}

	/**
	 * Uses the same request shape and reply handling as createFightWithMob but sends only the
	 * player id and the local position.
	 */
	public static void joinFightWithPlayer(int playerId) {
		Game.loadingScreen.show(true);
		try {
			PacketWriter packetWriter = new PacketWriter();
			packetWriter.writeInt(1321000);
			packetWriter.output.writeInt(playerId);
			packetWriter.output.writeInt(Player.defaultInstance.x);
			packetWriter.output.writeInt(Player.defaultInstance.y);
			Game.receive(packetWriter);
			switch (packetWriter.input.readInt()) {
			case 1321001:
				EventQueue.instance.readEvents(packetWriter.input);
				break;
			case 1321006:
				Game.loadingScreen.hide();
				MessageOverlay.instance.showMessageFor("Нарушена целостность", 4000);
				Game.startGameSession();
				StateManager.instance.setState(2);
				break;
			}
		} catch (Exception e) {
			Game.reportError("Error in createFightJoinToPlayer", true, true, e);
		} finally {
			Game.loadingScreen.hide();
		}
	}

	/**
	 * Enters state 7. When the reply matches, it resets the viewport settle, fills
	 * BattleScreen.snapshot from the stream and starts the battle; any other reply or an exception
	 * reaches StateManager.revert before the loading screen is hidden.
	 */
	public static void fetchBattle() {
		Game.loadingScreen.show(true);
		StateManager.instance.setState(7);

		PacketWriter packetWriter = new PacketWriter();
		MessageOverlay.instance.hideCount();
		try {
			packetWriter.output.writeInt(1390000);
			Game.receive(packetWriter);
			int ans;
			if ((ans = packetWriter.input.readInt()) == 1390001) {

				MenuController.instance.screens.onRightSoftPressed();

				Game.mapViewport.resetSettle();
				BattleScreen.snapshot.read(packetWriter.input);
				BattleScreen.startBattle(packetWriter, false);
				Game.loadingScreen.hide();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		StateManager.instance.revert();

		Game.loadingScreen.hide();
	}

	/**
	 * The reply code is stored in Game.lastResponseCode before the comparison; on a match, the
	 * Header read from the stream supplies the opponent title shown in the confirm menu.
	 */
	public static void showOpponentDialog(int playerId) {
		Game.loadingScreen.show(true);
		try {
			PacketWriter packetWriter = new PacketWriter();
			packetWriter.writeInt(1323000);
			packetWriter.output.writeInt(playerId);
			Game.receive(packetWriter);
			if ((Game.lastResponseCode = packetWriter.input.readInt()) == 1323001) {
				Header header = new Header();
				header.read(packetWriter.input);
				String text = new StringBuilder().append("Сражаться?").append("\nПротивник:\n")
						.append(header.title).toString();
				BattleConfirmMenu menu = new BattleConfirmMenu(246, -1, "");
				menu.targetId = playerId;
				menu.battleInfo = header;
				menu.showList(246, text); // a yes/no: BattleConfirmMenu answers «Да» in onItemToggle(246)
			} else {
				MessageOverlay.instance.showMessageFor("Состояние изменилось\nпопробуйте еще раз", 4000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Game.loadingScreen.hide();
		}
	}
}
