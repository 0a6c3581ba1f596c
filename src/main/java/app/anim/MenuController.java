/*
 * Keeps one static table of menu screens and finds the screen for a numeric menu id by scanning
 * each screen's previousLevel() ids. openMenu and runAction both go through findMenu, so a screen
 * only handles an id that it reports there. runAction passes entered text to the screen it finds
 * and then re-enters whichever screen is held in current. The other methods pass game events on to
 * the shared BattleScreen, the message overlay or the player manager.
 */
package app.anim;

import app.clan.BattleConfirmMenu;
import app.clan.ChatMenu;
import app.clan.ClanApplyScreen;
import app.clan.ClanMenu2;
import app.clan.ClanListMenu;
import app.clan.ClanMemberMenu;
import app.clan.ClanMenu;
import app.clan.DuelMenu;
import app.clan.GameMenu;
import app.clan.ItemMenu;
import app.clan.MenuEntryG;
import app.clan.OpponentMenu;
import app.clan.PacketWriter;
import app.clan.PlayerMenu;
import app.clan.ShopMenu;
import app.clan.ShopMenu2;
import app.clan.ShopScreen;
import app.clan.SkillUpgradeMenu;
import app.clan.SubordinatesMenu;
import app.clan.TradeMenu;
import app.GameController;
import app.MessageOverlay;

import java.io.IOException;

