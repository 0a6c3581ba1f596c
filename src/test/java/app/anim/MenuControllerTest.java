package app.anim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.GameController;
import app.MainMidlet;
import app.core.GameUtils;
import app.game.Hero;
import app.game.MobType;
import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Игровое меню → «ИНВЕНТАРЬ» → снаряжение героя; бонусы без оплаты; выбор шрифта чата. */
public class MenuControllerTest {
	private static MainMidlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		midlet = new MainMidlet();
		midlet.a();
	}

	@AfterClass
	public static void stop() {
		// Later tests start from no open menu.
		MenuController.instance.current = null;
		midlet.destroy();
	}

	private static void frames(BattleScreen screens) throws Exception {
		// One game-loop frame each: the clock, then the menu host's tick.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(10);
			GameUtils.updateTimer();
			screens.tick();
		}
	}

	@Test
	public void inventoryOpensEquipmentOfTheHerosItems() throws Exception {
		MobType sword = new MobType();
		sword.category = 0;
		sword.equipped = 1;
		sword.slotName = "Меч";
		sword.suffix = "";
		Hero.defaultInstance.buffs.removeAllElements();
		Hero.defaultInstance.buffs.addElement(sword);
		BattleScreen screens = MenuController.instance.screens;

		MenuController.instance.openMenu(0);
		frames(screens);
		MenuScreen menu = MenuController.instance.getCurrent();
		assertEquals(0, menu.itemId);
		assertEquals(6, menu.itemNames.length);
		assertTrue(menu.itemNames[3].endsWith("ИНВЕНТАРЬ"));
		assertSame(menu, screens.saveState().handler);
		assertTrue(screens.saveState().target instanceof ListMenu);

		// Three steps down (onDownPressed, onDownReleased, as GameScreen calls them for the down key), then the left soft key.
		for (int i = 0; i < 3; i++) {
			screens.onDownPressed();
			screens.onDownReleased();
		}
		screens.onLeftSoftPressed();
		frames(screens);

		MenuScreen equipment = MenuController.instance.getCurrent();
		assertEquals(5, equipment.itemId);
		assertSame(equipment, screens.saveState().handler);
		assertTrue(screens.saveState().target instanceof DialPanel);
		// The sword fills the first slot, which the equipment screen starts on: choosing it
		// lists the hero's items of that slot.
		screens.onFireReleased();
		frames(screens);
		MenuScreen list = MenuController.instance.getCurrent();
		assertEquals(10, list.itemId);
		assertArrayEquals(new String[] { "\u025E\u025FМеч" }, list.itemNames);
	}

	/** A finger pressed on a list's up arrow and slid off it: the list stops at the row the arrow snaps to. */
	@Test
	public void aHoldOnTheUpArrowEndsWhenTheFingerSlidesOff() throws Exception {
		GameController.resizeScreen(240, 320, true);
		BattleScreen screens = MenuController.instance.screens;
		MenuController.instance.openMenu(37); // eight rows, six shown: the list opens at its end
		frames(screens);
		ListMenu list = (ListMenu) screens.saveState().target;
		Field upArrow = ListMenu.class.getDeclaredField("upArrowVisible");
		upArrow.setAccessible(true);
		assertTrue(upArrow.getBoolean(list));
		Widget arrow = list.widgets.findWidgetById(13);
		int x = arrow.drawX + arrow.clipWidth / 2, y = arrow.drawY + arrow.clipHeight / 2;
		screens.onPointerDragged(x, y); // pressed
		screens.onPointerReleased(x, y + 20); // slid off
		frames(screens);
		frames(screens);
		screens.onPointerMoved(x, y + 20); // lifted
		assertTrue("rows above still", upArrow.getBoolean(list));
	}

	@Test
	public void paymentRowsStayHiddenWithoutPayments() throws Exception {
		MenuController.instance.openMenu(37);
		frames(MenuController.instance.screens);
		MenuScreen shop = MenuController.instance.getCurrent();
		assertEquals(37, shop.itemId);
		// Crystals, donations and the donation link need payments; the stand-in never has them.
		assertEquals("Золото", shop.itemNames[0]);
		assertEquals(8, shop.itemNames.length);
	}

	@Test
	public void chatFontChoiceSetsTheSizeAndReturnsToSettings() throws Exception {
		GameController.clientVersion = 0;
		MenuController.instance.openMenu(61);
		frames(MenuController.instance.screens);
		assertEquals(61, MenuController.instance.getCurrent().itemId);
		// «Большой», the third option.
		MenuController.instance.sendOption(2);
		frames(MenuController.instance.screens);
		assertEquals(16, GameController.clientVersion);
		assertEquals(71, MenuController.instance.getCurrent().itemId);
	}
}
