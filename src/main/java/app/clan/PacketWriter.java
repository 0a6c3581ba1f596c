package app.clan;

import app.EventQueue;
import app.GameController;
import app.QuestHandler;
import app.MessageOverlay;
import app.anim.Config;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.game.Hero;
import app.model.Quest;
import app.model.QuestManager;
import app.model.RuleSet;
import app.model.StrategyTable;

import java.util.Vector;

/**
 * The small option menus of MenuController's table: the display settings picked from the settings
 * menu (61 chat font, 206 panel, 236 compass, 209 chat stream), the hero's quest list (200) with
 * its follow prompt (235), and the notices and prompts the world opens. Not the request writer
 * app.PacketWriter.
 */
public final class PacketWriter extends MenuScreen {
	/** Quest id of the sprite last talked to (set by QuestHandler.completeQuest). */
	public static int lastQuestId = -1;
	private static int selectedQuest = -1;
	/** The quest giver's list (196): his quests the hero may take (Quest), then those he has taken from him (RuleSet). */
	private static Vector giverQuests = new Vector();
	private static Quest offered;
	/** The help topics' texts (menu 19), as the last HELP reply sent them. */
	private static String[] helpTexts = new String[0];

	public PacketWriter(int id, int back, String labels) {
		super(id, back, labels);
	}

	/**
	 * Opens the hero's quest list. From the world's panel (redraw true) leaving it returns to the
	 * game; from the hero menu it returns there.
	 */
	public static void setEnabled(boolean redraw) {
		MessageOverlay.instance.forceRedraw = redraw;
		MenuController.instance.openMenu(200);
	}

	@Override
	protected final int getDefaultIndex(int id) {
		if (id == 200 && MessageOverlay.instance.forceRedraw) {
			return -2;
		}
		return super.getDefaultIndex(id);
	}

	@Override
	protected final Vector buildItems(int id) {
		Vector list = super.buildItems(id);
		switch (id) {
			case 200: {
				list = new Vector();
				Vector quests = QuestManager.INSTANCE.quests;
				RuleSet active = QuestManager.INSTANCE.getActiveQuest();
				for (int i = 0; i < quests.size(); i++) {
					RuleSet quest = (RuleSet) quests.elementAt(i);
					// The followed quest is marked like a checked option.
					list.addElement((quest == active ? "\u0292\u0293" : "") + quest.header.title);
				}
				return list;
			}
			case 196: {
				list = new Vector();
				giverQuests = StrategyTable.collectMatches(GameController.currentMap, lastQuestId, QuestManager.INSTANCE);
				Vector offers = GameController.currentMap.zones[lastQuestId].selectFor(Hero.defaultInstance, QuestManager.INSTANCE);
				for (int i = offers.size() - 1; i >= 0; i--) {
					giverQuests.insertElementAt(offers.elementAt(i), 0);
				}
				for (int i = 0; i < giverQuests.size(); i++) {
					Object quest = giverQuests.elementAt(i);
					list.addElement(quest instanceof Quest ? ((Quest) quest).title : ((RuleSet) quest).header.title + " (взят)");
				}
				return list;
			}
			case 19:
				return loadHelp();
			case 61:
				mark(list, GameController.clientVersion == 8 ? 0 : (GameController.clientVersion == 0 ? 1 : 2));
				return list;
			case 206:
				// rows «Всегда», «При остановке», «Никогда» = panel modes 2, 1, 0 (GameScreen2)
				mark(list, 2 - Hero.defaultInstance.hudMode);
				return list;
			case 236: {
				int mode = Hero.defaultInstance.compassMode;
				mark(list, mode == 3 ? 0 : (mode == 1 ? 1 : (mode == 2 ? 2 : 3)));
				return list;
			}
			case 209:
				mark(list, Hero.defaultInstance.chatFilter);
				return list;
			default:
				return list;
		}
	}

