package app2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.GameController;
import app.core.BitmapFont;
import app.core.GameUtils;
import app.game.GridPathFinder;
import app.game.Tile2;
import app.game.TileMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {

	@BeforeClass
	public static void fonts() {
		// damage labels are drawn with this font
		GameController.redDigitFont = new BitmapFont("/Data/All/fonts/small_red.png", null, 8, 14, null, 200, 0);
	}

	private static TileMap openField() {
		TileMap map = new TileMap();
		map.width = 10;
		map.height = 10;
		map.tiles = new Tile2[10][10];
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				map.tiles[x][y] = new Tile2();
			}
		}
		map.grid = new GridPathFinder(10, 10);
		return map;
	}

	/** A unit of the given owner and team; a stunned unit stands still until it is hit. */
	private static void unit(DataOutputStream out, int id, int owner, int team, int x, int y, long hp,
			int reach, boolean stunned) throws IOException {
		out.writeInt(id); out.writeBoolean(false); out.writeInt(team); out.writeLong(hp);
		out.writeInt(1000); // phase: ready to strike
		out.writeBoolean(false); out.writeBoolean(false); out.writeInt(0); out.writeInt(0);
		out.writeShort(10); out.writeShort(10); out.writeShort(4); out.writeShort(4); // extent
		out.writeBoolean(false); // no pending ability
		out.writeShort(0); out.writeShort(0); // empty route
		out.writeShort(0); out.writeShort(0); // aim
		out.writeBoolean(false); out.writeBoolean(false); out.writeBoolean(false);
		out.writeShort(8); out.writeShort(8); // path extent
		for (int i = 0; i < 3; i++) out.writeShort(0); // move time, pixel steps
		out.writeShort(-1); out.writeShort(-2); // no target, no point to walk to
		out.writeShort(x); out.writeShort(y);
		out.writeLong(0L); out.writeLong(0L); out.writeLong(0L);
		for (int i = 0; i < 4; i++) out.writeInt(0); // forced path
		out.writeBoolean(false);
		out.writeInt(0); out.writeInt(0); out.writeInt(0); out.writeInt(stunned ? 1000000 : 0); // badges, stun time
		out.writeBoolean(stunned); out.writeBoolean(false); // stunned, burning
		for (int i = 0; i < 2 + 5 + 2 + 1 + 1 + 6; i++) out.writeInt(0); // burn, effects, path target, reduction, jump
		out.writeInt(-1); out.writeInt(0); // attacked unit, attack time
		out.writeInt(x); out.writeInt(y);
		out.writeInt(2); out.writeInt(1); // render type, group
		out.writeShort(0); out.writeShort(0); out.writeShort(0);
		out.writeInt(-1); out.writeInt(-1); out.writeInt(0); out.writeInt(owner); out.writeInt(0);
		out.writeLong(hp); out.writeLong(hp);
		// Options: move speed, point cap, attack period, hit, attack, defense, reach, ...
		out.writeInt(5000); out.writeInt(0); out.writeInt(5000); out.writeInt(0);
		out.writeInt(100); out.writeInt(5); out.writeInt(1); out.writeInt(1); out.writeInt(reach);
		for (int i = 0; i < 7; i++) out.writeInt(0);
		out.writeBoolean(false); out.writeBoolean(false); out.writeBoolean(true); out.writeBoolean(true); // fixed damage, may attack
		out.writeInt(4); // collision radius
		for (int i = 0; i < 7; i++) out.writeInt(0); // bonuses
		out.writeUTF("Волк"); out.writeBoolean(false); out.writeBoolean(true); out.writeBoolean(false);
		out.writeInt(0); out.writeBoolean(false); out.writeLong(0L); out.writeBoolean(false); out.writeByte(0);
		out.writeByte(0); out.writeByte(0); // pose: kind, no layers
		out.writeBoolean(false); out.writeInt(0); out.writeBoolean(false); // no alternate form
	}

	private static void owner(DataOutputStream out, int kind, int slot) throws IOException {
		out.writeInt(kind); out.writeInt(slot); out.writeInt(1); out.writeInt(0); out.writeInt(0);
		for (int i = 0; i < 20; i++) out.writeInt(0);
		out.writeInt(0); // slots
		out.writeInt(0); out.writeInt(0); out.writeInt(0); // xp, bonus, rank
		out.writeShort(0);
	}

	/** Two owners, unit 1 of owner 1 at (ax, 50), unit 2 of owner 2 stunned at (100, 50). */
	private static Battle battle(TileMap map, int ax) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0); out.writeLong(12345L); out.writeBoolean(false);
		// roster of the local player (owner 1)
		out.writeInt(0); out.writeInt(1); out.writeInt(0); out.writeInt(1); out.writeInt(1);
		for (int i = 0; i < 20; i++) out.writeInt(0);
		out.writeInt(0); out.writeInt(0);
		for (int i = 0; i < 5; i++) out.writeInt(0);
		out.writeShort(0);
		out.writeInt(2); // last unit id
		out.writeInt(2); owner(out, 1, 0); owner(out, 2, 1);
		out.writeInt(2);
		unit(out, 1, 1, 0, ax, 50, 100, 30, false);
		unit(out, 2, 2, 1, 100, 50, 20, 0, true);
		out.writeInt(0); out.writeInt(0); out.writeInt(0); // turn, projectiles, map events
		out.writeBoolean(true); out.writeInt(ax); out.writeInt(50);
		out.flush();
		return new Battle(map, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new Object());
	}

	/** A batch of Section commands as the server writes them. */
	private static TileArray batch(int[]... moves) throws IOException {
		Section[] sections = new Section[moves.length];
		for (int i = 0; i < moves.length; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(0);
			for (int k = 0; k < 4; k++) out.writeInt(moves[i][k]);
			sections[i] = new Section(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		}
		return new TileArray(sections);
	}

	private static void run(Battle battle, Vector batches, int steps) {
		battle.appendCommands(batches);
		GameUtils.currentTime = 1000L;
		battle.tick();
		GameUtils.currentTime += 50L * steps;
		battle.tick();
	}

	@Test
	public void moveOrderWalksTheUnit() throws IOException {
		Battle battle = battle(openField(), 250);
		Vector batches = new Vector();
		batches.addElement(batch(new int[] { 1, -1, 300, 50 }));
		for (int i = 0; i < 9; i++) batches.addElement(batch());
		run(battle, batches, 10);
		Unit walker = battle.getUnit(1);
		// without the order it would walk left, to the enemy at 100
		assertTrue("moved right", walker.x > 250);
		assertEquals(50, walker.y);
		assertEquals(100, battle.getUnit(2).x);
	}

	@Test
	public void hitLowersLifeAndTheBattleEnds() throws IOException {
		Battle battle = battle(openField(), 80);
		Vector batches = new Vector();
		for (int i = 0; i < 12; i++) batches.addElement(batch());
		batches.addElement(null);
		run(battle, batches, 14);
		Unit target = battle.getUnit(2);
		assertTrue("hit", target.hp < 20);
		assertTrue(battle.isBattleOver());
	}

	@Test
	public void stepsAfterTheBacklogTakeTheirFullTime() throws IOException {
		Battle battle = battle(openField(), 250);
		Vector first = new Vector();
		first.addElement(batch());
		first.addElement(batch());
		battle.enqueueCommands(first);
		for (int i = 0; i < 10; i++) {
			Vector one = new Vector();
			one.addElement(batch());
			battle.enqueueCommands(one); // the queue stays two or more ahead
		}
		assertEquals(2, battle.getBacklog());
		GameUtils.currentTime = 1000L;
		battle.tick();
		GameUtils.currentTime += 100L;
		battle.tick();
		// two half steps of 25 ms work the backlog off, the last 50 ms are one full step
		assertEquals(150, battle.getTurnCount());
	}

	@Test
	public void lateMoveRollsBackThePredictedSteps() throws IOException {
		Vector inTime = new Vector();
		inTime.addElement(batch(new int[] { 1, -1, 300, 50 }));
		for (int i = 0; i < 9; i++) inTime.addElement(batch());
		Battle onTime = battle(openField(), 250);
		run(onTime, inTime, 10);

		Vector again = new Vector();
		again.addElement(batch(new int[] { 1, -1, 300, 50 }));
		for (int i = 0; i < 9; i++) again.addElement(batch());
		Battle predicted = battle(openField(), 250);
		run(predicted, new Vector(), 3); // three steps run on empty predictions
		assertTrue(predicted.getUnit(1).x < 250);
		predicted.appendCommands(again);
		GameUtils.currentTime += 50L * 7;
		predicted.tick();
		assertEquals(onTime.getUnit(1).x, predicted.getUnit(1).x);
	}
}
