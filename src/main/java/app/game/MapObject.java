/*
 * Describes one placed map object read from a stream, with per-type extra state kept in data.
 * readFrom fills the fields, builds that state and derives the pixel centre and the visible flag;
 * getSprites then builds pooled Icon actors for a quest marker and status icons, while isVisible,
 * hitTest and getBounds decide whether and where a point touches the object. Several methods cast
 * data by type, so readFrom must have run before they are called for types 1, 402, 404 and 405.
 */
package app.game;

import app.AssetRegistry;
import app.GameController;
import app.model.QuestManager;
import app.model.RuleSet;
import app.model.StrategyTable;
import java.io.DataInputStream;
import java.io.IOException;

public final class MapObject {
	public int tileX;
	public int tileY;
	public int levelIndex;
	public int secondLevelIndex;
	public short height;
	public short pixelX;
	public short pixelY;

	public int type;
	public int zoneIndex;
	public String label;

	public int layer;
	public int variant;

	private String tagA; // не используется по семантике
	public String tagB;
	public int extra;
	public long stamp;

	public int id;

	/**
	 * readFrom sets RangeStateA for type 402, RangeStateB for type 1, FlagState for 404 and 405,
	 * and IntTable for 406; other types leave it unchanged.
	 */
	public Object data = null;

	// drawn in place on the map with its quest marker, so the quest arrow needs no decoration offset (GameScreen2)
	public boolean visible = false;

	public MapObject(int id) {
		this.height = 0;
		this.id = id;
	}

	public final void readFrom(DataInputStream dis) {
		try {
			tileX = dis.readShort();
			tileY = dis.readShort();
			levelIndex = dis.readShort();
			secondLevelIndex = dis.readShort();
			height = dis.readShort();
			layer = dis.readShort();
			extra = dis.readInt();
			type = dis.readShort();
			zoneIndex = dis.readShort();
			label = dis.readUTF();
			variant = dis.readShort();
			tagA = dis.readUTF();
			tagB = dis.readUTF();
			// The per-type payload follows the common fields, so the reads above must match the
			// writer's order exactly; types without a case read nothing more.
			switch (type) {
				case 402: {
					final RangeStateA ex402State = new RangeStateA();
					ex402State.done = dis.readBoolean();
					ex402State.range = dis.readShort();
					data = ex402State;
					break;
				}
				case 1: {
					final RangeStateB stateB = new RangeStateB();
					stateB.done = dis.readBoolean();
					stateB.range = dis.readShort();
					data = stateB;
					break;
				}
				case 404: // FALL THROUGH
				case 405: {
					final FlagState flag = new FlagState();
					flag.blocking = dis.readBoolean();
					data = flag;
					break;
				}
				case 406: {
					final IntTable table = new IntTable();
					// The row count is a full int read before the rows, and each row is three
					// ints, so a count of 2 consumes 24 more bytes.
					table.rows = new int[dis.readInt()][];
					for (int i = 0; i < table.rows.length; i++) {
						table.rows[i] = new int[3];
						table.rows[i][0] = dis.readInt();
						table.rows[i][1] = dis.readInt();
						table.rows[i][2] = dis.readInt();
					}
					data = table;
					break;
				}
			}
			// Visible when there is no decoration (negative index) or the decoration is at most 1
			// pixel in both dimensions.
			visible = false;
			if (levelIndex >= 0) {
				final Level level = GameController.decorations[levelIndex];
				if (level.anim.frameHeight <= 1 && level.anim.frameWidth <= 1) {
					visible = true;
				}
			} else {
				visible = true;
			}
			// Tile coordinates become the tile's pixel centre: tile 3 with width 32 and halfWidth
			// 16 gives 112; the short cast wraps values above 32767.
			pixelX = (short) (tileX * Viewport.width + Viewport.halfWidth);
			pixelY = (short) (tileY * Viewport.height + Viewport.halfHeight);
		} catch (IOException ioe) {
			// A failure is only printed, so fields read before it keep their new values and the
			// rest keep their old ones.
			ioe.printStackTrace();
		}
	}

	public final Actor2[] getSprites(TileMap map) {
		Actor2[] actors = null;
		// The marker needs variant 0, a visible object, an active quest listing this id in keysA,
		// bit value 2 set in the player's compassMode, and a pixel centre inside the map viewport.
		if (variant == 0 && visible) {
			boolean found = false;
			final RuleSet quest = QuestManager.INSTANCE.getActiveQuest();
			if (quest != null && (Player.defaultInstance.compassMode & 2) != 0) {
				for (int i = 0; i < quest.keysA.length; ++i) {
					if (quest.keysA[i] == id) {
						found = true;
						break;
					}
				}
			}
			if (found) {
				if (GameController.mapViewport.containsPoint(pixelX, pixelY)) {
					final SpriteFrame sprite = AssetRegistry.dataItems[26];
					actors = new Actor2[]{Icon.obtain(pixelX, (short) (pixelY + sprite.srcHeight / 2), (short) (pixelY + height - sprite.srcHeight / 2 - 1), sprite)};
				}
			}
		}
		// Status icons are appended after any marker, so the result holds zero, one or two actors
		// and is null when none apply.
		switch (type) {
			case 402: {
				if (!((RangeStateA) data).done) {
					actors = appendSprite(actors, Icon.obtain(pixelX, (short) (pixelY - ((RangeStateA) data).range), (short) (pixelY + height), AssetRegistry.dataItems[32]));
				}
				break;
			}
			case 1: {
				if (!((RangeStateB) data).done) {
					actors = appendSprite(actors, Icon.obtain(pixelX, (short) (pixelY - ((RangeStateB) data).range), (short) (pixelY + height), AssetRegistry.dataItems[31]));
				}
				break;
			}
			case 409: {
				final StrategyTable zone = map.zones[zoneIndex];
				if (zone.minLevel != 0) {
					SpriteFrame frame;
					// minLevel 2, 3 and 4 pick items 27, 29 and 28; 1 and any other non-zero value
					// pick item 30, and 0 adds no icon.
					switch (zone.minLevel) {
						case 1:
							frame = AssetRegistry.dataItems[30];
							break;
						case 2:
							frame = AssetRegistry.dataItems[27];
							break;
						case 3:
							frame = AssetRegistry.dataItems[29];
							break;
						case 4:
							frame = AssetRegistry.dataItems[28];
							break;
						default:
							frame = AssetRegistry.dataItems[30];
							break;
					}
					actors = appendSprite(actors, Icon.obtain(pixelX, (short) (pixelY - zone.size), (short) (pixelY + height), frame));
				}
				break;
			}
		}
		return actors;
	}