	/**
	 * The help topics (menu 19): HELP 1451000 {} → 1451001 {int n, n × {UTF title, UTF text}}. A
	 * topic's text shows under the list and opens whole when chosen; the last row writes to the
	 * admins (GameMenu's prompt 132: 1459000, then back to the settings, help's parent).
	 */
	private Vector loadHelp() {
		Vector list = new Vector();
		labels = new Vector();
		helpTexts = new String[0];
		GameController.loadingScreen.show(true);
		try {
			app.PacketWriter packet = new app.PacketWriter();
			packet.writeInt(1451000);
			if (GameController.receive(packet) && packet.input.readInt() == 1451001) {
				String[] texts = new String[packet.input.readInt()];
				for (int i = 0; i < texts.length; i++) {
					list.addElement(packet.input.readUTF());
					labels.addElement(texts[i] = packet.input.readUTF());
				}
				helpTexts = texts;
			}
		} catch (Exception e) {
			GameController.reportError("Error in help", true, false, e);
		}
		GameController.loadingScreen.hide();
		list.setSize(helpTexts.length);
		labels.setSize(helpTexts.length);
		list.addElement("Написать администрации");
		labels.addElement("Напиши сообщение администрации игры");
		return list;
	}

	// Prefixes the current choice with the checked glyph, as the settings menu does for its flags.
	private static void mark(Vector list, int index) {
		if (index >= 0 && index < list.size()) {
			list.setElementAt("\u0292\u0293" + list.elementAt(index), index);
		}
	}

	@Override
	protected final void onPointerPressed(int id, int index) {
		if (id == 200) {
			Vector quests = QuestManager.INSTANCE.quests;
			if (index >= 0 && index < quests.size()) {
				RuleSet quest = (RuleSet) quests.elementAt(index);
				sendInput(quest.header.getDescription(Hero.defaultInstance, quest));
			}
			return;
		}
		super.onPointerPressed(id, index);
	}

	/**
	 * Answers to the quest giver's questions (QuestHandler): a refusal's "try anyway" (186, 187)
	 * and the talk confirmation (247) retry the pending sprite with force, the equip question
	 * (188) equips and closes the menus (as 186 and 187 do after their retry), the reward offer
	 * (189) runs the quest, the quest notice (234) may open the
	 * quest list. Every "no" closes the menus.
	 */
	@Override
	protected final void onItemToggle(int id, boolean accepted) {
		switch (id) {
			case 199:
				if (accepted) {
					takeQuest(offered);
				} else {
					MenuController.instance.openMenu(196);
				}
				return;
			case 186:
			case 187:
				if (accepted) {
					QuestHandler.INSTANCE.handle(3);
				}
				QuestHandler.INSTANCE.handle(5);
				return;
			case 247:
				QuestHandler.INSTANCE.handle(accepted ? 3 : 5);
				return;
			case 188:
				if (accepted) {
					QuestHandler.sendEquip(Config.Session.selectedIndex);
				}
				QuestHandler.INSTANCE.handle(5);
				return;
			case 189:
				QuestHandler.INSTANCE.handle(accepted ? 2 : 5);
				return;
			case 234:
				if (accepted) {
					setEnabled(false);
				} else {
					QuestHandler.INSTANCE.handle(5);
				}
				return;
			case 166:
				answerSquadInvite(accepted);
				return;
		}
	}

	/**
	 * The answer to a squad leader's invitation (JoinPromptEvent, prompt 166): request 7910000
	 * {boolean accepted}, reply 7910001 with an event block, or 7910002 {UTF message}.
	 */
	private static void answerSquadInvite(boolean accepted) {
		GameController.loadingScreen.show(true);
		try {
			app.PacketWriter packet = new app.PacketWriter();
			packet.writeInt(7910000);
			packet.output.writeBoolean(accepted);
			GameController.receive(packet);
			int reply = packet.input.readInt();
			if (reply == 7910001) {
				EventQueue.instance.readEvents(packet.input);
			} else if (reply == 7910002) {
				MessageOverlay.instance.showMessageFor(packet.input.readUTF(), 3000);
			}
		} catch (Exception e) {
			GameController.reportError("Error in squad invite answer", true, false, e);
		}
		GameController.loadingScreen.hide();
		saveProgress();
	}

