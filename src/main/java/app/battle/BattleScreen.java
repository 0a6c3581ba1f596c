package app.battle;

import app.GameController;
import app.MessageOverlay;
import app.PacketWriter;
import app.StateManager;
import app.core.Camera;
import app.core.GameUtils;
import app.game.Actor2;
import app.game.Header;
import app.game.Screen;
import app.game.SpriteList;
import app2.Battle;
import app2.NetworkFacade;
import app2.ObjectData;
import app2.Projectile;
import app2.TileArray;
import app2.Unit;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.graphics.render.Painter;

/**
 * State of the running battle session, shared by BattleNetThread (which reads the command
 * records), NetworkFacade (which starts a battle) and Battle (which reports the player's orders),
 * and the screen that runs and shows the battle until it is over.
 */
public final class BattleScreen extends Screen {
	/** The battle screen GameScreen shows while a battle runs. */
	public static final BattleScreen view = new BattleScreen();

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
	/** Roster key of the ability picked (Battle.selecting), -1 for none. */
	public static int abilityKey = -1;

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
		abilityKey = -1;
		Battle battle = new Battle(GameController.currentMap, packet.input, new Object());
		inputStream = replay ? battleStream : null;
		NetworkFacade.setWorld(battle);
		BattleNetThread.start();
		view.activate();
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

	private final SpriteList sprites = new SpriteList();
	private final Vector markers = new Vector();
	private final Vector offscreen = new Vector();

	private BattleScreen() {
	}

	/**
	 * Runs the battle steps that the elapsed time allows; once the end marker is through and the
	 * queue is empty, a live battle goes back to the world map (state 4) and a replay to
	 * the state it was started from.
	 */
	public final void onShow() {
		// the events of each step reply (results, state) are applied here while the battle runs
		super.onShow();
		NetworkFacade.commit();
		Battle battle = NetworkFacade.getWorld();
		if (battle == null) {
			return;
		}
		battle.tick();
		if (effectTime >= 0 && (effectTime += (int) GameUtils.frameDelta) > 1000) {
			effectTime = -1;
			targetBottle = -1;
		}
		if (battle.isBattleOver() && battle.getQueueSize() == 0) {
			BattleNetThread.stop();
			if (remoteBattle) {
				StateManager.instance.setState(4);
			} else {
				StateManager.instance.revert();
			}
		}
	}

	/** A press (the platform calls it so): the player's unit attacks the enemy unit pressed, or walks to the point. */
	public final void onPointerDragged(int x, int y) {
		order(x, y, (byte) 0);
	}

	/** A drag: the unit follows the pointer; Battle sends only the latest point. */
	public final void onPointerReleased(int x, int y) {
		order(x, y, (byte) 2);
	}

	/**
	 * Queues the local player's order for the next 1300100: the point in map pixels, his unit,
	 * the enemy unit under the point or -1, the kind, the ability (-1 none). A tap on his own unit
	 * (even where an enemy stands on him) picks his next ability instead (its icon shows above him); the next tap casts it there (kind 1).
	 */
	private static void order(int x, int y, byte kind) {
		Battle battle = NetworkFacade.getWorld();
		if (battle == null || !remoteBattle || battle.isBattleOver()) {
			return;
		}
		Unit own = battle.findPlayerUnit();
		if (own == null || own.dead) {
			return;
		}
		int wx = x + GameController.mapViewport.getX();
		int wy = y + GameController.mapViewport.getY();
		int target = -1;
		boolean self = false;
		Unit[] units = NetworkFacade.getPlayers();
		for (int i = 0; i < units.length; i++) {
			Unit unit = units[i];
			if (!unit.dead && Math.abs(unit.x - wx) <= 24 && wy - unit.y <= 12 && unit.y - wy <= 48) {
				if (unit.teamId != own.teamId) {
					target = unit.exitCell;
				}
				self |= unit == own;
			}
		}
		if (kind == 0 && self) {
			pickAbility(battle);
		} else if (kind == 0 && battle.selecting) {
			battle.selecting = false;
			battle.queueSnapshot(new Projectile(wx, wy, own.exitCell, target, (byte) 1, abilityKey, 0));
		} else {
			battle.queueSnapshot(new Projectile(wx, wy, own.exitCell, target, kind, -1, 0));
		}
	}

	/** The next ability of the roster with charges left and no cooldown, after the one picked; none after the last. */
	private static void pickAbility(Battle battle) {
		ObjectData next = null;
		for (Enumeration e = battle.getRoster().entries.elements(); e.hasMoreElements();) {
			ObjectData entry = (ObjectData) e.nextElement();
			if (entry.level > 0 && entry.minValue <= 0 && entry.rarity > (battle.selecting ? abilityKey : -1)
					&& (next == null || entry.rarity < next.rarity)) {
				next = entry;
			}
		}
		battle.selecting = next != null;
		battle.selectedUnit = next == null ? -1 : next.model.width;
		abilityKey = next == null ? -1 : next.rarity;
		if (next != null) {
			MessageOverlay.instance.showMessageFor(next.name, 2000);
		}
	}

	public final boolean isBusy() {
		return true;
	}

	/**
	 * The arena, then the units, map events and markers sorted by depth, then the flying
	 * abilities, with the camera on the player's unit.
	 */
	public final void drawFrame(Painter g, boolean force) {
		Battle battle = NetworkFacade.getWorld();
		if (battle == null) {
			return;
		}
		Camera camera = GameController.mapViewport;
		Unit own = battle.findPlayerUnit();
		if (own != null) {
			camera.setCenter(own.x, own.y - 24);
		}
		MessageOverlay.instance.drawScene(g, camera, GameController.currentMap);
		this.sprites.clear();
		this.offscreen.removeAllElements();
		battle.collectVisible(camera, this.markers, this.sprites, true, false, false, this.offscreen);
		g.translate(-g.getOriginX() - camera.getX(), -g.getOriginY() - camera.getY());
		for (Actor2 sprite = this.sprites.head; sprite != null; sprite = sprite.poolNext) {
			sprite.paint(g);
		}
		battle.drawMarkers(g);
		battle.drawEffects(g);
		g.translate(-g.getOriginX(), -g.getOriginY());
	}
}
