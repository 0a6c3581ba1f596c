package app.clan;

import app.anim.MenuScreen;
import app.game.Pose;

/**
 * "Изучить" on a hero's card (menu 63): his 16 equipment slots around his figure, with his level,
 * clan, rating and status in the hint panel. A focused slot shows its label; leaving returns to
 * the card.
 */
public final class PlayerDetailDialog extends MenuScreen {
	private String[] slotLabels = new String[16];
	private String summary = "";

	public PlayerDetailDialog() {
		super(74, 63, new String[0]);
	}

	public final void show(String[] equipment, int[] equipmentStats, int level, String clan, int rating, String status, Pose appearance) {
		slotLabels = equipment;
		summary = "Уровень " + level
				+ (clan != null && clan.length() > 0 ? "\nКлан: " + clan : "")
				+ "\nРейтинг: " + rating
				+ (status != null && status.length() > 0 ? "\n" + status : "");
		showItems(74, equipment, equipmentStats, true, appearance);
		sendInput(summary);
	}

	@Override
	protected final void onPointerMoved(int id, int slot) {
		if (slot >= 0 && slot < slotLabels.length && slotLabels[slot] != null) {
			sendInput(slotLabels[slot]);
		} else {
			sendInput(summary);
		}
	}
}
