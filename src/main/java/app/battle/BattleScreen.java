package app.battle;

import app.GameController;
import app.PacketWriter;
import app.game.Header;
import app2.Battle;
import app2.NetworkFacade;
import app2.TileArray;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * State of the running battle session, shared by BattleNetThread (which reads the command
 * records), NetworkFacade (which starts a battle) and Battle (which reports the player's orders).
 */
public final class BattleScreen {
	/** True for a live battle fed by the server, false while a recorded battle is replayed. */
	public static boolean remoteBattle = false;
	/** The replay stream, kept by NetworkFacade.login before the battle starts. */
	public static DataInputStream battleStream = null;
	/** The stream BattleNetThread reads replay records from. */
	public static DataInputStream inputStream = null;
	/** Battle header (opponent title) read before a live battle's state. */
	public static Header snapshot = new Header();

	/** Header of a record read ahead; recordSize -1 means none is pending. */
	public static int recordSize = -1;
	public static int recordType;
	public static int recordGroup;
	/** Id of the last group of the replay, -1 until it is known. */
	public static int endGroup = -1;
	/** Group id of the next slot handed to the battle. */
	public static int groupBase = 0;
	/** A complete group waiting for its slot, and its id. */
	public static TileArray pendingSection = null;
	public static int pendingGroup = -1;
	/** Set once the end marker has been queued. */
	public static boolean endSent = false;
	/** Round id reported by the server when the battle is over. */
	public static int roundId = 0;

	/** Unit the local player's last order aims at, -1 for none; Battle.collectVisible marks it. */
	public static int targetBottle = -1;
	/** Point of the local player's last order and its age in ms, -1 when nothing is shown. */
	public static int effectX, effectY;
	public static int effectTime = -1;

	/**
	 * Builds the battle from the state at the head of the packet's reply and starts the network
	 * loop. A replay then reads its command records from the same stream.
	 */
	public static void startBattle(PacketWriter packet, boolean replay) throws IOException {
		BattleNetThread.awaitStop();
		remoteBattle = !replay;
		recordSize = -1;
		recordType = 0;
		recordGroup = 0;
		endGroup = -1;
		groupBase = 0;
		pendingSection = null;
		pendingGroup = -1;
		endSent = false;
		targetBottle = -1;
		effectTime = -1;
		Battle battle = new Battle(GameController.secondaryMap, packet.input, new Object());
		inputStream = replay ? battleStream : null;
		NetworkFacade.setWorld(battle);
		BattleNetThread.start();
	}

	/**
	 * Called by Battle for every move order and ability cast it applies. Only the local player's
	 * own orders are shown: the aimed unit (or -1 for a point) and the point itself.
	 */
	public static void queueEffect(boolean own, int target, int x, int y) {
		if (!own) {
			return;
		}
		targetBottle = target;
		effectX = x;
		effectY = y;
		effectTime = 0;
	}
}