public final class MenuController extends EventAdapter{
	/**
	 * Each entry gets two ints and its labels as one string split by '|', and the trailing
	 * comments give its index in hex. Order matters, because findMenu returns the first entry that
	 * lists an id.
	 */
	private static final MenuScreen[] menus = new MenuScreen[] { 
		new GameMenu(//0
				0, -2, 
				"\u025a\u025b" + "МИР"+ 
			"|" + "\u025c\u025d" + "ЧАТ"+ 
			"|" + "\u025e\u025f" + "ГЕРОЙ"+ 
			"|" + "\u0260\u0261" + "ИНВЕНТАРЬ"+ 
			"|" + "\u0262\u0263" + "БОНУСЫ"+ 
			"|" + "\u0264\u0265" + "НАСТРОЙКИ"), 
				
		new GameMenu(//1
				71, 0, 		"Помощь"+ 
			"|" + "Информация"+ 
			"|" + "Подпись"+ 
			"|" + "Шрифт чата"+ 
			"|" + "Расширенный интерфейс"+ 
			"|" + "Компас"+ 
			"|" + "Поток чата"+ 
			"|" + "Миникарта"+ 
			"|" + "Отказ от сделок"+ 
			"|" + "Отказ от нападений"+ 
			"|" + "Отказ от отряда"+ 
			"|" + "Авто-починка"+ 
			"|" + "Авто-вход"+ 
			"|" + "Сменить пароль"+ 
			"|" + "Выход из игры"), 
				
		new GameMenu(//2
				36, 0, 		"Карта"+ 
			"|" + "Сделки"+ 
			"|" + "Нападения"+ 
			"|" + "Соседи"+ 
			"|" + "Цитадели"+ 
			"|" + "Клан"+ 
			"|" + "Отряд"+ 
			"|" + "Рынок"+ 
			"|" + "Записи боёв"+ 
			"|" + "Подопечные"), 
				
		new MenuEntryG (//3
				1, -1, "Начать игру"+ 
			"|" + "Продолжить игру"+ 
			"|" + "Забыл пароль"+ 
			"|" + "Завершить игру"), 
				
		new ChatMenu(//4
				58, 0, "Общий чат"+ 
			"|" + "Чат клана"+ 
			"|" + "Чат отряда"+ 
			"|" + "Приват"+ 
			"|" + "Друзья"+ 
			"|" + "Игнор"), 
				
		new ChatMenu(//5
				59, 58, ""), 
		new ChatMenu(//6
				90, 58, ""), 
		new ChatMenu(//7
				216, 58, ""), 
		new ChatMenu(//8
				218, 216, ""), 
		new ChatMenu(//9
				217, 216, ""), 
		new ChatMenu(//a
				91, 90, ""), 
				
		new ShopMenu(//b
				2, 1, new String[0]), 
				
		new ShopScreen(//c
				37, 0, "+\u027e\u027f" + "Кристаллы"+ 
			"|" + "Донаты"+ 
			"|" + ""+ 
			"|" + "Золото"+ 
			"|" + "Переобучение"+ 
			"|" + "Премиум"+ 
			"|" + "Безопасность"+ 
			"|" + "Вместимость"+ 
			"|" + "Смена расы"+ 
			"|" + "Смена пола"+ 
			"|" + "Смена имени питомца"), 
				
		new ShopScreen(//d
				92, 37, ""), 
				
		new PlayerMenu(//e
				4, 0, "Качества"+ 
			"|" + "Умения"+ 
			"|" + "Квесты"+ 
			"|" + "Фотографии"), 
				
		new ShopScreen(//f
				82, 37, "\u033e\u033f" + "Мужской"+ 
			"|" + "\u033c\u033d" + "Женский"), 
				
		new ShopScreen(//10
				85, 37, ""), 
				
		new ShopScreen(//11
				228, 37, ""), 
		new ShopScreen(//12
				230, -2, ""), 
		new ShopScreen(//13
				231, -2, ""), 
		new DuelMenu(//14
				250, 36, ""), 
		new DuelMenu(//15
				70, 36, ""), 
				
		new DuelMenu(//16
				63, 36, "О герое"+ 
			"|" + "Изучить"+ 
			"|" + "Пригласить в отряд"+ 
			"|" + "Напасть"+ 
			"|" + "Приват"+ 
			"|" + "Торговать"+ 
			"|" + "Фотографии"), 
				
		new ClanMenu2(//17
				48, 36, "\u027e\u027f" + "Создать клан"+ 
			"|" + "О нас"+ 
			"|" + "Добавить иконку"+ 
			"|" + "Соклановцы"+ 
			"|" + "Заявки"+ 
			"|" + "Казна"+ 
			"|" + "Пополнить казну"+ 
			"|" + "События"+ 
			"|" + "Покинуть клан"+ 
			"|" + "Все кланы Предела"), 
				
		new ClanMenu2(//18
				80, 48, new String[0]), 
				
		new ClanApplyScreen(//19
				81, 80, new String[0]), 
				
		new ClanApplyScreen(//1a
				51, 48, new String[0]), 
				
		new ClanMenu2(//1b
				94, 36, new String[0]), 
				
		new ClanMenu2(//1c
				95, 94, new String[0]), 
				
		new ClanMenu(//1d
				55, 51, "\u027e\u027f" + "К другу!"+ 
			"|" + "Дать из казны"+ 
			"|" + "Торговать"+ 
			"|" + "Выгнать"+ 
			"|" + "Звания"+ 
			"|" + "Переходы"+ 
			"|" + "Бои с монстрами"+ 
			"|" + "Бои с героями"+ 
			"|" + "Отдать власть!"+ 
			"|" + "Это ты"), 
				
		new ClanMenu(//1e
				57, 55, ""), 
				
		new ClanListMenu(//1f
				87, 36, new String[0]), 
				
		new ClanMemberMenu(//20
				88, 87, "Выгнать"+ 
			"|" + "Сделать лидером"+ 
			"|" + "Покинуть отряд"), 
				
		new OpponentMenu(//21
				64, 36, new String[0]), 
				
		new SubordinatesMenu(//22
				43, 36, new String[0]), 
				
		new SkillUpgradeMenu(//23
				7, 4, new String[0]), 
				
		new ShopMenu2(//24
				100, 36, "Предложения"+ 
			"|" + "Твои товары"+ 
			"|" + "События"+ 
			"|" + "Поиск"), 
				
		new ShopMenu2(//25
				103, 100, "Продажи"+ 
			"|" + "Возвраты"+ 
			"|" + "Покупки"), 
				
		new ShopMenu2(//26
				101, 100, ""), 
				
		new ShopMenu2(//27
				102, 100, ""), 
				
		new ShopMenu2(//28
				104, 100, ""), 
				
		new ItemMenu(//29
				5, 0, ""), 
				
		new ItemMenu(//2a
				10, 5, ""), 
				
		new ItemMenu(//2b
				11, 10, "Надеть"+ 
			"|" + "Снять"+ 
			"|" + "Использовать"+ 
			"|" + "Заточить"+ 
			"|" + "Перековать"+ 
			"|" + "Открыть"+ 
			"|" + "Открыть до предела"+ 
			"|" + "Призвать"+ 
			"|" + "Обучить"+ 
			"|" + "Дать образ"+ 
			"|" + "Починить"+ 
			"|" + "Выставить на рынок"+ 
			"|" + "Сбыть"), 
				
		new ItemMenu(//2c
				207, 11, ""), 
				
		new ItemMenu(//2d
				97, 11, "Бег"+ 
			"|" + "Притягивание"+ 
			"|" + "Отдача"+ 
			"|" + "Усиление от союзников"+ 
			"|" + "Заморозка"+ 
			"|" + "Поджог"+ 
			"|" + "Дистанция"+ 
			"|" + "Здоровье"), 
				
		new PacketWriter(//2e
				19, 71, ""), 
				
		new PacketWriter(//2f
				60, 59, "5 минут"+ 
			"|" + "10 минут"+ 
			"|" + "1 час"+ 
			"|" + "3 часа"), 
				
		new PacketWriter(//30
				61, 71, "Малый"+ 
			"|" + "Средний"+ 
			"|" + "Большой"), 
				
		new PacketWriter(//31
				206, 71, "Всегда"+ 
			"|" + "При остановке"+ 
			"|" + "Никогда"), 
				
		new PacketWriter(//32
				209, 71, "Все"+ 
			"|" + "Приваты и Отряд"+ 
			"|" + "Клан и Отряд"+ 
			"|" + "Ничего"), 
				
		new PacketWriter(//33
				236, 71, "Всегда"+ 
			"|" + "Только текст"+ 
			"|" + "Только значки"+ 
			"|" + "Никогда"), 
				
		new PacketWriter(//34
				66, 37, ""), 
				
		new PacketWriter(//35
				67, 4, ""), 
		new PacketWriter(//36
				52, 63, ""), 
				
		new PacketWriter(//37
				68, 67, ""), 
				
		new PacketWriter(//38
				215, 48, ""), 
				
		new PacketWriter(//39
				69, 67, "Посмотреть"+ 
			"|" + "Переименовать"+ 
			"|" + "Удалить"), 
				
		new PacketWriter(//3a
				190, -2, ""), 
				
		new PacketWriter(//3b
				191, 190, ""), 
				
		new PacketWriter(//3c
				196, -2, ""), 
		new PacketWriter(//3d
				199, -2, ""), 
				
		new PacketWriter(//3e
				200, 4, ""), 
				
		new PacketWriter(//3f
				235, -2, "Следить"+ 
			"|" + "Отказаться"), 
				
		new PacketWriter(//40
				226, -2, "Оценить"+ 
			"|" + "Позже"), 
				
		new PacketWriter(//41
				227, -2, "Поделиться"+ 
			"|" + "Отлично!"), 
				
		new BattleConfirmMenu(//42
				246, -1, ""), 
				
		TradeMenu.INSTANCE
	};
	/**
	 * Shared BattleScreen that receives position, pause and pending-tick calls from this class and
	 * from the cleanup and retry handlers.
	 */
	public BattleScreen screens = new BattleScreen(); 
	/**
	 * Not set anywhere in this class, so runAction skips its re-enter step and sendOption does
	 * nothing until other code assigns it.
	 */
	protected MenuScreen current = null;
	/**
	 * Single shared controller that the IntHandler classes reach to open menus or tick the
	 * BattleScreen.
	 */
	public static MenuController instance = new MenuController();
	 
	 
	/**
	 * Only forwards to the BattleScreen and keeps no state here.
	 */
	public final void showScreen(int x, int y, boolean visible) {
		screens.setPosition(x, y, visible);
	}
	@Override
	public final void onReset() {
		MessageOverlay.instance.drawIndicator();
		return;
	}
	@Override
	public final void onRefresh() {
		// The player manager can be null, so movement is reset only when it exists.
		if (GameController.playerManager != null)
			GameController.playerManager.resetMovement();
		return;
	}
	/**
	 * findMenu returns null for an id that no screen lists, so loadItems would then throw a
	 * NullPointerException. Callers must pass an id that some screen lists. The false argument is
	 * fixed for every call made through here.
	 */
	public final void openMenu(int menuId) {
		MenuScreen menu = findMenu(menuId); 
		menu.loadItems(menuId, false);
	}
	/**
	 * The argument order changes on the way: subMenuId and backToId go before a fixed false and
	 * menuId goes last, and the form is always opened with mode 0.
	 */
	public static void sendMessage(String title, String item, int subMenuId, int backToId, int menuId) {
		GameController.textForm.open(0, title, item, subMenuId, backToId, false, menuId);
	}
	/**
	 * Passes the selected index, allow flag and entered text to the screen found for menuId, then
	 * re-enters the current screen at its own itemId so it can redraw from the new state.
	 */
	public final void runAction(int menuId, int selected, boolean allow,
			String item) {
		try {
			findMenu(menuId).onItemText(selected, allow, item);
			if (current != null) {
				current.onItemEnter(current.itemId);
			}
			return;
		} catch (Exception e) { e.printStackTrace(); return;} 
	}

	/**
	 * Scans the screens in array order and each screen's ids in turn, so the cost grows with the
	 * total number of ids listed. For example, if the third and fifth screens both list 36,
	 * findMenu(36) returns the third one.
	 */
	public static MenuScreen findMenu(int menuId) { 
		int i = 0;
		while (i < menus.length) { 
			int[] prev = menus[i].previousLevel(); 
			int n = 0;
			while (n < prev.length) {
				if (prev[n] == menuId) return menus[i]; 
				n++;
			} 
			i++; 
		} 
		// Null means that no screen lists the id, and callers here do not check for it.
		return null; 
	}
	public final void hideAll() {
		// This pauses the BattleScreen only, and the menu state and current are left as they are.
		screens.setPaused(true);
	}
	public final void sendOption(int action) throws IOException { 
		// Returns quietly when no screen is current, so an action sent before one is set is lost.
		if (current == null) return;
		current.dispatch(action);
	}
	public final MenuScreen getCurrent() { return current; }
}
