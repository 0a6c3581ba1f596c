/*
 * Holds the game's shared sprites and animations in static fields and fills them from PNG paths
 * under /Data/All/ and from binary DataInputStream records. loadImages and loadLoadingIcons load
 * fixed icons and pick alternate files when Game.soundEnabled is false. initAttacks then builds
 * one AnimSprite and FrameState per attackInfo row, so it must run after loadImages for the edited
 * rows to take effect. loadSprites, loadBattleUnits and loadDataItems read counted records from a
 * stream. collectImages gathers the loaded sprites into a caller's Vector and dereferences
 * skillIcons, rageIcons, unitInfos and cursors, so loadImages and initAttacks must have run first.
 */
package app;

import app.core.AnimSprite;
import app.core.FrameState;
import app.game.SpriteFrame;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.graphics.render.Sprite;

public final class AssetRegistry {
	/**
	 * Filled by loadSprites in stream order, or replaced by setImageArray with a one-element
	 * array.
	 */
	public static Sprite[] sprites;
	/**
	 * Filled by loadDataItems, one SpriteFrame per record in stream order.
	 */
	public static SpriteFrame[] dataItems;

	public static Sprite minimapHave;
	public static Sprite minimapDone;
	public static Sprite questCompass;

	public static Sprite deadMob;
	public static Sprite deadHero;
	
	public static Sprite poisonIcon;
	public static Sprite paralyzeIcon;
	public static Sprite stopSkillIcon;
	private static Sprite horrorIcon;
	public static Sprite buffDmgUp;
	public static Sprite buffDmgDown;
	public static Sprite buffHealUp;
	public static Sprite buffHealDown;
	public static Sprite buffAttackUp;
	public static Sprite buffAttackDown;
	public static Sprite buffDefUp;
	public static Sprite buffDefDown;

	public static Sprite buffSpeedUp;
	public static Sprite buffSpeedDown;
	public static Sprite buffMoveUp;
	public static Sprite buffMoveDown;
	public static Sprite buffRangeUp;
	public static Sprite buffRangeDown;
	
	public static Sprite buffFriendsUp;
	public static Sprite buffFriendsDown;
	public static Sprite buffEnemysUp;
	public static Sprite buffEnemysDown;
	public static Sprite buffAnsUp;
	public static Sprite buffAnsDown;

	private static Sprite emptyIcon;
	public static Sprite loadingSnake;
	public static Sprite loadingSmoke0;
	public static Sprite loadingSmoke1;

	public static int loadCount;

	public static Sprite buffRegenAdd;
	public static Sprite buffAcidAdd;
	public static Sprite buffPoisAdd;
	public static Sprite buffAcidRemove;
	public static Sprite buffPoisRemove;
	public static Sprite buffParalizeRemove;
	public static Sprite acidIcon;
	public static Sprite regenIcon;
	public static Sprite standIcon;
	public static Sprite disarmIcon;
	public static Sprite protectionIcon;

	public static Sprite joystickStick;

	/**
	 * Eleven slots, indices 0 to 10, filled by loadImages in a fixed order; collectImages walks
	 * the whole array.
	 */
	public static Sprite[] cursors;

	/**
	 * Built by loadBattleUnits, one entry per SpriteFrame record read.
	 */
	public static AnimSprite[] battleUnits;
	/**
	 * Parallel to attackInfo: entry i is built from row i, and unitStates[i] holds that
	 * animation's playback state.
	 */
	public static AnimSprite[] unitInfos;
	public static FrameState[] unitStates;
	
	/**
	 * Four entries, where indices 0 and 1 share the same atkRage1Icon sprite.
	 */
	public static Sprite[] rageIcons;
	/**
	 * Sparse table of 26 slots: indices 9 to 11 share one rage icon, 22 to 25 hold the four skill
	 * icons, and every other slot is null.
	 */
	public static Sprite[] skillIcons;

	/**
	 * Index of the last sprite stored by loadSprites; set to -1 on a first call and carried across
	 * later calls so chunks append.
	 */
	private static int loadIndex;

