package app;

import app.core.AnimSprite;
import app.core.FrameState;
import app.game.SpriteFrame;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.graphics.render.u;

public final class AssetRegistry {
	public static u[] sprites;
	public static SpriteFrame[] dataItems;

	public static u minimapHave;
	public static u minimapDone;
	public static u questCompass;

	public static u deadMob;
	public static u deadHero;
	
	public static u poisonIcon;
	public static u paralyzeIcon;
	public static u stopSkillIcon;
	private static u horrorIcon;
	public static u buffDmgUp;
	public static u buffDmgDown;
	public static u buffHealUp;
	public static u buffHealDown;
	public static u buffAttackUp;
	public static u buffAttackDown;
	public static u buffDefUp;
	public static u buffDefDown;

	public static u buffSpeedUp;
	public static u buffSpeedDown;
	public static u buffMoveUp;
	public static u buffMoveDown;
	public static u buffRangeUp;
	public static u buffRangeDown;
	
	public static u buffFriendsUp;
	public static u buffFriendsDown;
	public static u buffEnemysUp;
	public static u buffEnemysDown;
	public static u buffAnsUp;
	public static u buffAnsDown;

	private static u emptyIcon;
	public static u loadingSnake;
	public static u loadingSmoke0;
	public static u loadingSmoke1;

	public static int loadCount;

	public static u buffRegenAdd;
	public static u buffAcidAdd;
	public static u buffPoisAdd;
	public static u buffAcidRemove;
	public static u buffPoisRemove;
	public static u buffParalizeRemove;
	public static u acidIcon;
	public static u regenIcon;
	public static u standIcon;
	public static u disarmIcon;
	public static u protectionIcon;

	public static u joystickStick;

	public static u[] cursors;

	public static AnimSprite[] battleUnits;
	public static AnimSprite[] unitInfos;
	public static FrameState[] unitStates;
	
	public static u[] rageIcons;
	public static u[] skillIcons;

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

	public static u sideArrow;
	public static u headIcon;
	public static u attackIcon;

	public static u post2Icon;
	public static u post3Icon;
	public static u post1Icon;
	public static u post4Icon;
	public static u post2SelectIcon;
	public static u post3SelectIcon;
	public static u post1SelectIcon;
	public static u post4SelectIcon;
	public static u postDisabledIcon;

	public static u hitCritIcon;
	public static u hitDodgeIcon;
	public static u hitBlockIcon;

	public static u worldMapPlayer;
	public static u worldMapQuest;

	public static u battleEnemysIcon;
	public static u battleFriendsIcon;

	public static u stepBackIcon;
	public static u surrenderIcon;

	public static u enemyOffscreenIcon;
	public static u friendOffscreenIcon;
	public static u myOffscreenIcon;

