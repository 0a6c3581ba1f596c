/*
 * Stand-in for the game's server: its maps (tiles, exits at the edges, monsters, objects) and
 * the LOAD_MAP reply (ObjectTable.loadAll, then TileMap.readStage masks 1,2,3,4,16,5,6,7,18).
 * Positions are map pixels with 36-pixel cells (the client's Viewport default).
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

final class WorldMap {
	static final int CELL = 36;
	static final int START_MAP = 1;
	/** Sides as TileMap.edgeOf numbers them. */
	static final int RIGHT = 0, BOTTOM = 1, LEFT = 2, TOP = 3;

	/** Unit types of ObjectTable: name, group, level, life, attack, defense. */
	static final Object[][] UNITS = {
		{ "Воин", "Герои", new int[] { 1, 100, 10, 5 } },
		{ "Лучник", "Герои", new int[] { 1, 80, 12, 3 } },
		{ "Крыса", "Звери", new int[] { 1, 20, 3, 1 } },
		{ "Волк", "Звери", new int[] { 2, 40, 6, 2 } },
		{ "Разбойник", "Люди", new int[] { 3, 60, 8, 4 } },
	};

	final int id;
	final String name;
	/** A peace zone: no hero may attack another here (TileMap.flagY). */
	boolean peaceful = false;
	final int width, height;
	final short[][] ground;
	int startX, startY;
	/** Per side: {target map, first row or column, last row or column}, or null. */
	final int[][] exits = new int[4][];
	/** Monsters: {unit index, cell x, cell y}. */
	final Vector monsters = new Vector();
	/** Objects: {String label, int[] {type, cell x, cell y[, decoration]}}. */
	final Vector objects = new Vector();
	/** Decorations (GameData: 0 tree, 1 stone): {type, cell x, cell y}. */
	final Vector decorations = new Vector();
	/** Labels: {String text, int[] {cell x, cell y}}. */
	final Vector labels = new Vector();

	WorldMap(int id, String name, int width, int height) {
		this.id = id;
		this.name = name;
		this.width = width;
		this.height = height;
		ground = new short[width][height];
		startX = width / 2 * CELL + CELL / 2;
		startY = height / 2 * CELL + CELL / 2;
	}

	static void createAll(Hashtable maps) {
		WorldMap village = new WorldMap(1, "Деревня", 24, 18);
		village.fill(3, 3, 6, 5, (short) 1); // the pond: tile set 1 (water)
		village.exits[RIGHT] = new int[] { 2, 7, 10 };
		village.peaceful = true;
		village.monsters.addElement(new int[] { 2, 18, 14 });
		village.objects.addElement(new Object[] { "Указатель", new int[] { 408, 20, 4 } }); // away from the arrival by the right exit (a 408 near opens itself)
		village.labels.addElement(new Object[] { "Деревня", new int[] { 12, 2 } });
		QuestService.placeObjects(village);
		maps.put(new Integer(village.id), village);

		WorldMap forest = new WorldMap(2, "Лес", 24, 18);
		forest.fill(0, 0, 23, 17, (short) 2); // forest floor: tile set 2 (darker on the minimap)
		forest.fill(14, 10, 17, 12, (short) 1);
		forest.exits[LEFT] = new int[] { 1, 7, 10 };
		forest.monsters.addElement(new int[] { 3, 8, 5 });
		forest.monsters.addElement(new int[] { 3, 11, 14 });
		forest.monsters.addElement(new int[] { 4, 19, 4 });
		for (int i = 0; i < 6; i++) {
			forest.decorations.addElement(new int[] { 0, 4 + i * 3, 3 + i % 3 * 5 });
		}
		forest.decorations.addElement(new int[] { 1, 6, 9 });
		forest.decorations.addElement(new int[] { 1, 7, 9 });
		forest.labels.addElement(new Object[] { "Лес", new int[] { 12, 2 } });
		QuestService.placeObjects(forest);
		maps.put(new Integer(forest.id), forest);
	}

	private void fill(int x1, int y1, int x2, int y2, short tile) {
		for (int x = x1; x <= x2; x++) {
			for (int y = y1; y <= y2; y++) {
				ground[x][y] = tile;
			}
		}
	}

	/** Whether cell (x, y) on the given side's edge lies in that side's exit. */
	private boolean isExit(int side, int cell) {
		return exits[side] != null && cell >= exits[side][1] && cell <= exits[side][2];
	}

	/**
	 * Where a hero who leaves this map by the given side comes in on the target map: one cell
	 * inside the opposite edge, in the same row or column. Null when the side has no exit.
	 */
	int[] arrival(int side, int fromX, int fromY, WorldMap target) {
		if (exits[side] == null) {
			return null;
		}
		int cellX = Math.min(Math.max(fromX / CELL, 0), target.width - 1);
		int cellY = Math.min(Math.max(fromY / CELL, 0), target.height - 1);
		if (side == RIGHT) {
			cellX = 1;
		} else if (side == LEFT) {
			cellX = target.width - 2;
		} else if (side == BOTTOM) {
			cellY = 1;
		} else {
			cellY = target.height - 2;
		}
		return new int[] { cellX * CELL + CELL / 2, cellY * CELL + CELL / 2 };
	}

	/** Keeps a point inside the map. */
	int clampX(int px) {
		return Math.min(Math.max(px, 0), width * CELL - 1);
	}

	int clampY(int py) {
		return Math.min(Math.max(py, 0), height * CELL - 1);
	}

	/** The map as the hero sees it: its objects in the state he left them in. */
	void write(DataOutputStream out, ServerHero hero) throws IOException {
		writeUnits(out);
		// mask 1: header, labels and their cells, open edges
		out.writeInt(1); // revision
		out.writeInt(30000); // shotRange
		out.writeInt(3000); // hitRange
		out.writeInt(0); // lastStage
		out.writeInt(0); // stageMark
		out.writeInt(labels.size());
		for (int i = 0; i < labels.size(); i++) {
			out.writeUTF((String) ((Object[]) labels.elementAt(i))[0]);
		}
		out.writeInt(labels.size());
		for (int i = 0; i < labels.size(); i++) {
			int[] cell = (int[]) ((Object[]) labels.elementAt(i))[1];
			out.writeInt(cell[0]);
			out.writeInt(cell[1]);
		}
		for (int side = 0; side < 4; side++) {
			out.writeBoolean(exits[side] != null);
		}
		// mask 2: size, base and floor layers
		out.writeInt(width);
		out.writeInt(height);
		out.writeInt(width);
		for (int x = 0; x < width; x++) {
			out.writeInt(height);
			for (int y = 0; y < height; y++) {
				out.writeShort(ground[x][y]);
			}
		}
		out.writeInt(width);
		for (int x = 0; x < width; x++) {
			out.writeInt(height);
			for (int y = 0; y < height; y++) {
				out.writeShort(-1);
			}
		}
		// mask 3: front and back layers, empty
		for (int layer = 0; layer < 2; layer++) {
			out.writeInt(width);
			for (int x = 0; x < width; x++) {
				out.writeInt(height);
				for (int y = 0; y < height; y++) {
					out.writeInt(2);
					out.writeShort(-1);
					out.writeShort(-1);
				}
			}
		}
		// mask 4: the decorations of each cell, then the map objects
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				Vector here = new Vector();
				for (int i = 0; i < decorations.size(); i++) {
					int[] decoration = (int[]) decorations.elementAt(i);
					if (decoration[1] == x && decoration[2] == y) {
						here.addElement(decoration);
					}
				}
				out.writeShort(here.size());
				for (int i = 0; i < here.size(); i++) {
					int[] decoration = (int[]) here.elementAt(i);
					out.writeShort(x * CELL + CELL / 2);
					out.writeShort(y * CELL + CELL / 2);
					out.writeShort(decoration[0]);
					out.writeShort(0);
				}
			}
		}
		out.writeInt(objects.size());
		for (int i = 0; i < objects.size(); i++) {
			Object[] object = (Object[]) objects.elementAt(i);
			int[] place = (int[]) object[1];
			out.writeShort(place[1]);
			out.writeShort(place[2]);
			out.writeShort(place.length > 3 ? place[3] : -1); // its decoration (GameData: 0 tree, 1 stone), or none
			out.writeShort(-1);
			out.writeShort(0); // height
			out.writeShort(0); // layer
			out.writeInt(CELL * 3 / 2); // reach: TileMap.findSpriteNear offers it to a hero this near
			out.writeShort(place[0]); // type
			out.writeShort(place.length > 4 ? place[4] : 0); // zone
			out.writeUTF((String) object[0]);
			out.writeShort(0); // variant
			out.writeUTF("");
			out.writeUTF("");
			if (place[0] == 404 || place[0] == 405) {
				out.writeBoolean(true); // FlagState.blocking: the hero may use it
			}
			if (place[0] == 406) {
				QuestService.writePlacements(place, out); // IntTable: what setting it up places
			}
		}
		// mask 16: object states
		out.writeInt(objects.size());
		for (int i = 0; i < objects.size(); i++) {
			out.writeInt(QuestService.objectState(hero, this, (Object[]) objects.elementAt(i)));
		}
		// mask 5: monsters
		out.writeInt(monsters.size());
		for (int i = 0; i < monsters.size(); i++) {
			int[] monster = (int[]) monsters.elementAt(i);
			Object[] unit = UNITS[monster[0]];
			int level = ((int[]) unit[2])[0];
			out.writeUTF((String) unit[0]);
			out.writeUTF((String) unit[1] + ", уровень " + level);
			out.writeUTF("yes"); // aggressive
			out.writeInt(1); // one waypoint: where it stands
			out.writeInt(monster[1] * CELL + CELL / 2);
			out.writeInt(monster[2] * CELL + CELL / 2);
			out.writeInt(0);
			out.writeInt(0);
			out.writeBoolean(false);
			out.writeUTF("");
			out.writeBoolean(false);
			out.writeBoolean(true); // active
			out.writeInt(0); // moveType
			out.writeInt(monster[0]); // frameId
			out.writeInt(0); // frameSet
			out.writeInt(0); // delay
			out.writeInt(3 * CELL); // sightRange
			out.writeInt(0); // behaviour
			out.writeInt(0); // icon
			out.writeShort(level); // bounty: compared with the hero's level
			out.writeBoolean(true); // Enemy.flipped: on the map (drawn, walks, meets the hero)
			out.writeInt(level);
			out.writeShort(-CELL / 2);
			out.writeShort(-CELL);
			out.writeShort(CELL / 2);
			out.writeShort(0);
		}
		// mask 6: what the objects the hero set up placed, no pending items; the name; three flags
		QuestService.writeMarkers(hero, this, out);
		out.writeShort(0);
		out.writeUTF(name);
		out.writeBoolean(peaceful);
		out.writeBoolean(false);
		out.writeBoolean(false);
		// mask 7: the monsters' state
		out.writeInt(monsters.size());
		for (int i = 0; i < monsters.size(); i++) {
			int[] monster = (int[]) monsters.elementAt(i);
			out.writeBoolean(true); // flipped: on the map
			out.writeInt(0);
			out.writeBoolean(true);
			out.writeInt(monster[1] * CELL + CELL / 2);
			out.writeInt(monster[2] * CELL + CELL / 2);
		}
		// mask 18: the quest givers; the exit cells of each edge
		QuestService.writeZones(this, out);
		for (int x = 0; x < width; x++) {
			out.writeBoolean(isExit(TOP, x));
		}
		for (int x = 0; x < width; x++) {
			out.writeBoolean(isExit(BOTTOM, x));
		}
		for (int y = 0; y < height; y++) {
			out.writeBoolean(isExit(LEFT, y));
		}
		for (int y = 0; y < height; y++) {
			out.writeBoolean(isExit(RIGHT, y));
		}
	}

	/** ObjectTable.loadAll: name, group, priority, 18 ints, 4 booleans. */
	private static void writeUnits(DataOutputStream out) throws IOException {
		out.writeInt(UNITS.length);
		for (int i = 0; i < UNITS.length; i++) {
			int[] stats = (int[]) UNITS[i][2];
			out.writeUTF((String) UNITS[i][0]);
			out.writeUTF((String) UNITS[i][1]);
			out.writeInt(i);
			for (int v = 0; v < 18; v++) {
				out.writeInt(v < stats.length ? stats[v] : 0);
			}
			for (int f = 0; f < 4; f++) {
				out.writeBoolean(false);
			}
		}
	}
}