	// name, frame duration, frame count
	private static String[][] attackInfo = new String[][] { { "Hand", "500", "16" }, { "atkBash", "150", "16" }, { "atkArrows", "10", "16" },
		{ "atkKlac", "95", "16" }, { "deathMob", "250", "46" }, { "atkSur", "200", "16" }, { "expl", "150", "48" }, { "atkMag", "200", "16" },
		{ "APM1_", "110", "36" }, { "APH1_", "110", "35" }, { "Dinar", "333", "8" }, { "Skull", "333", "8" }, { "APM2_", "110", "36" },
		{ "APH2_", "110", "35" }, { "atkAxe", "333", "21" }, { "atkSword", "333", "21" }, { "atkAside", "200", "16" }, { "atkSnow", "200", "16" },
		{ "atkMage", "200", "16" }, { "atkFire", "200", "16" }, { "atkBomb", "200", "16" }, { "atkRage1", "133", "50" }, { "atkHeal", "200", "16" },
		{ "atkRage2", "133", "46" }, { "atkRage3", "133", "70" }, { "atkDeadRune", "200", "16" }, { "atkLive", "200", "16" },
		{ "atkArch", "333", "21" }, { "atkArrow", "10000", "24" }, { "atkMagicBall", "10000", "17" }, { "atkWeapons", "10000", "37" },
		{ "atkSkill0", "133", "68" }, { "atkSkill1", "133", "32" }, { "atkSkill2", "200", "106" }, { "atkSkill3", "133", "126" }, { "deathHero", "250", "62" },
		{ "heartSkill", "120", "22" },	{ "heartWeapon", "120", "25" },	{ "heartMagic", "120", "30" } };

	public static Sprite sideArrow;
	public static Sprite headIcon;
	public static Sprite attackIcon;

	public static Sprite post2Icon;
	public static Sprite post3Icon;
	public static Sprite post1Icon;
	public static Sprite post4Icon;
	public static Sprite post2SelectIcon;
	public static Sprite post3SelectIcon;
	public static Sprite post1SelectIcon;
	public static Sprite post4SelectIcon;
	public static Sprite postDisabledIcon;

	public static Sprite hitCritIcon;
	public static Sprite hitDodgeIcon;
	public static Sprite hitBlockIcon;

	public static Sprite worldMapPlayer;
	public static Sprite worldMapQuest;

	public static Sprite battleEnemysIcon;
	public static Sprite battleFriendsIcon;

	public static Sprite stepBackIcon;
	public static Sprite surrenderIcon;

	public static Sprite enemyOffscreenIcon;
	public static Sprite friendOffscreenIcon;
	public static Sprite myOffscreenIcon;