	/**
	 * Always returns a new array one longer than the input; a null input gives a one-element
	 * array.
	 */
	private static Actor2[] appendSprite(Actor2[] sprites, Actor2 sprite) {
		if (sprites == null) {
			return new Actor2[]{sprite};
		} else {
			final Actor2[] copy = new Actor2[sprites.length + 1];
			System.arraycopy(sprites, 0, copy, 0, sprites.length);
			copy[copy.length - 1] = sprite;
			return copy;
		}
	}

	public final boolean isVisible(TileMap map) {
		// Only variant 0 counts, and type 409 also needs its zone's maxLevel to be non-zero.
		return variant == 0 && (((type != 409)) || (map.zones[zoneIndex].maxLevel != 0));
	}

	public final boolean hitTest(int worldX, int worldY, boolean includeWalkable, TileMap map) {
		if (!isVisible(map)) {
			return false;
		}
		// With includeWalkable set, types 407 and 408, and 404 or 405 with a blocking flag, never
		// register a hit.
		if ((includeWalkable) && ((type == 407) || (type == 408) || (type == 404 && ((FlagState) data).blocking) || (type == 405 && ((FlagState) data).blocking))) {
			return false;
		}
		final int[] bounds = getBounds(map);
		// Horizontal extents are measured from pixelX and vertical ones from pixelY + height:
		// pixelX 100 with 16 on each side accepts x from 84 to 116.
		if (worldX >= pixelX - bounds[0] && worldX <= pixelX + bounds[1] && worldY >= pixelY + height - bounds[2] && worldY <= pixelY + height + bounds[3]) {
			return true;
		}
		return false;
	}

	/**
	 * Returns {left, right, top, bottom}. It starts at one tile on each side, widens to the
	 * decoration matching the current variant, then applies type defaults while the box stays too
	 * small.
	 */
	public final int[] getBounds(TileMap map) {
		int boundsLeft = Viewport.tileSize;
		int boundsRight = Viewport.tileSize;
		int boundsTop = 0;
		int boundsBottom = 0;

		if (levelIndex >= 0 && variant == 0) {
			final Level level = GameController.decorations[levelIndex];
			boundsLeft = Math.max(boundsLeft, level.halfWidth);
			boundsRight = Math.max(boundsRight, level.width - level.halfWidth);
			boundsTop = Math.max(0, level.rectX);
			// height 40 with rectX 30 gives top 30 and bottom 10.
			boundsBottom = Math.max(0, level.height - level.rectX);
		}

		if (secondLevelIndex >= 0 && variant == 1) {
			final Level level = GameController.decorations[secondLevelIndex];
			boundsLeft = Math.max(boundsLeft, level.halfWidth);
			boundsRight = Math.max(boundsRight, level.width - level.halfWidth);
			boundsTop = Math.max(boundsTop, level.rectX);
			boundsBottom = Math.max(boundsBottom, level.height - level.rectX);
		}

		// A width under halfWidth becomes halfWidth per side for types 402, 403 and 409, and goes
		// back to one tile per side for every other type.
		if (boundsLeft + boundsRight < Viewport.halfWidth) {
			switch (type) {
				case 402: // FALL THROUGH
				case 403: // FALL THROUGH
				case 409: {
					boundsLeft = Viewport.halfWidth;
					boundsRight = Viewport.halfWidth;
					break;
				}
				default: {
					boundsLeft = Viewport.tileSize;
					boundsRight = Viewport.tileSize;
					break;
				}
			}
		}

		// Types 1, 402 and 409 reach up to their range or zone size with nothing below; 403 gets
		// halfHeight both ways, and other types get halfHeight above and a quarter of the height
		// below.
		if (boundsTop + boundsBottom < Viewport.halfHeight) {
			switch (type) {
				case 1: {
					boundsTop = Math.max(boundsTop, ((RangeStateB) data).range);
					boundsBottom = 0;
					break;
				}
				case 402: {
					boundsTop = Math.max(boundsTop, ((RangeStateA) data).range);
					boundsBottom = 0;
					break;
				}
				case 403: {
					boundsTop = Viewport.halfHeight;
					boundsBottom = Viewport.halfHeight;
					break;
				}
				case 409: {
					boundsTop = Math.max(boundsTop, map.zones[zoneIndex].size);
					boundsBottom = 0;
					break;
				}
				default: {
					boundsTop = Viewport.halfHeight;
					boundsBottom = Viewport.halfHeight / 2;
					break;
				}
			}
		}

		// Final guard: type 1 with range 10 and halfHeight 16 still sums to 10, so it gets
		// halfHeight above and below.
		if (boundsTop + boundsBottom < Viewport.halfHeight) {
			boundsTop = Viewport.halfHeight;
			boundsBottom = Viewport.halfHeight;
		}

		return new int[]{boundsLeft, boundsRight, boundsTop, boundsBottom};
	}
}
