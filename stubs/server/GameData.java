/*
 * Stand-in for the game's server: the tables the client draws with (DATA reply 1120001): frames
 * of the blank images "0".."63" (bundle 1), tile sets, decorations, hero figures, monsters,
 * battle units and the races of the race picker.
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;

final class GameData {
	static final int IMAGES = 64;
	static final int CELL = WorldMap.CELL;

	/** Races: the name and the label per variant (0 male, 1 female). */
	static final String[][][] RACES = {
		{ { "Человек", "Человек" }, { "Выносливы и сильны", "Выносливы и сильны" } },
		{ { "Эльф", "Эльфийка" }, { "Ловки и метки", "Ловки и метки" } },
	};

	/** Monster figures, in the order of WorldMap's unit table. */
	private static final String[] MONSTERS = { "Воин", "Лучник", "Крыса", "Волк", "Разбойник" };

	/** The hero figure (an index of the heroes table) of a race and variant. */
	static int figure(int race, int variant) {
		return race * 2 + variant;
	}

	/** SpriteFrame: image name, source rect, frame count, ticks, rects. */
	private static void frame(DataOutputStream out, int image, int width, int height, int[] rects) throws IOException {
		out.writeUTF(String.valueOf(image));
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(width);
		out.writeInt(height);
		out.writeInt(1);
		out.writeInt(100);
		out.writeInt(rects.length);
		for (int i = 0; i < rects.length; i++) {
			out.writeInt(rects[i]);
		}
	}

	static void write(DataOutputStream out) throws IOException {
		// AssetRegistry.dataItems: icons and markers, images 0..47
		out.writeInt(48);
		for (int i = 0; i < 48; i++) {
			frame(out, i, 24, 24, new int[] { 0, 0, 24, 24 });
		}
		// tile sets: 0 ground, 1 water, 23 what lies outside a map (TileScroller draws it there),
		// the others ground (2 the forest's); a cell frame, four edge pieces, visible (solid),
		// the minimap colour (Viewport.minimapColor), seed
		out.writeInt(24);
		for (int i = 0; i < 24; i++) {
			int image = i == 1 ? 49 : i == 23 ? 61 : 48;
			frame(out, image, CELL, CELL, new int[] { 0, 0 });
			for (int slot = 0; slot < 4; slot++) {
				frame(out, image, CELL, CELL / 4, new int[] { 0, 0 });
			}
			out.writeBoolean(i == 1);
			out.writeInt(i == 1 ? 0x3070D0 : i == 2 ? 0x2E6B2A : i == 23 ? 0x202020 : 0x6DAA45);
			out.writeInt(0);
		}
		// decorations: a tree and a stone
		out.writeInt(2);
		for (int i = 0; i < 2; i++) {
			out.writeInt(i);
			out.writeInt(0);
			out.writeBoolean(i == 1); // the stone blocks the way
			out.writeBoolean(false);
			out.writeInt(100);
			frame(out, 50 + i, CELL, CELL * 2, new int[] { CELL / 2, CELL * 2 });
			out.writeBoolean(false);
		}
		// hero figures: race by race, male then female
		out.writeInt(RACES.length * 2);
		for (int race = 0; race < RACES.length; race++) {
			for (int variant = 0; variant < 2; variant++) {
				out.writeUTF(RACES[race][0][variant]);
				frame(out, 52 + figure(race, variant), CELL, 48, new int[] { -CELL / 2, -48 });
			}
		}
		// monsters
		out.writeInt(MONSTERS.length);
		for (int i = 0; i < MONSTERS.length; i++) {
			out.writeUTF(MONSTERS[i]);
			out.writeBoolean(true);
			frame(out, 56 + i, CELL, CELL, new int[] { 0, 0, CELL, CELL });
		}
		// battle units
		out.writeInt(MONSTERS.length);
		for (int i = 0; i < MONSTERS.length; i++) {
			frame(out, 56 + i, CELL, CELL, new int[] { -CELL / 2, -CELL });
		}
		// races: one layer (slot 0), one entry, a figure per variant
		out.writeInt(RACES.length);
		for (int race = 0; race < RACES.length; race++) {
			out.writeByte(2);
			for (int variant = 0; variant < 2; variant++) {
				out.writeUTF(RACES[race][0][variant]);
			}
			for (int variant = 0; variant < 2; variant++) {
				out.writeUTF(RACES[race][1][variant]);
			}
			out.writeBoolean(true); // offered: the race picker hides a stage that is not
			out.writeByte(1);
			out.writeByte(0);
			out.writeByte(1);
			for (int variant = 0; variant < 2; variant++) {
				out.writeShort(figure(race, variant));
			}
		}
		// auras (GameController.items): the stand-in's heroes and quests give none
		out.writeInt(0);
	}
}