	public static void loadImages() {
		try {
			// attackInfo is static and edited in place, so these replacements stay for every later
			// initAttacks call and survive a repeated loadImages.
			if (!Game.soundEnabled) {
				// Fallback animation set when the flag is off
				attackInfo[6] = new String[] { "_oldExpl", "200", "32" };
				attackInfo[4] = new String[] { "_oldDead", "333", "24" };
				attackInfo[35] = new String[] { "_oldDead", "333", "24" };
				attackInfo[36] = new String[] { "empty", "10000", "1" };
				attackInfo[37] = new String[] { "empty", "10000", "1" };
				attackInfo[38] = new String[] { "empty", "10000", "1" };
				// Rows 31 to 34 now refer to the same arrays as rows 20, 22, 20 and 26, so those
				// animations reuse those files and timings.
				attackInfo[31] = attackInfo[20];
				attackInfo[32] = attackInfo[22];
				attackInfo[33] = attackInfo[20];
				attackInfo[34] = attackInfo[26];
			}
			String path = "/Data/All/";
			Sprite rage1IconTmp = Sprite.loadFromPath(path + "atkRage1Icon.png");
			// Index 0 and 1 both map to rage level 1; for example rageIcons[2] is the level 2
			// icon.
			rageIcons = new Sprite[] { rage1IconTmp, rage1IconTmp, Sprite.loadFromPath(path + "atkRage2Icon.png"), Sprite.loadFromPath(path + "atkRage3Icon.png")  };
			
			Sprite rageIconTmp = Sprite.loadFromPath(path + "atkRageIcon.png");
			// Nine nulls, three shared rage icons at 9 to 11, ten nulls at 12 to 21, then skill
			// icons 0 to 3 at 22 to 25, for a length of 26.
			skillIcons = new Sprite[] { null, null, null, null, null, null, null, null, null, 
					rageIconTmp, rageIconTmp, rageIconTmp,
					null, null, null, null, null, null, null, null, null, null,  
					Sprite.loadFromPath(path + "atkSkill0Icon.png"), Sprite.loadFromPath(path + "atkSkill1Icon.png"),  
					Sprite.loadFromPath(path + "atkSkill2Icon.png"), Sprite.loadFromPath(path + "atkSkill3Icon.png") };

			if (Game.soundEnabled) {
				deadMob = Sprite.loadFromPath(path + "deadMob.png");
				deadHero = Sprite.loadFromPath(path + "deadHero.png");
				
			} else {
				// Both fields point at one object here, so collectImages adds that sprite twice.
				deadHero = deadMob = Sprite.loadFromPath(path + "_oldDeadBody.png");
			}
			emptyIcon = Sprite.loadFromPath(path + "empty.png");
			headIcon = Sprite.loadFromPath(path + "str_head.png");
			attackIcon = Sprite.loadFromPath(path + "atack_icon.png");

			sideArrow = Sprite.loadFromPath(path + "ui_side_arrow_25.png");

			postDisabledIcon = Sprite.loadFromPath(path + "post_disable.png");
			post1Icon = Sprite.loadFromPath(path + "post1.png");
			post2Icon = Sprite.loadFromPath(path + "post2.png");
			post3Icon = Sprite.loadFromPath(path + "post3.png");
			post4Icon = Sprite.loadFromPath(path + "post4.png");
			post1SelectIcon = Sprite.loadFromPath(path + "post1_select.png");
			post2SelectIcon = Sprite.loadFromPath(path + "post2_select.png");
			post3SelectIcon = Sprite.loadFromPath(path + "post3_select.png");
			post4SelectIcon = Sprite.loadFromPath(path + "post4_select.png");

			enemyOffscreenIcon = Sprite.loadFromPath(path + "battle_offscreen_icon_enemy.png");
			friendOffscreenIcon = Sprite.loadFromPath(path + "battle_offscreen_icon_friend.png");
			myOffscreenIcon = Sprite.loadFromPath(path + "battle_offscreen_icon_my.png");

			hitCritIcon = Sprite.loadFromPath(path + "hit_krit.png");
			hitDodgeIcon = Sprite.loadFromPath(path + "hit_dodge.png");
			hitBlockIcon = Sprite.loadFromPath(path + "hit_block.png");
			worldMapPlayer = Sprite.loadFromPath(path + "world_map_player.png");
			worldMapQuest = Sprite.loadFromPath(path + "world_map_quest.png");
			battleFriendsIcon = Sprite.loadFromPath(path + "battle_friends_icon.png");
			battleEnemysIcon = Sprite.loadFromPath(path + "battle_enemys_icon.png");
			stepBackIcon = Sprite.loadFromPath(path + "stepback_icon.png");
			surrenderIcon = Sprite.loadFromPath(path + "surrender_icon.png");
			
			// The array length must match the eleven assignments below, since collectImages adds
			// every slot, including any left null.
			cursors = new Sprite[11];
			cursors[0] = Sprite.loadFromPath(path + "Cursors/Fist.png");
			cursors[1] = Sprite.loadFromPath(path + "Cursors/Hand.png");
			cursors[2] = Sprite.loadFromPath(path + "Cursors/Sword.png");
			cursors[3] = Sprite.loadFromPath(path + "Cursors/Walk.png");
			cursors[4] = Sprite.loadFromPath(path + "Cursors/Jaw.png");
			cursors[5] = Sprite.loadFromPath(path + "Cursors/NoWalk.png");
			cursors[6] = Sprite.loadFromPath(path + "Cursors/Flag.png");
			cursors[7] = Sprite.loadFromPath(path + "Cursors/Rage.png");
			cursors[8] = Sprite.loadFromPath(path + "Cursors/Item.png");
			cursors[9] = Sprite.loadFromPath(path + "Cursors/ArrowUp.png");
			cursors[10] = Sprite.loadFromPath(path + "Cursors/ArrowUpRight.png");
			
			poisonIcon = Sprite.loadFromPath(path + "hearts/Poison.png");
			paralyzeIcon = Sprite.loadFromPath(path + "hearts/Paralize.png");
			stopSkillIcon = Sprite.loadFromPath(path + "hearts/stop_skill.png");
			horrorIcon = Sprite.loadFromPath(path + "Horror.png");
			
			String pathBuffs = path + "buffs/";
			buffDmgUp = Sprite.loadFromPath(pathBuffs + "buff_dmg_u.png");
			buffDmgDown = Sprite.loadFromPath(pathBuffs + "buff_dmg_d.png");
			buffHealUp = Sprite.loadFromPath(pathBuffs + "buff_heal_u.png");
			buffHealDown = Sprite.loadFromPath(pathBuffs + "buff_heal_d.png");
			
			buffAttackUp = Sprite.loadFromPath(pathBuffs + "buff_atack_u.png");
			buffAttackDown = Sprite.loadFromPath(pathBuffs + "buff_atack_d.png");
			buffDefUp = Sprite.loadFromPath(pathBuffs + "buff_def_u.png");
			buffDefDown = Sprite.loadFromPath(pathBuffs + "buff_def_d.png");
			buffSpeedUp = Sprite.loadFromPath(pathBuffs + "buff_spd_u.png");
			buffSpeedDown = Sprite.loadFromPath(pathBuffs + "buff_spd_d.png");
			
			buffMoveUp = Sprite.loadFromPath(pathBuffs + "buff_move_u.png");
			buffMoveDown = Sprite.loadFromPath(pathBuffs + "buff_move_d.png");
			buffRangeUp = Sprite.loadFromPath(pathBuffs + "buff_range_u.png");
			buffRangeDown = Sprite.loadFromPath(pathBuffs + "buff_range_d.png");
			
			buffFriendsUp = Sprite.loadFromPath(pathBuffs + "buff_friends_u.png");
			buffFriendsDown = Sprite.loadFromPath(pathBuffs + "buff_friends_d.png");
			buffEnemysUp = Sprite.loadFromPath(pathBuffs + "buff_enemys_u.png");
			buffEnemysDown = Sprite.loadFromPath(pathBuffs + "buff_enemys_d.png");
			
			buffAnsUp = Sprite.loadFromPath(pathBuffs + "buff_ans_u.png");
			buffAnsDown = Sprite.loadFromPath(pathBuffs + "buff_ans_d.png");

			buffRegenAdd = Sprite.loadFromPath(pathBuffs + "buff_regen_add.png");
			buffAcidAdd = Sprite.loadFromPath(pathBuffs + "buff_acid_add.png");
			buffPoisAdd = Sprite.loadFromPath(pathBuffs + "buff_pois_add.png");
			buffAcidRemove = Sprite.loadFromPath(pathBuffs + "buff_acid_rem.png");
			buffPoisRemove = Sprite.loadFromPath(pathBuffs + "buff_pois_rem.png");
			buffParalizeRemove = Sprite.loadFromPath(pathBuffs + "buff_paralize_rem.png");
			
			acidIcon = Sprite.loadFromPath(path + "hearts/acid.png");
			regenIcon = Sprite.loadFromPath(path + "hearts/regen.png");
			standIcon = Sprite.loadFromPath(path + "hearts/stand.png");
			disarmIcon = Sprite.loadFromPath(path + "hearts/desarm.png");
			protectionIcon = Sprite.loadFromPath(path + "hearts/protection.png");

			String pathItrfc = path + "itrfc/";
			joystickStick = Sprite.loadFromPath(pathItrfc + "joystick_stick.png");

			questCompass = Sprite.loadFromPath(path + "quest_compass.png");
			minimapHave = Sprite.loadFromPath(path + "quest_minimap_have.png");
			minimapDone = Sprite.loadFromPath(path + "quest_minimap_done.png");
		} catch (Exception e) {
			// Any exception ends loading at that point: fields not yet reached keep their previous
			// value, null on a first run, and the error is only printed.
			e.printStackTrace();
		}
	}