	public static void loadImages() {
		try {
			if (!Game.soundEnabled) {
				// Fallback animation set when the flag is off
				attackInfo[6] = new String[] { "_oldExpl", "200", "32" };
				attackInfo[4] = new String[] { "_oldDead", "333", "24" };
				attackInfo[35] = new String[] { "_oldDead", "333", "24" };
				attackInfo[36] = new String[] { "empty", "10000", "1" };
				attackInfo[37] = new String[] { "empty", "10000", "1" };
				attackInfo[38] = new String[] { "empty", "10000", "1" };
				attackInfo[31] = attackInfo[20];
				attackInfo[32] = attackInfo[22];
				attackInfo[33] = attackInfo[20];
				attackInfo[34] = attackInfo[26];
			}
			String path = "/Data/All/";
			u rage1IconTmp = u.a(path + "atkRage1Icon.png");
			rageIcons = new u[] { rage1IconTmp, rage1IconTmp, u.a(path + "atkRage2Icon.png"), u.a(path + "atkRage3Icon.png")  };
			
			u rageIconTmp = u.a(path + "atkRageIcon.png");
			skillIcons = new u[] { null, null, null, null, null, null, null, null, null, 
					rageIconTmp, rageIconTmp, rageIconTmp,
					null, null, null, null, null, null, null, null, null, null,  
					u.a(path + "atkSkill0Icon.png"), u.a(path + "atkSkill1Icon.png"),  
					u.a(path + "atkSkill2Icon.png"), u.a(path + "atkSkill3Icon.png") };

			if (Game.soundEnabled) {
				deadMob = u.a(path + "deadMob.png");
				deadHero = u.a(path + "deadHero.png");
				
			} else {
				deadHero = deadMob = u.a(path + "_oldDeadBody.png");
			}
			emptyIcon = u.a(path + "empty.png");
			headIcon = u.a(path + "str_head.png");
			attackIcon = u.a(path + "atack_icon.png");

			sideArrow = u.a(path + "ui_side_arrow_25.png");

			postDisabledIcon = u.a(path + "post_disable.png");
			post1Icon = u.a(path + "post1.png");
			post2Icon = u.a(path + "post2.png");
			post3Icon = u.a(path + "post3.png");
			post4Icon = u.a(path + "post4.png");
			post1SelectIcon = u.a(path + "post1_select.png");
			post2SelectIcon = u.a(path + "post2_select.png");
			post3SelectIcon = u.a(path + "post3_select.png");
			post4SelectIcon = u.a(path + "post4_select.png");

			enemyOffscreenIcon = u.a(path + "battle_offscreen_icon_enemy.png");
			friendOffscreenIcon = u.a(path + "battle_offscreen_icon_friend.png");
			myOffscreenIcon = u.a(path + "battle_offscreen_icon_my.png");

			hitCritIcon = u.a(path + "hit_krit.png");
			hitDodgeIcon = u.a(path + "hit_dodge.png");
			hitBlockIcon = u.a(path + "hit_block.png");
			worldMapPlayer = u.a(path + "world_map_player.png");
			worldMapQuest = u.a(path + "world_map_quest.png");
			battleFriendsIcon = u.a(path + "battle_friends_icon.png");
			battleEnemysIcon = u.a(path + "battle_enemys_icon.png");
			stepBackIcon = u.a(path + "stepback_icon.png");
			surrenderIcon = u.a(path + "surrender_icon.png");
			
			cursors = new u[11];
			cursors[0] = u.a(path + "Cursors/Fist.png");
			cursors[1] = u.a(path + "Cursors/Hand.png");
			cursors[2] = u.a(path + "Cursors/Sword.png");
			cursors[3] = u.a(path + "Cursors/Walk.png");
			cursors[4] = u.a(path + "Cursors/Jaw.png");
			cursors[5] = u.a(path + "Cursors/NoWalk.png");
			cursors[6] = u.a(path + "Cursors/Flag.png");
			cursors[7] = u.a(path + "Cursors/Rage.png");
			cursors[8] = u.a(path + "Cursors/Item.png");
			cursors[9] = u.a(path + "Cursors/ArrowUp.png");
			cursors[10] = u.a(path + "Cursors/ArrowUpRight.png");
			
			poisonIcon = u.a(path + "hearts/Poison.png");
			paralyzeIcon = u.a(path + "hearts/Paralize.png");
			stopSkillIcon = u.a(path + "hearts/stop_skill.png");
			horrorIcon = u.a(path + "Horror.png");
			
			String pathBuffs = path + "buffs/";
			buffDmgUp = u.a(pathBuffs + "buff_dmg_u.png");
			buffDmgDown = u.a(pathBuffs + "buff_dmg_d.png");
			buffHealUp = u.a(pathBuffs + "buff_heal_u.png");
			buffHealDown = u.a(pathBuffs + "buff_heal_d.png");
			
			buffAttackUp = u.a(pathBuffs + "buff_atack_u.png");
			buffAttackDown = u.a(pathBuffs + "buff_atack_d.png");
			buffDefUp = u.a(pathBuffs + "buff_def_u.png");
			buffDefDown = u.a(pathBuffs + "buff_def_d.png");
			buffSpeedUp = u.a(pathBuffs + "buff_spd_u.png");
			buffSpeedDown = u.a(pathBuffs + "buff_spd_d.png");
			
			buffMoveUp = u.a(pathBuffs + "buff_move_u.png");
			buffMoveDown = u.a(pathBuffs + "buff_move_d.png");
			buffRangeUp = u.a(pathBuffs + "buff_range_u.png");
			buffRangeDown = u.a(pathBuffs + "buff_range_d.png");
			
			buffFriendsUp = u.a(pathBuffs + "buff_friends_u.png");
			buffFriendsDown = u.a(pathBuffs + "buff_friends_d.png");
			buffEnemysUp = u.a(pathBuffs + "buff_enemys_u.png");
			buffEnemysDown = u.a(pathBuffs + "buff_enemys_d.png");
			
			buffAnsUp = u.a(pathBuffs + "buff_ans_u.png");
			buffAnsDown = u.a(pathBuffs + "buff_ans_d.png");

			buffRegenAdd = u.a(pathBuffs + "buff_regen_add.png");
			buffAcidAdd = u.a(pathBuffs + "buff_acid_add.png");
			buffPoisAdd = u.a(pathBuffs + "buff_pois_add.png");
			buffAcidRemove = u.a(pathBuffs + "buff_acid_rem.png");
			buffPoisRemove = u.a(pathBuffs + "buff_pois_rem.png");
			buffParalizeRemove = u.a(pathBuffs + "buff_paralize_rem.png");
			
			acidIcon = u.a(path + "hearts/acid.png");
			regenIcon = u.a(path + "hearts/regen.png");
			standIcon = u.a(path + "hearts/stand.png");
			disarmIcon = u.a(path + "hearts/desarm.png");
			protectionIcon = u.a(path + "hearts/protection.png");

			String pathItrfc = path + "itrfc/";
			joystickStick = u.a(pathItrfc + "joystick_stick.png");

			questCompass = u.a(path + "quest_compass.png");
			minimapHave = u.a(path + "quest_minimap_have.png");
			minimapDone = u.a(path + "quest_minimap_done.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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

	public static void loadBattleUnits(DataInputStream dstream) throws IOException {
		battleUnits = new AnimSprite[dstream.readInt()];
		for (int i = 0; i < battleUnits.length; ++i) {
			battleUnits[i] = new AnimSprite(new SpriteFrame(dstream));
		}
	}

	public static void loadLoadingIcons() {
		try {
			String path = "/Data/All/";
			if (Game.soundEnabled) {
				loadingSnake = u.a(path + "loading_snake.png");
				loadingSmoke0 = u.a(path + "loading_smoke_0.png");
				loadingSmoke1 = u.a(path + "loading_smoke_1.png");
			} else {
				loadingSnake = u.a(path + "loading_clock.png");
				loadingSmoke0 = u.a(path + "loading_clock_0.png");
				loadingSmoke1 = u.a(path + "loading_clock_1.png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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

	public static void setImageArray(u native_image_array) {
		sprites = new u[] { native_image_array };
	}

	public static void loadSprites(DataInputStream dstream, int firstTime) throws IOException {
		if (firstTime == 0) {
			loadIndex = -1;
			sprites = new u[dstream.readShort()];
		}
		short l = dstream.readShort();
		for (int i = 0; i < l; ++i) {
			++loadIndex;
			Game.loadingScreen.setMessage("Спрайт " + (loadIndex + 1) + "/" + sprites.length);
			byte[] raw = new byte[dstream.readInt()];
			dstream.readFully(raw);
			sprites[loadIndex] = u.a(raw, 0, raw.length);
		}
	}

	public static void loadDataItems(DataInputStream dstream) throws IOException {
		dataItems = new SpriteFrame[dstream.readInt()];
		for (int i = 0; i < dataItems.length; ++i) {
			dataItems[i] = new SpriteFrame(dstream);
		}
	}
}
