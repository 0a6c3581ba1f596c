package app.anim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.GameController;
import app.clan.ClanRights;
import app.game.Hero;
import org.junit.Test;

/** Кланы против сервера-заменителя: основать, подать заявку, принять, пополнить казну, покинуть. */
public class ClanMenuTest extends StandInClient {

	static MenuScreen open(int id) {
		MenuController.instance.openMenu(id);
		return MenuController.instance.getCurrent();
	}

	static int row(MenuScreen menu, String label) {
		for (int i = 0; i < menu.itemNames.length; i++) {
			// Matching on the end of the label also finds rows with a prefix such as "(1)"; the
			// first match wins.
			if (menu.itemNames[i].endsWith(label)) {
				return i;
			}
		}
		// -1 means no such row; tests assert it to show that a row is hidden.
		return -1;
	}

	/** Taps the row that ends with label and returns the screen that is current then. */
	static MenuScreen choose(MenuScreen menu, String label) {
		int row = row(menu, label);
		// The failure message includes hideScores, the value the tests compare with menu ids.
		if (row < 0) {
			fail("no row " + label + " in menu " + menu.hideScores());
		}
		// onResize(row) serves as the tap; the screen it opens becomes current, so the current
		// screen is read again.
		menu.onResize(row);
		return MenuController.instance.getCurrent();
	}

	private static void logIn(String name) {
		// Every hero here registers with this password, so logging in again succeeds.
		GameController.sessionToken = "пароль";
		GameController.login(name);
	}

	/** The hero's clan comes as an event in his next block (the reply's or the world sync's). */
	private static void waitForClan(boolean member) throws InterruptedException {
		// Polls up to 1200 times 50 ms, 60 seconds in all; on timeout it returns quietly and the
		// asserts that follow fail.
		for (int i = 0; i < 1200 && Hero.defaultInstance.dead != member; i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void founderTakesInAnApplicantBothSeeTheMembersAndTheTreasuryGrows() throws Exception {
		GameController.register("Основатель", "пароль", 0, 0);
		MenuScreen home = choose(open(48), "Создать клан");
		// onTitleChange submits the name typed into the entry, which founds the clan.
		home.onTitleChange("Стражи");
		waitForClan(true);
		assertEquals("Стражи", Hero.defaultInstance.message);
		home = MenuController.instance.getCurrent();
		// Founding leads back to the clan home menu, 48.
		assertEquals(48, home.hideScores());
		assertEquals(-1, row(home, "Создать клан"));
		// The leader can't leave his clan.
		assertEquals(-1, row(home, "Покинуть клан"));

		GameController.register("Новобранец", "пароль", 1, 0);
		MenuScreen page = choose(open(80), "Стражи");
		assertEquals(81, page.hideScores());
		// onFocusChange(true, false) confirms the application.
		choose(page, "Дать заявку").onFocusChange(true, false);

		logIn("Основатель");
		MenuScreen applications = choose(open(48), "Заявки");
		assertArrayEquals(new String[] { "Заявки:", "(1)Новобранец" }, applications.itemNames);
		// Row 0 is the heading and row 1 the applicant; after the confirm below, only the heading
		// remains.
		applications.onResize(1);
		MenuController.instance.getCurrent().onFocusChange(true, false);
		assertArrayEquals(new String[] { "Заявки:" }, MenuController.instance.getCurrent().itemNames);
		String[] members = { "Друзья:", "(1)Основатель", "(1)Новобранец" };
		assertArrayEquals(members, choose(open(48), "Соклановцы").itemNames);

		logIn("Новобранец");
		waitForClan(true);
		assertEquals("Стражи", Hero.defaultInstance.message);
		assertArrayEquals(members, choose(open(48), "Соклановцы").itemNames);

		int gold = Hero.defaultInstance.gold;
		MenuScreen amount = choose(open(48), "Пополнить казну");
		// onKeyUp(40) enters 40 as the amount; after confirming, gold falls by 40 and the treasury
		// shows 40.
		amount.onKeyUp(40);
		MenuController.instance.getCurrent().onFocusChange(true, false);
		assertEquals(gold - 40, Hero.defaultInstance.gold);
		assertEquals(48, MenuController.instance.getCurrent().hideScores());
		assertEquals(40, ClanRights.treasuryGold);
	}

	@Test
	public void theLeaderWritesTheAboutTextThatAnotherHeroReadsOnTheClanPage() throws Exception {
		GameController.register("Летописец", "пароль", 0, 0);
		choose(open(48), "Создать клан").onTitleChange("Летопись");
		waitForClan(true);
		choose(open(48), "О нас");
		// closeWithResult(true, ...) submits the about text.
		GameController.textForm.closeWithResult(true, "Мы бережём лес");
		// A cancelled entry leaves the text as it was.
		choose(open(48), "О нас");
		GameController.textForm.closeWithResult(false, "Другое");
		GameController.register("Читатель", "пароль", 1, 0);
		MenuScreen page = choose(open(80), "Летопись");
		// summaryText is private, so reflection reads it; the page ends with a line break followed
		// by the about text.
		java.lang.reflect.Field summary = page.getClass().getDeclaredField("summaryText");
		summary.setAccessible(true);
		assertTrue(((String) summary.get(page)).endsWith("\nМы бережём лес"));
	}

	@Test
	public void aMemberWhoLeavesMayFoundAClanAgainAndRanksGiveRights() throws Exception {
		GameController.register("Вожак", "пароль", 0, 1);
		choose(open(48), "Создать клан").onTitleChange("Волки");
		GameController.register("Одиночка", "пароль", 0, 1);
		choose(choose(open(80), "Волки"), "Дать заявку").onFocusChange(true, false);
		logIn("Вожак");
		waitForClan(true);
		MenuScreen applications = choose(open(48), "Заявки");
		applications.onResize(1);
		MenuController.instance.getCurrent().onFocusChange(true, false);
		// The leader makes him a recruiter (rank 2): he may then take in applicants.
		MenuScreen member = choose(open(48), "Соклановцы");
		// Row 2 is the second member after the heading and the leader; tapping it opens menu 55.
		member.onResize(2);
		assertEquals(55, MenuController.instance.getCurrent().hideScores());
		choose(MenuController.instance.getCurrent(), "Звания").onResize(2);
		// The citadel of the map he stands on lists his clan.
		open(94).onResize(0);
		assertEquals("Волки", MenuController.instance.getCurrent().itemNames[1]);

		logIn("Одиночка");
		waitForClan(true);
		open(48);
		// With the rank he was given, he is marked as treasurer but not as leader.
		assertTrue(ClanRights.isTreasurer);
		assertFalse(ClanRights.isLeader);
		// A plain member can't set the clan's icon; he can leave.
		MenuScreen home = open(48);
		assertEquals(-1, row(home, "Добавить иконку"));
		choose(home, "Покинуть клан").onFocusChange(true, false);
		// Leaving clears the membership flag only once the next block arrives, so the test waits
		// for it.
		waitForClan(false);
		assertFalse(Hero.defaultInstance.dead);
		assertTrue(row(open(48), "Создать клан") >= 0);
	}
}