	/**
	 * Builds one AnimSprite per attackInfo row, passing the third column (frame count) first and
	 * the second (duration) next; for example row 1 gives AnimSprite(16, 150,
	 * "/Data/All/atkBash.png"). Each FrameState gets its row index and starts at tick 0, frame 0,
	 * not finished. Calling it again replaces both arrays, which resets every animation's state.
	 */
	static void initAttacks() {
		unitInfos = new AnimSprite[attackInfo.length];
		unitStates = new FrameState[unitInfos.length];
		for (int i = 0; i < unitInfos.length; ++i) {
			unitInfos[i] = new AnimSprite(Integer.parseInt(attackInfo[i][2]), Integer.parseInt(attackInfo[i][1]), "/Data/All/" + attackInfo[i][0] + ".png");
			unitStates[i] = new FrameState(i);
			unitStates[i].ticks = 0;
			unitStates[i].frame = 0;
			unitStates[i].finished = false;
			unitStates[i].frameChanged = false;
		}
	}

	/**
	 * Reads an int count, then that many SpriteFrame records back to back from the same stream,
	 * each wrapped in an AnimSprite. battleUnits is assigned before the loop, so a read that fails
	 * midway leaves the new array with the remaining slots null, and a negative count throws
	 * NegativeArraySizeException.
	 */
	public static void loadBattleUnits(DataInputStream dstream) throws IOException {
		battleUnits = new AnimSprite[dstream.readInt()];
		for (int i = 0; i < battleUnits.length; ++i) {
			battleUnits[i] = new AnimSprite(new SpriteFrame(dstream));
		}
	}

