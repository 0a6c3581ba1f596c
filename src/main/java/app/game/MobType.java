/*
 * Describes a game entity type whose public fields hold craft, market, sharpen and stat data. read
 * fills only the command and frame data from a stream. buildFrameTable merges a stage's per-layer
 * frames for one frame index with this type's own layer overrides into a 17-slot Pose. applyTo
 * then sends the slot description, the optional command and that pose to the menu screen.
 * formatName builds the shown name and puts a count prefix before it whenever the count is not
 * one.
 */
package app.game;

import app.anim.MenuScreen;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class MobType {
	public int uid = -1;
	public long mask = -1L;
	public int count = 1; 						// count
	public int category = 0;
	public boolean craftable = false;				// is craftable
	public boolean craftReady = false;				// is craftReady
	public String craftDescription = null;
	public int craftCrystals = 0;
	public long craftCoins = 0L;
	public Hashtable attrs = new Hashtable();
	public boolean runPaid;
	public boolean pullPaid;
	public boolean knockbackPaid;
	public boolean allyBoostPaid;
	public boolean freezePaid;
	public boolean burnPaid;
	public boolean rangePaid;
	public boolean healthPaid;
	public int linkedIndex;
	public boolean wearable;
	public boolean immune;
	public int lookGroup;
	public boolean usableNow = false;
	public int durability;
	public int maxDurability;
	public int repairPrice;
	public boolean usable;
	public boolean stable;
	public int speed;
	public int gold;
	public int xp;
	public int equipped;
	public String slotName;
	public String suffix;
	public String slotDescription;

	public boolean marketable;
	public boolean marketLocked;
	public boolean unsellable = false;
	public boolean canSwim = false;
	public byte lookType;

	public boolean pet;
	public String summonDescription;
	public byte sharpenLevel = -1;
	public byte maxSharpenLevel = -1;
	public boolean sharpenForCoins = true;
	public boolean active = true;
	public boolean hasCommand = false;
	public int commandId = -1;
	public int commandParam = -1;
	public byte openState;
	public String openDescription;
	public ItemRecord openRequirement = null;
	public byte[] frames = new byte[0];					/* these three are used for building a creature's pose */
	public short[][] frameLists = new short[0][0];
	public byte[][] pairs = new byte[0][2];

	public int primaryStat;
	public int primaryStatShown;
	public int secondaryStat;
	public int secondaryStatShown;
	public int tertiaryStat;
	public int tertiaryStatShown;
	public int quaternaryStat;
	public int quaternaryStatShown;

	public final int getTrainLevel(byte key) {
		// The byte key is boxed as a Byte, so entries are found only if stored under Byte keys; a
		// missing key gives 0, and a stored value that is not an Integer throws
		// ClassCastException.
		return !this.attrs.containsKey(key) ? 0 : (Integer)this.attrs.get(key);
	}

	public final String getFullName() {
		// A null slotName or suffix appears as the text "null".
		return this.slotName + this.suffix;
	}

	public final String getDisplayName() {
		return formatName(this.count, this.slotName, this.suffix);
	}

	/**
	 * Example: count 3, "Sword", "+1" gives "3xSword+1"; count 1 gives "Sword+1"; count 0 still
	 * gets the prefix, "0xSword+1".
	 */
	public static String formatName(int count, String slotName, String suffix) {
		if (count == 1) {
			return slotName + suffix;
		} else {
			return count + "x" + slotName + suffix;
		}
	}

	/**
	 * Stream layout: a boolean, then two ints only if it was true; a layer-count byte, then per
	 * layer a slot byte, an entry-count byte and that many shorts; then a pair-count byte and two
	 * bytes per pair. Counts are signed bytes, so each must be in 0..127.
	 */
	public final void read(DataInputStream stream) throws IOException {
		this.hasCommand = stream.readBoolean();
		if (this.hasCommand) {
			this.commandId = stream.readInt();
			this.commandParam = stream.readInt();
		}
		/* Read in the creature's frame data per layer */
		byte layerCount = stream.readByte();
		this.frames = new byte[layerCount];
		this.frameLists = new short[layerCount][];
		for(int layer = 0; layer < layerCount; ++layer) {
			this.frames[layer] = stream.readByte();
			this.frameLists[layer] = new short[stream.readByte()];
			for(int entry = 0; entry < this.frameLists[layer].length; ++entry) {
				this.frameLists[layer][entry] = stream.readShort();
			}
		}

		this.pairs = new byte[stream.readByte()][];
		for(int pair = 0; pair < this.pairs.length; ++pair) {
			this.pairs[pair] = new byte[2];
			this.pairs[pair][0] = stream.readByte();
			this.pairs[pair][1] = stream.readByte();
		}

	}

	public final boolean hasFrames() {
		return this.frames.length > 0;
	}

	/**
	 * Returns null when this type has no frames. Any exception inside, such as an index past an
	 * array or list end, is printed and also gives null.
	 */
	public final Pose buildFrameTable(int stageIndex, int frameIndex) {
		if (this.frames.length <= 0) {
			return null;
		} else {
			try {
				Pose pose = new Pose();
				// One list of candidate frame shorts per slot 0..16, plus the chosen position in
				// each list, starting at 0.
				Vector[] layerFrames = new Vector[17];
				byte[] selected = new byte[17];

				int layer;
				for(layer = 0; layer < 17; ++layer) {
					layerFrames[layer] = new Vector();
					selected[layer] = 0;
				}

				Stage stage = Stage.all[stageIndex];

				// Stage layers fill their slots first, taking column frameIndex of every entry
				// row, stage.frames[layer][entry][frameIndex].
				for(layer = 0; layer < stage.layers.length; ++layer) {
					layerFrames[stage.layers[layer]].removeAllElements();

					for(int entry = 0; entry < stage.frames[layer].length; ++entry) {
						layerFrames[stage.layers[layer]].addElement(new Short(stage.frames[layer][entry][frameIndex]));
					}
				}

				// Own layers then clear and refill any slot they name, so this type's frames
				// override the stage's for that slot.
				for(layer = 0; layer < this.frames.length; ++layer) {
					layerFrames[this.frames[layer]].removeAllElements();

					for(int entry = 0; entry < this.frameLists[layer].length; ++entry) {
						layerFrames[this.frames[layer]].addElement(new Short(this.frameLists[layer][entry]));
					}
					// Each pair raises the selected position of slot pair[0] to pair[1] when
					// larger; repeating this per own layer keeps the same maxima. Example: pairs
					// {3,2} and {3,1} leave selected[3] at 2.
					for(int pair = 0; pair < this.pairs.length; ++pair) {
						if (this.pairs[pair][1] > selected[this.pairs[pair][0]]) {
							selected[this.pairs[pair][0]] = this.pairs[pair][1];
						}
					}
				}

				// A filled slot takes the element at its selected position; an empty slot gets -1.
				// A position beyond the list throws, making the whole call return null.
				for(layer = 0; layer < 17; ++layer) {
					if (layerFrames[layer].size() > 0) {
						pose.layers[layer] = (Short)layerFrames[layer].elementAt(selected[layer]);
					} else {
						pose.layers[layer] = -1;
					}
				}

				return pose;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * The stage index comes from the default hero's race and the frame index from its hunger.
	 */
	public final void applyTo(MenuScreen screen) {
		// The input is sent first, then the command if present, then the pose only when frames
		// exist; the pose may be null.
		MenuScreen.sendInput(this.slotDescription);
		if (this.hasCommand) {
			MenuScreen.sendCommand(this.commandId, this.commandParam);
		}
		if (this.hasFrames()) {
			MenuScreen.applyPose(this.buildFrameTable(Hero.defaultInstance.race, Hero.defaultInstance.hunger));
		}
	}
}
