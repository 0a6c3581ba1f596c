package app.anim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.GameController;
import app.GlobalMapSync;
import app.clan.ItemMenu;
import app.game.Hero;
import app.game.HeroReadBuffTest;
import app.game.MobType;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import org.junit.Test;

/** «ИНВЕНТАРЬ» и «Рынок» против сервера-заменителя: надеть, сбыть, починить; выставить, найти, купить, вернуть. */
public class ItemMenuAndMarketTest extends StandInClient {
	private static int heroes;

	/** The world sync of the hero before stops first (a second log-in on one connection). */
	private static Hero newHero() {
		if (GlobalMapSync.instance != null) {
			GlobalMapSync.instance.pause(0);
		}
		GameController.register("Вещевик" + (++heroes), "пароль", 1, 1);
		return Hero.defaultInstance;
	}

	private static Hero logIn(int hero) {
		GlobalMapSync.instance.pause(0);
		GameController.sessionToken = "пароль";
		GameController.login("Вещевик" + hero);
		return Hero.defaultInstance;
	}

	private static int countOf(Hero hero, String name) {
		int n = 0;
		for (int i = 0; i < hero.buffs.size(); i++) {
			n += ((MobType) hero.buffs.elementAt(i)).getFullName().equals(name) ? 1 : 0;
		}
		return n;
	}