	/**
	 * Picks the clock image set instead of the snake and smoke set when Game.soundEnabled is
	 * false. It is independent of loadImages, but collectImages reads these three fields.
	 */
	public static void loadLoadingIcons() {
		try {
			String path = "/Data/All/";
			if (Game.soundEnabled) {
				loadingSnake = Sprite.loadFromPath(path + "loading_snake.png");
				loadingSmoke0 = Sprite.loadFromPath(path + "loading_smoke_0.png");
				loadingSmoke1 = Sprite.loadFromPath(path + "loading_smoke_1.png");
			} else {
				loadingSnake = Sprite.loadFromPath(path + "loading_clock.png");
				loadingSmoke0 = Sprite.loadFromPath(path + "loading_clock_0.png");
				loadingSmoke1 = Sprite.loadFromPath(path + "loading_clock_1.png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends to the given Vector and returns that same Vector. Nulls are skipped only in
	 * skillIcons and rageIcons, and shared sprites are added once per reference, so for example
	 * the rage icon appears several times. A NullPointerException occurs if skillIcons, rageIcons,
	 * unitInfos or cursors were never loaded.
	 */
	public static Vector collectImages(Vector ret) {
		ret.addElement(deadMob);
		ret.addElement(deadHero);
		ret.addElement(loadingSnake);
		ret.addElement(loadingSmoke0);
		ret.addElement(loadingSmoke1);
		for (int i = 0; i < skillIcons.length; ++i) {
			if (skillIcons[i] != null) {
				ret.addElement(skillIcons[i]);
			}
		}
		for (int i = 0; i < rageIcons.length; ++i) {
			if (rageIcons[i] != null) {
				ret.addElement(rageIcons[i]);
			}
		}
		for (int i = 0; i < unitInfos.length; ++i) {
			ret.addElement(unitInfos[i].image);
		}
		ret.addElement(emptyIcon);		
		ret.addElement(headIcon);
		ret.addElement(attackIcon);
		ret.addElement(sideArrow);
		ret.addElement(postDisabledIcon);
		ret.addElement(post1Icon);
		ret.addElement(post2Icon);
		ret.addElement(post3Icon);
		ret.addElement(post4Icon);
		ret.addElement(post1SelectIcon);
		ret.addElement(post2SelectIcon);
		ret.addElement(post3SelectIcon);
		ret.addElement(post4SelectIcon);
		
		ret.addElement(hitCritIcon);
		ret.addElement(hitDodgeIcon);
		ret.addElement(hitBlockIcon);
		ret.addElement(worldMapPlayer);
		ret.addElement(worldMapQuest);
		ret.addElement(battleEnemysIcon);
		ret.addElement(battleFriendsIcon);
		ret.addElement(stepBackIcon);
		ret.addElement(surrenderIcon);
		ret.addElement(enemyOffscreenIcon);
		ret.addElement(friendOffscreenIcon);
		ret.addElement(myOffscreenIcon);
		
		for (int i = 0; i < cursors.length; ++i) {
			ret.addElement(cursors[i]);
		}
		
		ret.addElement(poisonIcon);
		ret.addElement(paralyzeIcon);
		ret.addElement(horrorIcon);
		ret.addElement(stopSkillIcon);
		
		ret.addElement(buffDmgUp);
		ret.addElement(buffDmgDown);
		ret.addElement(buffHealUp);
		ret.addElement(buffHealDown);
		
		ret.addElement(buffAttackUp);
		ret.addElement(buffAttackDown);
		ret.addElement(buffDefUp);
		ret.addElement(buffDefDown);
		ret.addElement(buffSpeedUp);
		ret.addElement(buffSpeedDown);
		
		ret.addElement(buffMoveUp);
		ret.addElement(buffMoveDown);
		ret.addElement(buffRangeUp);
		ret.addElement(buffRangeDown);
		
		ret.addElement(buffRegenAdd);
		ret.addElement(buffAcidAdd);
		ret.addElement(buffPoisAdd);
		ret.addElement(buffAcidRemove);
		ret.addElement(buffPoisRemove);
		ret.addElement(buffParalizeRemove);
		
		ret.addElement(buffFriendsUp);
		ret.addElement(buffFriendsDown);
		ret.addElement(buffEnemysUp);
		ret.addElement(buffEnemysDown);
		
		ret.addElement(buffAnsUp);
		ret.addElement(buffAnsDown);
			
		ret.addElement(acidIcon);
		ret.addElement(regenIcon);
		ret.addElement(standIcon);
		ret.addElement(disarmIcon);		
		ret.addElement(protectionIcon);		
		ret.addElement(joystickStick);

		ret.addElement(questCompass);
		ret.addElement(minimapHave);
		ret.addElement(minimapDone);
		return ret;
	}

	/**
	 * Replaces any loaded sprite table with a single entry, so only index 0 remains valid.
	 */
	public static void setImageArray(Sprite native_image_array) {
		sprites = new Sprite[] { native_image_array };
	}

	/**
	 * Loads sprites in chunks. When firstTime is 0, it reads the total as a short, allocates the
	 * table and resets loadIndex. Each call then reads a short chunk count and stores that many
	 * sprites after the last one. For example, with a total of 5, a first call with 3 fills 0 to 2
	 * and a later call with 2 fills 3 and 4. A chunk that runs past the total throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void loadSprites(DataInputStream dstream, int firstTime) throws IOException {
		if (firstTime == 0) {
			loadIndex = -1;
			sprites = new Sprite[dstream.readShort()];
		}
		short l = dstream.readShort();
		for (int i = 0; i < l; ++i) {
			++loadIndex;
			// The progress message shows the 1-based position of this sprite over the table size.
			Game.loadingScreen.setMessage("Спрайт " + (loadIndex + 1) + "/" + sprites.length);
			// Each sprite record is an int byte length followed by that many image bytes;
			// readFully throws EOFException if the stream ends first.
			byte[] raw = new byte[dstream.readInt()];
			dstream.readFully(raw);
			sprites[loadIndex] = Sprite.loadFromBytes(raw, 0, raw.length);
		}
	}

	/**
	 * Reads an int count and then that many SpriteFrame records from the stream; a negative count
	 * throws NegativeArraySizeException.
	 */
	public static void loadDataItems(DataInputStream dstream) throws IOException {
		dataItems = new SpriteFrame[dstream.readInt()];
		for (int i = 0; i < dataItems.length; ++i) {
			dataItems[i] = new SpriteFrame(dstream);
		}
	}
}