	/**
	 * Takes the quest offered in the quest giver's list: request 4141010 {the quest's reference:
	 * UTF map label, short zone, short number}, reply 4141011 with an event block that brings the
	 * new quest list (-60), or 4141012 {UTF message}.
	 */
	private static void takeQuest(Quest quest) {
		GameController.loadingScreen.show(true);
		try {
			app.PacketWriter packet = new app.PacketWriter();
			packet.writeInt(4141010);
			quest.write(packet.output);
			GameController.receive(packet);
			int reply = packet.input.readInt();
			if (reply == 4141011) {
				EventQueue.instance.readEvents(packet.input);
				MessageOverlay.instance.showMessage("Квест взят:\n" + quest.title);
				saveProgress();
			} else if (reply == 4141012) {
				MessageOverlay.instance.showMessageFor(packet.input.readUTF(), 3000);
				MenuController.instance.openMenu(196);
			}
		} catch (Exception e) {
			GameController.reportError("Error in take quest", true, false, e);
		}
		GameController.loadingScreen.hide();
	}

	/**
	 * The panel (206), compass (236) and chat stream (209) choices are the hero's settings on the
	 * server, like the switches of the settings menu: request 1458000 {int setting 8/9/10, int
	 * value}, reply 1458001 with an event block that sets them (-72, -69, -61), else a refusal.
	 */
	private static void sendSetting(int setting, int value) {
		GameController.loadingScreen.show(true);
		try {
			app.PacketWriter packet = new app.PacketWriter();
			packet.writeInt(1458000);
			packet.output.writeInt(setting);
			packet.output.writeInt(value);
			GameController.receive(packet);
			if (packet.input.readInt() == 1458001) {
				EventQueue.instance.readEvents(packet.input);
			}
		} catch (Exception e) {
			GameController.reportError("Error in setting " + setting, true, false, e);
		}
		GameController.loadingScreen.hide();
	}

	/**
	 * The quest giver's notices (174, 185, 195) close the menus and mark his talk as seen; any
	 * other notice (175) just closes them.
	 */
	@Override
	protected final void onOption(int id) {
		if (id == 174 || id == 185 || id == 195) {
			QuestHandler.INSTANCE.handle(5);
		} else {
			saveProgress();
		}
	}

	@Override
	protected final void onPointerDragged(int id, int index) {
		switch (id) {
			case 19:
				if (index < helpTexts.length) {
					showWithBack(19, itemNames[index] + "\n\n" + helpTexts[index]);
				} else {
					MenuController.findMenu(71).saveRecord(132, "Сообщение администрации", "", 512);
				}
				return;
			case 196:
				if (index >= 0 && index < giverQuests.size()) {
					Object quest = giverQuests.elementAt(index);
					if (quest instanceof Quest) {
						offered = (Quest) quest;
						showList(199, offered.title + "\n\n" + offered.getDescription(Hero.defaultInstance, null) + "\nВзять квест?");
					} else {
						RuleSet taken = (RuleSet) quest;
						showWithBack(196, taken.header.title + "\n\n" + taken.header.getDescription(Hero.defaultInstance, taken));
					}
				}
				return;
			case 200:
				selectedQuest = index;
				MenuController.instance.openMenu(235);
				return;
			case 235: {
				Vector quests = QuestManager.INSTANCE.quests;
				if (selectedQuest >= 0 && selectedQuest < quests.size()) {
					RuleSet quest = (RuleSet) quests.elementAt(selectedQuest);
					if (index == 0) {
						QuestManager.INSTANCE.setActive(quest);
					} else if (QuestManager.INSTANCE.getActiveQuest() == quest) {
						QuestManager.INSTANCE.setActive(null);
					}
				}
				MenuController.instance.openMenu(200);
				return;
			}
			case 61:
				// The chat font size codes: small 8, medium 0, large 16; saved with the login.
				GameController.clientVersion = index == 0 ? 8 : (index == 1 ? 0 : 16);
				GameController.saveGame(GameController.currentRecordIndex);
				break;
			case 206:
				sendSetting(8, 2 - index);
				break;
			case 236:
				sendSetting(9, index == 0 ? 3 : (index == 3 ? 0 : index));
				break;
			case 209:
				sendSetting(10, index);
				break;
			default:
				return;
		}
		// Each setting returns to the settings menu, which shows the new value.
		MenuController.instance.openMenu(71);
	}
}
