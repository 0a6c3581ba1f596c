/*
 * Builds a 5 by 3 map with 36-pixel cells from a byte stream, then tests cell blocking, route
 * building around the wall, a walker following a route, the world map's blocked step, and one
 * frame of monster movement in a two-column sprite grid. Each test uses the map that readMap
 * builds before it.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.GameController;
import app.core.Camera;
import app.core.MathUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

/**
 * A 5 by 3 map read by TileMap.readStage in the layout of the map reply (masks 2 and 4): a water
 * cell at (2, 0) and a stone at (2, 1) wall off the top two rows, so the way from the left to the
 * right side runs through (2, 2).
 */
public class TileMapPathTest {
	private static final int CELL = 36;
	private TileMap map;

	@Before
	public void readMap() throws IOException {
		Viewport ground = new Viewport();
		Viewport water = new Viewport();
		water.visible = true;
		// Tile value 1 in the base layer picks the second tile set, the visible one; the water
		// cell at (2, 0) relies on it.
		GameController.tileSets = new Viewport[] { ground, water };
		Level stone = new Level();
		stone.loopable = true;
		GameController.decorations = new Level[] { stone };

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// mask 2: size, base layer, floor layer
		out.writeInt(5);
		out.writeInt(3);
		for (int layer = 0; layer < 2; layer++) {
			out.writeInt(5);
			for (int x = 0; x < 5; x++) {
				out.writeInt(3);
				for (int y = 0; y < 3; y++) {
					// Only the base layer at (2, 0) gets value 1; every other cell of both layers
					// is 0.
					out.writeShort(layer == 0 && x == 2 && y == 0 ? 1 : 0);
				}
			}
		}
		// mask 4: decorations per cell, then no map objects
		for (int x = 0; x < 5; x++) {
			for (int y = 0; y < 3; y++) {
				if (x == 2 && y == 1) {
					out.writeShort(1);
					// Decorations are placed at cell centres in pixels: 2 * 36 + 18 = 90, 1 * 36 +
					// 18 = 54.
					out.writeShort(x * CELL + CELL / 2);
					out.writeShort(y * CELL + CELL / 2);
					out.writeShort(0);
					out.writeShort(0);
				} else {
					out.writeShort(0);
				}
			}
		}
		out.writeInt(0);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		map = new TileMap();
		// Both stages read the same stream in turn, mask 2 first and then mask 4, so the zero
		// available afterwards shows each stage read exactly its own bytes.
		map.readStage(null, in, null, 2);
		map.readStage(null, in, null, 4);
		assertEquals(0, in.available());
	}

	@Test
	public void solidTilesAndBlockingDecorationsBlockTheirCells() {
		assertEquals(5 * CELL, map.pixelWidth);
		assertTrue(map.isBlocked(2, 0));
		assertTrue(map.isBlocked(2, 1));
		assertFalse(map.isBlocked(2, 2));
		// Column 5 lies just outside a width of 5 (columns 0 to 4) and still counts as blocked.
		assertTrue(map.isBlocked(5, 0));
	}

	@Test
	public void routeGoesAroundTheWall() {
		Route route = new Route();
		// Start (18, 18) and target (162, 18) are the centres of cells (0, 0) and (4, 0); a false
		// result means the route reaches the target.
		boolean stopsShort = route.buildPath(map.grid, map, (short) 18, (short) 18, (short) 162, (short) 18, 0, 0, (short) CELL, (short) CELL);
		assertFalse(stopsShort);
		short[] last = (short[]) route.points.lastElement();
		assertEquals(162, last[0]);
		assertEquals(18, last[1]);
		assertRouteAvoidsBlockedCells(route, 18, 18);
		boolean throughGap = false;
		for (int i = 0; i < route.points.size(); i++) {
			// A y of 72 or more lies in row 2, the only open row past column 2.
			throughGap |= ((short[]) route.points.elementAt(i))[1] >= 2 * CELL;
		}
		assertTrue(throughGap);
		assertTrue(map.findTarget((short) 18, (short) 18, (short) 162, (short) 18, true) > 4 * CELL);
	}

