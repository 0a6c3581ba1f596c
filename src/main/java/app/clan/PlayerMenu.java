/*
 * Player's own menu, fixed as menu 4 under parent 0, with four labelled entries handled on drag:
 * index 1 opens menu 7, and index 3 opens menu 67 for the player's own id.
 */
package app.clan;

import app.MessageOverlay;
import app.anim.Config;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.core.GameUtils;
import app.game.Player;

public final class PlayerMenu extends MenuScreen {
    public PlayerMenu(int id, int parentId, String title) {
        super(4, 0, title);
        // The label order fixes the indices that onPointerDragged switches on.
        labels = GameUtils.splitPipes("Твои качества|Посмотри свои умения|Твои квесты|Фотографии");
    }

    @Override
    protected final int getDefaultIndex(int menuId) {
        // Same -2 sentinel as the clan list while the overlay's forceRedraw is set.
        if (MessageOverlay.instance.forceRedraw) {
            return -2;
        }

        return super.getDefaultIndex(menuId);
    }

    @Override
    protected final void onPointerDragged(int menuId, int index) {
        switch(index) {
            case 0:
                (new GameMenu()).nextLevel();
                return;
            case 1:
                // Menu 7 is the skill list.
                MenuController.instance.openMenu(7);
                return;
            case 2:
                PacketWriter.setEnabled(false);
                return;
            case 3:
                // For the fourth entry, target is set to the player's own id before menu 67
                // opens.
                Config.session.target = Player.defaultInstance.id;
                MenuController.instance.openMenu(67);
            default:
        }
    }
}
