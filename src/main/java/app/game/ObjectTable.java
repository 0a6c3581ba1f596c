/*
 * Keeps a static table of records loaded from a stream, plus static helpers for a figure made of
 * an optional monster mount from GameController.monsters and a hero from GameController.heroes.
 * canMove tests points against both sprite frames, and draw paints a base frame, then the monster,
 * then the hero. maxUp, minDown and getBounds derive extents from the same anchor, attach and cell
 * values. Direction 1 draws with transform 0 and positive x offsets; any other value draws with
 * transform 2 and mirrors the x offsets.
 */
package app.game;

import app.AssetRegistry;
import app.GameController;
import app.PacketWriter;
import javax.graphics.render.Painter;

public final class ObjectTable {
	
	private String name;
	
	private String group;
	
	private int priority;
	
	private boolean[] flags = new boolean[4];
	
	private int[] values = new int[18];
	/**
	 * Shared by all callers: count starts at 12, but table stays null until loadAll runs.
	 */
	private static ObjectTable[] table;
	
	private static int count = 12;

	/**
	 * Layout: an int count, then per record a name UTF, a group UTF, a priority int, 18 ints and 4
	 * booleans, sized by the default arrays. Any exception is printed and leaves the records
	 * filled so far, with later entries null.
	 */
	public static void loadAll(PacketWriter writer) {
		try {
			count = writer.input.readInt();
			table = new ObjectTable[count];

			for(int index = 0; index < count; ++index) {
				// The loading message is a fixed prefix followed by index/count, such as 0/12 then
				// 1/12.
				GameController.loadingScreen.setMessage(new StringBuilder("\u042e\u043d\u0438\u0442\r").append(index).append("/").append(count).toString());
				table[index] = new ObjectTable();
				table[index].name = writer.input.readUTF();
				table[index].group = writer.input.readUTF();
				table[index].priority = writer.input.readInt();

				for(int value = 0; value < table[index].values.length; ++value) {
					table[index].values[value] = writer.input.readInt();
				}

				for(int flag = 0; flag < table[index].flags.length; ++flag) {
					table[index].flags[flag] = writer.input.readBoolean();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns false as soon as a tested point lands on a drawn pixel (isPixelSet false), otherwise
	 * true; points outside a frame count as free. With a monster, lift is its yOffset and both
	 * frames are tested; without one, only the hero frame is. A direction other than 1 passes
	 * flipX true, mirroring x within the frame.
	 */
	public static boolean canMove(int x, int y, int monsterIndex, int heroIndex, int direction, int raise, int heroOffset, boolean flag) {
		Sprite2 monster;
		SpriteSet hero;
		SpriteFrame frame;
		int lift;
		if (monsterIndex >= 0) {
			lift = 0;
			lift += GameController.monsters[monsterIndex].yOffset;
			monster = GameController.monsters[monsterIndex];
			hero = GameController.heroes[heroIndex];
			if (direction == 1) {
				// Example: x 10, y 20, anchorX -4, anchorY -8, lift 2 tests point (14, 26) in the
				// monster frame.
				if (!monster.frame.isPixelSet(-monster.anchorX + x, -monster.anchorY + y - lift, 0, false)) {
					return false;
				}

				frame = hero.frame;
				if (!frame.isPixelSet(x - monster.attachX - hero.cellWidth, y - monster.attachY - hero.cellHeight - lift, 0, false)) {
					return false;
				}
			} else {
				frame = monster.frame;
				if (!frame.isPixelSet(x + (frame.cellWidth + monster.anchorX), y - monster.anchorY - lift, 0, true)) {
					return false;
				}

				frame = hero.frame;
				if (!frame.isPixelSet(x + monster.attachX + (frame.cellWidth + hero.cellWidth), y - monster.attachY - hero.cellHeight - lift, 0, true)) {
					return false;
				}
			}
		} else {
			hero = GameController.heroes[heroIndex];
			if (direction == 1) {
				frame = hero.frame;
				if (!frame.isPixelSet(x - hero.cellWidth, y - hero.cellHeight, 0, false)) {
					return false;
				}
			} else {
				frame = hero.frame;
				if (!frame.isPixelSet(x + (frame.cellWidth + hero.cellWidth), y - hero.cellHeight, 0, true)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * The monster adds raise to its lift only when raised; without a monster, raise goes straight
	 * into the hero's y.
	 */
	public static void draw(Painter painter, int x, int y, int monsterIndex, int heroIndex, int direction, int raise, int heroOffset) {
		int lift;
		SpriteSet hero;
		if (monsterIndex >= 0) {
			Sprite2 monster = GameController.monsters[monsterIndex];
			AssetRegistry.dataItems[monster.frameIndex].drawAnchored(painter, x, y, 0);
			lift = 0;
			if (monster.raised) {
				lift += raise;
			}

			lift += monster.yOffset;
			if (direction == 1) {
				monster.frame.drawAt(painter, x + monster.anchorX, y + monster.anchorY + lift, 0);
				GameController.heroes[heroIndex].frame.drawAt(painter, x + monster.attachX + GameController.heroes[heroIndex].cellWidth, y + monster.attachY + GameController.heroes[heroIndex].cellHeight + heroOffset + lift, 0);
			} else {
				// Mirrored draws shift left by the frame width so the flipped image covers the
				// same span. Example: x 100, cellWidth 30, anchorX 5 draws at 65.
				monster.frame.drawAt(painter, x - (monster.frame.cellWidth + monster.anchorX), y + monster.anchorY + lift, 2);
				hero = GameController.heroes[heroIndex];
				hero.frame.drawAt(painter, x - monster.attachX - (hero.frame.cellWidth + hero.cellWidth), y + monster.attachY + hero.cellHeight + heroOffset + lift, 2);
			}
		} else {
			AssetRegistry.dataItems[2].drawAnchored(painter, x, y, 0);
			hero = GameController.heroes[heroIndex];
			if (direction == 1) {
				hero.frame.drawAt(painter, x + hero.cellWidth, y + hero.cellHeight + heroOffset + raise, 0);
			} else {
				hero.frame.drawAt(painter, x - (hero.frame.cellWidth + hero.cellWidth), y + hero.cellHeight + heroOffset + raise, 2);
			}
		}

	}

	/**
	 * For direction 1 this is the negated pose.extents[2]. Otherwise it is the smaller of attachY
	 * plus the hero cellHeight and the monster's anchorY plus yOffset, with absent parts counted
	 * as 0. Example: 4 + 10 against 6 gives 6.
	 */
	public static int maxUp(int direction, int monsterIndex, int heroIndex, Pose pose) {
		if (direction == 1) {
			return -pose.extents[2];
		} else {
			int sum = monsterIndex >= 0 ? GameController.monsters[monsterIndex].attachY : 0;
			sum += heroIndex >= 0 ? GameController.heroes[heroIndex].cellHeight : 0;
			int limit = monsterIndex >= 0 ? GameController.monsters[monsterIndex].anchorY + GameController.monsters[monsterIndex].yOffset : 0;
			return Math.min(sum, limit);
		}
	}

	/**
	 * Example for direction 2: attachX 3, hero cellWidth 5 and frame cellWidth 20 give min(5, -25)
	 * = -25, so the sum is -22. With anchorX 0 the result is -min(-22, 0) = 22.
	 */
	public static int minDown(int direction, int monsterIndex, int heroIndex, Pose pose) {
		if (direction == 1) {
			return -Math.max(pose.extents[0], pose.extents[1]);
		} else {
			int sum = monsterIndex >= 0 ? GameController.monsters[monsterIndex].attachX : 0;
			sum += heroIndex >= 0 ? Math.min(GameController.heroes[heroIndex].cellWidth, -(GameController.heroes[heroIndex].frame.cellWidth + GameController.heroes[heroIndex].cellWidth)) : 0;
			int limit = monsterIndex >= 0 ? GameController.monsters[monsterIndex].anchorX : 0;
			return -Math.min(sum, limit);
		}
	}

	/**
	 * Returns margins {left, right, top, bottom}. Each is the largest of the Viewport defaults
	 * (tileSize, tileSize, spacing, 0), the monster frame extent, the base frame anchors and the
	 * hero frame placed at the monster's attach point.
	 */
	public static int[] getBounds(int monsterIndex, int heroIndex, int direction) {
		int left = Viewport.tileSize;
		int right = Viewport.tileSize;
		int top = Viewport.spacing;
		int bottom = 0;
		int frameIndex = 2;
		int attachX = 0;
		int attachY = 0;
		if (monsterIndex >= 0) {
			Sprite2 monster = GameController.monsters[monsterIndex];
			left = direction == 1 ? Math.max(left, -monster.anchorX) : Math.max(left, monster.frame.cellWidth + monster.anchorX);
			right = direction == 1 ? Math.max(right, monster.frame.cellWidth + monster.anchorX) : Math.max(right, -monster.anchorX);
			top = Math.max(top, -(monster.anchorY + monster.yOffset));
			bottom = Math.max(0, monster.frame.srcHeight + (monster.anchorY + monster.yOffset));
			frameIndex = monster.frameIndex;
			// attachX is negated for a mirrored figure so the hero terms below use one formula for
			// both directions.
			attachX = direction == 1 ? monster.attachX : -monster.attachX;
			attachY = monster.attachY + monster.yOffset;
		}

		// Without a monster the base frame is dataItems[2], matching draw.
		SpriteFrame frame = AssetRegistry.dataItems[frameIndex];
		left = Math.max(left, frame.anchorX);
		right = Math.max(right, frame.anchorX);
		top = Math.max(top, frame.anchorY);
		bottom = Math.max(bottom, frame.anchorY);
		if (heroIndex >= 0) {
			SpriteSet hero = GameController.heroes[heroIndex];
			left = Math.max(left, -(attachX + (direction == 1 ? hero.cellWidth : -(hero.frame.cellWidth + hero.cellWidth))));
			right = Math.max(right, hero.frame.cellWidth + (attachX + (direction == 1 ? hero.cellWidth : -(hero.frame.cellWidth + hero.cellWidth))));
			top = Math.max(top, -(attachY + hero.cellHeight));
			bottom = Math.max(bottom, hero.frame.srcHeight + (attachY + hero.cellHeight));
		}

		return new int[]{left, right, top, bottom};
	}
}