	static MobType item(Hero hero, String name) {
		for (int i = 0; i < hero.buffs.size(); i++) {
			MobType item = (MobType) hero.buffs.elementAt(i);
			if (item.getFullName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void equippedSwordShowsInItsSlotAndAddsItsDamage() throws Exception {
		Hero hero = newHero();
		BattleScreen screens = MenuController.instance.screens;
		int damage = hero.luck;

		// Game menu → «ИНВЕНТАРЬ» → the weapon slot → the sword → «Надеть».
		MenuController.instance.openMenu(0);
		frames();
		for (int i = 0; i < 3; i++) {
			screens.onDownPressed();
			screens.onDownReleased();
		}
		screens.onLeftSoftPressed();
		frames();
		assertEquals(5, MenuController.instance.current.itemId);
		screens.onFireReleased();
		frames();
		assertEquals(10, MenuController.instance.current.itemId);
		assertArrayEquals(new String[] { "Деревянный меч" }, MenuController.instance.current.itemNames);
		MenuController.instance.sendOption(0);
		frames();
		assertEquals(11, MenuController.instance.current.itemId);
		MenuController.instance.sendOption(0);
		frames();

		assertEquals(1, item(hero, "Деревянный меч").equipped);
		assertEquals(damage + 10, hero.luck);
		assertEquals(10, MenuController.instance.current.itemId);
		assertArrayEquals(new String[] { "\u025E\u025FДеревянный меч" }, MenuController.instance.current.itemNames);
	}

	/** The item's actions (menu 11), reached from its slot and its row in the slot's list. */
	static void choose(Hero hero, String name) throws Exception {
		MobType item = item(hero, name);
		new ItemMenu().refreshSlots(true, false);
		frames();
		int[] slots = { 0, 3, 6, 1, 7, 4, 2, 8, 9, 8, 12, 8, 13, 11, 5, 10 };
		for (int slot = 0; slot < slots.length; slot++) {
			if (slots[slot] == item.category) {
				MenuController.instance.current.onItemMove(5, slot);
				break;
			}
		}
		frames();
		for (int row = 0; row < Config.Session.itemIndexes.length; row++) {
			if (hero.buffs.elementAt(Config.Session.itemIndexes[row]) == item) {
				MenuController.instance.sendOption(row);
				break;
			}
		}
		frames();
		assertEquals(11, MenuController.instance.current.itemId);
	}

	@Test
	public void sellingMoreThanHeldIsRefusedAndASalePaysTheShopsShare() throws Exception {
		Hero hero = newHero();
		int gold = hero.gold;
		choose(hero, "Зелье здоровья");
		// «Сбыть», then how many, then «yes».
		MenuController.instance.sendOption(12);
		MenuController.instance.sendOption(5);
		MenuController.instance.sendOption(0);
		frames();
		assertEquals(3, item(hero, "Зелье здоровья").count);
		assertEquals(gold, hero.gold);

		choose(hero, "Зелье здоровья");
		MenuController.instance.sendOption(12);
		MenuController.instance.sendOption(3);
		MenuController.instance.sendOption(0);
		frames();
		assertNull(item(hero, "Зелье здоровья"));
		// 3 potions of 10 coins at the shop's 50 percent.
		assertEquals(gold + 15, hero.gold);
	}

	@Test
	public void repairMakesDurabilityFullForItsPrice() throws Exception {
		Hero hero = newHero();
		int gold = hero.gold;
		MobType jacket = item(hero, "Кожаная куртка");
		assertTrue(jacket.durability < jacket.maxDurability);
		choose(hero, "Кожаная куртка");
		// «Починить», then «yes» to the price.
		MenuController.instance.sendOption(10);
		MenuController.instance.sendOption(0);
		frames();
		jacket = item(hero, "Кожаная куртка");
		assertEquals(jacket.maxDurability, jacket.durability);
		assertEquals(gold - 6, hero.gold);
	}

	/** An item in the server's layout, read by Hero.readBuff: ItemMenu shows its count, durability and sharpen level. */
	@Test
	public void anItemReadByReadBuffShowsItsCountDurabilityAndSharpenLevel() throws Exception {
		Hero hero = newHero();
		hero.buffs.addElement(Hero.readBuff(new DataInputStream(new ByteArrayInputStream(HeroReadBuffTest.item(false)))));
		choose(hero, "Меч +2");
		MenuController.instance.openMenu(10);
		frames();
		assertTrue(Arrays.asList(MenuController.instance.current.itemNames).contains("\u025E\u025F3xМеч +2"));
		// «Починить»: 25 of 40, the 15 missing at 6 coins for all 40.
		choose(hero, "Меч +2");
		MenuController.instance.sendOption(10);
		assertEquals("Починить за 3\u027C\u027D? Прочность станет 40/40", TradeTest.shownText(MenuController.instance.current));
		// «Улучшить» at level 2: the third step's price and chance, the damage after it.
		choose(hero, "Меч +2");
		MenuController.instance.sendOption(3);
		assertTrue(TradeTest.shownText(MenuController.instance.current).startsWith("Нужно 0 камней, 80\u027C\u027D\nШанс успеха 80%\n101\u0272\u0273 >> 135"));
	}

	/** A repair price of 0: «Починить» offers the missing points for nothing. */
	@Test
	public void aFreeRepairOffersTheMissingPointsForNothing() throws Exception {
		Hero hero = newHero();
		MobType sword = Hero.readBuff(new DataInputStream(new ByteArrayInputStream(HeroReadBuffTest.item(false))));
		sword.repairPrice = 0;
		hero.buffs.addElement(sword);
		choose(hero, "Меч +2");
		MenuController.instance.sendOption(10);
		assertEquals("Починить за 0\u027C\u027D? Прочность станет 40/40", TradeTest.shownText(MenuController.instance.current));
	}

	/** Menu 11's «Выставить на рынок» for a single item, at a price. */
	private static void putUp(Hero hero, String name, int price) throws Exception {
		choose(hero, name);
		MenuController.instance.sendOption(11);
		MenuController.instance.sendOption(price);
		frames();
	}

	@Test
	public void aLotPutUpIsFoundAndBoughtByAnotherHeroAndTakenBackByItsSeller() throws Exception {
		Hero seller = newHero();
		int sellerId = heroes;
		putUp(seller, "Деревянный меч", 40);
		assertNull(item(seller, "Деревянный меч"));
		// The fee: 5 percent of the price.
		assertEquals(98, seller.gold);
		putUp(seller, "Кожаная куртка", 70);
		assertEquals(95, seller.gold);

		Hero buyer = newHero();
		// «МИР» → «Рынок» → «Поиск» → "меч" → the lot → «yes».
		MenuController.instance.openMenu(0);
		MenuController.instance.sendOption(0);
		MenuController.instance.sendOption(7);
		frames();
		assertEquals(100, MenuController.instance.current.itemId);
		MenuController.instance.sendOption(3);
		MenuController.instance.current.onTitleChange("меч");
		frames();
		assertEquals(104, MenuController.instance.current.itemId);
		assertArrayEquals(new String[] { "Деревянный меч" }, MenuController.instance.current.itemNames);
		MenuController.instance.sendOption(0);
		MenuController.instance.sendOption(0);
		frames();
		assertEquals(2, countOf(buyer, "Деревянный меч"));
		assertEquals(60, buyer.gold);

		// 70 for the jacket with 60 in the purse: refused («Не хватает»), the lot stays.
		MenuController.instance.openMenu(101);
		frames();
		assertArrayEquals(new String[] { "Кожаная куртка" }, MenuController.instance.current.itemNames);
		MenuController.instance.sendOption(0);
		frames();
		assertEquals(1, countOf(buyer, "Кожаная куртка"));
		assertEquals(60, buyer.gold);

		seller = logIn(sellerId);
		assertEquals(95 + 40, seller.gold);
		assertNull(item(seller, "Кожаная куртка"));
		MenuController.instance.openMenu(102);
		frames();
		assertArrayEquals(new String[] { "Кожаная куртка" }, MenuController.instance.current.itemNames);
		MenuController.instance.sendOption(0);
		MenuController.instance.sendOption(0);
		frames();
		assertEquals(1, countOf(seller, "Кожаная куртка"));
	}
}
