package app.clan;

import app.GameController;
import app.MessageOverlay;
import app.anim.Config;
import app.anim.MenuController;
import app.anim.MenuScreen;

/**
 * New hero, after ShopMenu's choice of stage and variant (handed over in GameController.coins and
 * GameController.pendingActions): asks for the hero's name, then for a password, and sends the
 * new-hero request. Cancelling goes back to the stage picker (menu 2).
 */
public final class HeroSetupMenu extends MenuScreen {
	private static final int ID_NAME = 1001;
	private static final int ID_PASSWORD = 1002;
	private String heroName = "";

	public HeroSetupMenu() {
		super(new int[] {ID_NAME, ID_PASSWORD}, 2, "");
	}

	public final void show() {
		showPrompt(ID_NAME, "Напиши имя героя", heroName);
	}

	/** The password shows masked but for its last character, as in the settings (GameMenu 131). */
	@Override
	public final void onTextInput(String text) {
		super.onTextInput(text);
		if (itemId == ID_PASSWORD && text.length() > 0) {
			String masked = "";
			for (int i = 0; i < text.length() - 1; ++i) {
				masked += "*";
			}
			MenuController.instance.screens.onTextInput(masked + text.charAt(text.length() - 1));
		}
	}

	@Override
	protected final void onItemText(int id, boolean accepted, String text) {
		if (!accepted) {
			MenuController.instance.openMenu(2);
			return;
		}
		text = text.trim();
		switch (id) {
			case ID_NAME:
				if (text.length() == 0) {
					MessageOverlay.instance.showMessage("Напиши имя героя");
					show();
					return;
				}
				heroName = text;
				showPrompt(ID_PASSWORD, "Придумай пароль (обязательно " + GameController.minLobbySize + "\u0259" + GameController.maxLobbySize + " символов, буквы и цифры)", "");
				return;
			case ID_PASSWORD:
				// The same rules as a password change in the settings (GameMenu, id 131).
				if (text.indexOf(" ") >= 0) {
					MessageOverlay.instance.showMessage("Нельзя использовать пробел в пароле");
				} else if (text.length() < GameController.minLobbySize || text.length() > GameController.maxLobbySize) {
					MessageOverlay.instance.showMessage("Неверная длина пароля");
				} else if (Config.isAllDigits(text)) {
					MessageOverlay.instance.showMessage("Нужны буквы и символы!");
				} else {
					GameController.register(heroName, text, GameController.coins, GameController.pendingActions);
					return;
				}
				showPrompt(ID_PASSWORD, "Придумай пароль", "");
				return;
		}
	}
}
