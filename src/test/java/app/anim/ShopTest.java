package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.GameController;
import app.GlobalMapSync;
import app.game.Hero;
import org.junit.Test;
import server.TestCrystals;

/** «БОНУСЫ» (меню 37) против сервера-заменителя: покупки за кристаллы, которые у героя есть. */
public class ShopTest extends StandInClient {
	private static int heroes;

	/** A new hero (race 0, male), given crystals by the test, logged in again to read them. */
	private static String heroWith(int crystals) {
		String name = "Покупатель" + (++heroes);
		if (GlobalMapSync.instance != null) {
			GlobalMapSync.instance.pause(0);
		}
		GameController.register(name, "пароль1", 0, 0);
		TestCrystals.set(server, name, crystals);
		GlobalMapSync.instance.pause(0);
		GameController.sessionToken = "пароль1";
		GameController.login(name);
		assertEquals(crystals, Hero.defaultInstance.crystals);
		return name;
	}

	@Test
	public void goldBoughtForCrystalsRaisesTheGoldAndLowersTheCrystals() throws Exception {
		heroWith(7);
		int gold = Hero.defaultInstance.gold;
		// Payments are off: the three crystal/donation rows stay hidden, «Золото» comes first.
		assertEquals("Золото", open(37).itemNames[0]);
		assertEquals(161, choose(3).itemId);
		assertEquals(154, choose(5).itemId);
		assertEquals(37, choose(0).itemId);

		assertEquals(2, Hero.defaultInstance.crystals);
		assertEquals(gold + 5 * GameController.maxCost, Hero.defaultInstance.gold);
	}

	@Test
	public void aPurchaseTheCrystalsDontCoverAsksForCrystalsAndTakesNone() throws Exception {
		heroWith(2);
		open(37);
		// «Смена расы» → the race picker → «Эльф»: 10 crystals are needed.
		assertEquals(2, choose(8).itemId);
		MenuScreen prompt = choose(1);
		assertEquals(222, prompt.itemId);
		// «Получить кристаллы?» declined: back to the race picker, nothing sent.
		assertEquals(2, choose(1).itemId);
		assertEquals(2, Hero.defaultInstance.crystals);
		assertEquals(0, Hero.defaultInstance.race);
	}

	@Test(timeout = 60000)
	public void acceptingTheCrystalPromptOpensTheEmptyCrystalMenuThatReturnsToPlay() throws Exception {
		heroWith(0);
		int gold = Hero.defaultInstance.gold;
		open(37);
		assertEquals(222, choose(3).itemId); // «Золото»: «Получить кристаллы?»
		// «Да»: the billing stand-in lists no prices, so the crystal menu (230) says «Список пуст».
		MenuScreen empty = choose(0);
		assertEquals(1000000, empty.itemId);
		empty.onDoubleClick();
		frames();

		assertEquals(37, open(37).itemId);
		assertEquals(0, Hero.defaultInstance.crystals);
		assertEquals(gold, Hero.defaultInstance.gold);
	}

	@Test
	public void theStandInRefusesWhatItsCrystalsDontCover() throws Exception {
		String name = heroWith(4);
		int gold = Hero.defaultInstance.gold;
		// The client still counts 4 crystals; the server's hero has only 1 by now.
		TestCrystals.set(server, name, 1);
		open(37);
		choose(3);
		choose(3);
		choose(0);

		assertEquals(gold, Hero.defaultInstance.gold);
		assertEquals(4, Hero.defaultInstance.crystals);
	}

	@Test
	public void aPetIsNamedOnlyWithOneSummonedAndCrystalsThatCoverTheName() throws Exception {
		heroWith(GameController.costMultiplier);
		Hero hero = Hero.defaultInstance;
		open(37);
		assertEquals(37, choose(10).itemId); // «У вас нет питомца»
		// «ИНВЕНТАРЬ» → «Волчонок» → «Позвать»: the pet goes with the hero (-108).
		ItemMenuAndMarketTest.choose(hero, "Волчонок");
		choose(7);
		assertEquals(1, hero.targets.size());
		open(37);
		assertEquals(182, choose(10).itemId);
		MenuController.instance.current.onTitleChange("Серый"); // the keyboard's «OK»
		frames();
		assertEquals(0, hero.crystals);
		assertTrue(ItemMenuAndMarketTest.item(hero, "Серый").pet);

		// No crystals left: the crystal prompt, and nothing is taken.
		open(37);
		assertEquals(222, choose(10).itemId);
		choose(1);
		assertEquals(0, hero.crystals);
	}

	@Test
	public void aRaceChangeShowsTheRacePickerAndChangesTheRace() throws Exception {
		heroWith(12);
		open(37);
		MenuScreen picker = choose(8);
		assertEquals(2, picker.itemNames.length);
		assertEquals(108, choose(1).itemId);
		assertEquals(37, choose(0).itemId);
		assertEquals(1, Hero.defaultInstance.race);
		assertEquals(2, Hero.defaultInstance.crystals);

		// A new game afterwards picks a race and a variant again (two cells a race).
		open(1);
		assertEquals(4, choose(0).itemNames.length);
	}

	@Test
	public void aPremiumRunsForThePeriodsBoughtAndBlocksAnotherOne() throws Exception {
		heroWith(20);
		MenuScreen premiums = open(92);
		assertEquals(GameController.unlockLevels.length, premiums.itemNames.length);
		int price = GameController.unlockLevels[0];
		assertEquals(162, choose(0).itemId);
		assertEquals(156, choose(2).itemId);
		choose(0);
		assertEquals(0, Hero.defaultInstance.effectKind);
		assertEquals(20 - 2 * price, Hero.defaultInstance.crystals);
		assertEquals(2 * GameController.weekLength, Hero.defaultInstance.effectTimer, 60000L);

		// Another premium while this one runs: refused before anything is sent.
		open(92);
		assertEquals(92, choose(1).itemId);
		assertEquals(0, Hero.defaultInstance.effectKind);
		assertEquals(20 - 2 * price, Hero.defaultInstance.crystals);
	}
}
