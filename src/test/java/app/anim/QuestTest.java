package app.anim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.EventQueue;
import app.GameController;
import app.GlobalMapSync;
import app.QuestHandler;
import app.StateManager;
import app.game.Hero;
import app.game.MapObject;
import app.game.TileItem;
import app.model.QuestManager;
import app.model.RuleSet;
import app2.NetworkFacade;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The village elder's quests against the stand-in: take one, hand it in too early, meet it, hand
 * it in; map objects; skills.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest extends StandInClient {

	private static int heroes;

	/** A new hero in the village (the world sync of the one before stops first). */
	private static Hero newHero() throws Exception {
		closeMenus();
		if (GlobalMapSync.instance != null) {
			GlobalMapSync.instance.pause(0);
		}
		GameController.register("Искатель" + (++heroes), "пароль", 0, 0);
		GlobalMapSync.instance.pause(0);
		return Hero.defaultInstance;
	}

	private static int object(String label) {
		MapObject[] sprites = GameController.currentMap.sprites;
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i].label.equals(label)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Closes the menus as their «no»/«OK» do (tickPending). The host is un-paused first, as
	 * GameController.startMidlet does after the splash: entering the world leaves it paused
	 * (SplashScreen.start → hideAll), and then no menu closes (left for the start path).
	 */
	private static void closeMenus() throws Exception {
		MenuController.instance.screens.setPaused(false);
		MenuController.instance.screens.tickPending();
		for (int i = 0; i < 20 && MenuController.instance.screens.isBusy2(); i++) {
			frames();
		}
	}

	/** A tap on a map object, the menus closed first. */
	private static void tap(String label) throws Exception {
		closeMenus();
		assertTrue(label, QuestHandler.INSTANCE.handleSlot(object(label), false));
		frames();
	}

	private static void enter(int side) {
		assertTrue(GameController.tryEnter(side));
		GameController.reloadMap(true);
	}

	@Test
	public void mushroomsAreFoundAndHandedInForTheReward() throws Exception {
		Hero hero = newHero();
		int gold = hero.gold;

		// The elder offers his two quests; the hero takes the mushrooms.
		tap("Староста");
		assertEquals(196, MenuController.instance.current.itemId);
		assertArrayEquals(new String[] { "Волчья угроза", "Грибы для лекаря" }, MenuController.instance.current.itemNames);
		MenuController.instance.sendOption(1);
		frames();
		assertEquals(199, MenuController.instance.current.itemId);
		MenuController.instance.sendOption(0);
		frames();
		RuleSet quest = QuestManager.INSTANCE.getActiveQuest();
		assertEquals("Грибы для лекаря", quest.header.title);
		assertEquals(1, QuestManager.INSTANCE.quests.size());
		assertTrue(QuestManager.hasActiveQuest());
		// The compass points east, to the Forest.
		QuestManager.INSTANCE.flushDirty(GameController.currentMap, GameController.mapRenderer, hero);
		assertArrayEquals(new int[] { 4 }, quest.keysC);
		// The world map (menu 96) marks the Forest's cell.
		assertArrayEquals(new short[][] { { 2, 1 } }, quest.keysD);

		// Too early: the healer takes nothing, the elder's list shows the quest as taken.
		tap("Лекарь");
		assertEquals(189, MenuController.instance.current.itemId);
		MenuController.instance.sendOption(0);
		frames();
		tap("Староста");
		assertEquals(196, MenuController.instance.current.itemId);
		assertArrayEquals(new String[] { "Волчья угроза", "Грибы для лекаря (взят)" }, MenuController.instance.current.itemNames);
		assertEquals(1, QuestManager.INSTANCE.quests.size());
		assertEquals(gold, hero.gold);

		// Two mushrooms in the Forest; one spot gives only once.
		enter(0);
		assertEquals("Лес", GameController.currentMap.label);
		tap("Гриб у ели");
		tap("Гриб у ели");
		tap("Гриб у камня");
		enter(2);
		assertEquals(2, hero.totalFor(20));

		// They are handed in to the healer (403): his talk's «Да» checks his quests.
		tap("Лекарь");
		MenuController.instance.sendOption(0);
		frames();
		assertEquals(0, QuestManager.INSTANCE.quests.size());
		assertEquals(0, hero.totalFor(20));
		assertEquals(gold + 20, hero.gold);
		// Handed in, it is not offered again.
		tap("Староста");
		assertArrayEquals(new String[] { "Волчья угроза" }, MenuController.instance.current.itemNames);
	}

	@Test
	public void skillPointSpentRaisesTheSkill() throws Exception {
		Hero hero = newHero();
		int points = hero.skillPoints;
		MenuController.instance.openMenu(7);
		frames();
		assertEquals("(0)Сила удара", MenuController.instance.current.itemNames[0]);
		MenuController.instance.sendOption(0);
		frames();
		assertEquals(248, MenuController.instance.current.itemId);
		MenuController.instance.sendOption(0);
		frames();
		assertEquals(1, hero.slotTotals[0]);
		assertEquals(points - 1, hero.skillPoints);
		MenuController.instance.openMenu(7);
		frames();
		assertEquals("(1)Сила удара", MenuController.instance.current.itemNames[0]);
	}

	@Test
	public void oneWolfBeatenCompletesTheWolfQuest() throws Exception {
		Hero hero = newHero();
		tap("Староста");
		MenuController.instance.sendOption(0);
		frames();
		MenuController.instance.sendOption(0);
		frames();
		RuleSet quest = QuestManager.INSTANCE.getActiveQuest();
		assertEquals("Волчья угроза", quest.header.title);
		assertFalse(quest.header.isComplete(hero, quest));

		enter(0);
		NetworkFacade.createFightWithMob(0);
		assertEquals(7, StateManager.instance.getState());
		assertEquals("Волк", NetworkFacade.getWorld().getUnit(2).label);
		long until = System.currentTimeMillis() + 120000L;
		while (StateManager.instance.getState() == 7 && System.currentTimeMillis() < until) {
			GameController.updateTimers();
			app.battle.BattleScreen.view.onShow();
			Thread.sleep(20);
		}
		assertEquals(4, StateManager.instance.getState());
		quest = QuestManager.INSTANCE.getActiveQuest();
		assertTrue(quest.header.isComplete(hero, quest));

		enter(2);
		int gold = hero.gold;
		tap("Староста");
		assertEquals(0, QuestManager.INSTANCE.quests.size());
		assertEquals(gold + 30, hero.gold);
	}

	/**
	 * The spring heals once, the passage moves the hero; a second drink is refused; the chest asks
	 * for its key; the boundary stone set stays on the map.
	 */
	@Test
	public void objectsActByTheirState() throws Exception {
		Hero hero = newHero();
		hero.energy = 1;
		tap("Родник");
		assertEquals(hero.maxEnergy, hero.energy);
		assertEquals(1, GameController.currentMap.sprites[object("Родник")].variant);
		hero.energy = 1;
		assertFalse(QuestHandler.INSTANCE.handleSlot(object("Родник"), false));
		assertEquals(1, hero.energy);

		enter(0);
		tap("Старый сундук");
		assertEquals(186, MenuController.instance.current.itemId);
		// Its «Да» retries the chest itself (refused again without the key), not another object;
		// the refusal comes as a toast in an event block the client reads, and the question closes.
		int version = EventQueue.instance.getVersion();
		MenuController.instance.current.onFocusChange(true, false);
		assertEquals(object("Старый сундук"), Config.Session.selectedIndex);
		assertEquals(0, hero.totalFor(20));
		assertEquals(version + 1, EventQueue.instance.getVersion());
		frames();
		assertFalse(MenuController.instance.screens.isBusy2());
		tap("Дупло");
		int gold = hero.gold;
		tap("Старый сундук");
		assertEquals(gold + 25, hero.gold);
		assertEquals(0, hero.totalFor(21));

		// The boundary stone's «Да» sets a stone in the next cell; the map entered again still holds it.
		tap("Межевой камень");
		assertEquals(188, MenuController.instance.current.itemId);
		MenuController.instance.current.onFocusChange(true, false);
		frames();
		enter(2);
		enter(0);
		TileItem[] stone = GameController.currentMap.tiles[8][15].items;
		assertEquals(1, stone.length);
		assertEquals(1, stone[0].type);

		short x = hero.x;
		tap("Тайный лаз");
		assertTrue(hero.x > x + 500);
	}
}