	@Test
	public void unreachableTargetStopsBesideTheObstacle() {
		Route route = new Route();
		// (90, 18) is the centre of the water cell, which cannot be reached, so buildPath returns
		// true and the route ends in an open cell.
		assertTrue(route.buildPath(map.grid, map, (short) 18, (short) 18, (short) 90, (short) 18, 0, 0, (short) CELL, (short) CELL));
		short[] last = (short[]) route.points.lastElement();
		assertFalse(map.isBlocked(last[0] / CELL, last[1] / CELL));
	}

	@Test
	public void walkerFollowsTheRouteToItsEnd() {
		Hero walker = new Hero(18, 18, 0, 0);
		Route route = new Route();
		route.buildPath(map.grid, map, walker.x, walker.y, (short) 162, (short) 18, walker.width, walker.height, (short) CELL, (short) CELL);
		int steps = 0;
		// The 1000-step cap keeps a route that never finishes from hanging the test.
		while (!route.isFinished() && steps++ < 1000) {
			assertTrue(route.advance(walker, 20, 10, map));
			assertFalse(map.isBlocked(walker.x / CELL, walker.y / CELL));
		}
		assertEquals(162, walker.x);
		assertEquals(18, walker.y);
		assertTrue(walker.isIdle());
	}

	/** The world map's walk: a step the map blocks ends the route and is reported; until then it walks on. */
	@Test
	public void walkReportsTheStepTheMapBlocks() {
		Hero walker = new Hero(18, 54, 0, 0);
		Route route = new Route();
		assertTrue(route.move(walker, 50, 3, map));
		// (90, 54) is the stone's cell centre, so the walk along row 1 is stopped before x reaches
		// 72, the cell's left edge.
		route.points.addElement(new short[] { 90, 54 });
		int frames = 0;
		while (route.move(walker, 50, 3, map) && frames++ < 100) {
			assertFalse(route.isFinished());
		}
		assertTrue(route.isFinished());
		assertEquals(54, walker.y);
		assertTrue(walker.x > 18 && walker.x < 2 * CELL);
	}

	/**
	 * A frame's monster step (SpriteGrid.findHit) with the grid in two columns: a monster walking
	 * from the left column to its waypoint in the right one moves once, and is visited once.
	 */
	@Test
	public void monsterThatEntersTheNextCellMovesOncePerFrame() {
		Enemy wolf = new Enemy();
		wolf.flipped = true;
		wolf.waypoints = new Waypoint[] { new Waypoint(), new Waypoint() };
		wolf.waypoints[0].position = new int[] { 54, 90 };
		// With a cell width of 90, x 54 lies in column 0 and x 126 in column 1, so this step moves
		// the wolf across the column boundary.
		wolf.waypoints[1].position = new int[] { 126, 90 };
		wolf.initAt(54, 90);
		SpriteGrid grid = new SpriteGrid();
		grid.enemies = new Enemy[] { wolf };
		grid.columns = 2;
		grid.rows = 1;
		grid.cellWidth = 90;
		grid.cellHeight = 108;
		grid.cells = new Vector[][] { { new Vector() }, { new Vector() } };
		// Puts each enemy into the cell of the column it stands in before the frame runs.
		grid.rebuildGrid();
		final int[] visits = new int[1];
		grid.findHit(new Camera(0, 0, 0, 0, 0, 0, 0, 0, 0), new Hero(100, 90, 0, 0), map, new SpriteList(), new SpriteVisitor() {
			public void visit(int index, Enemy enemy) {
				visits[0]++;
			}
		});
		assertEquals(126, wolf.x);
		// A single visit shows the wolf was handled once in this frame, even though it ended the
		// step in the next column.
		assertEquals(1, visits[0]);
	}

	/**
	 * Walks from (x, y) to each route point in turn, one direction step at a time, and checks the
	 * cell under every pixel it passes. Each leg starts where the last one ended.
	 */
	private void assertRouteAvoidsBlockedCells(Route route, int x, int y) {
		for (int i = 0; i < route.points.size(); i++) {
			short[] point = (short[]) route.points.elementAt(i);
			while (x != point[0] || y != point[1]) {
				int[] step = MathUtil.getDirection(MathUtil.directionOf(point[0] - x, point[1] - y));
				x += step[0];
				y += step[1];
				assertFalse("(" + x + ", " + y + ")", map.isBlocked(x / CELL, y / CELL));
			}
		}
	}
}
