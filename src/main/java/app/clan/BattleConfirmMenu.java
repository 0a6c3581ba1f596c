/*
 * A confirmation menu for a battle against targetId: confirming either gives the target to the
 * player's navigator or sends a join-fight request for that player, depending on the controller's
 * input mode.
 */
package app.clan;

import app.GameController;

import app.anim.MenuController;
import app.anim.MenuScreen;

import app.core.GameUtils;

import app.game.Header;

import app2.NetworkFacade;

public final class BattleConfirmMenu extends MenuScreen {
    public int targetId;
    public Header battleInfo;

    /**
     * The superclass always gets screen id 246, the id onItemToggle handles, and layout -1; only
     * the prompt comes from the caller.
     */
    public BattleConfirmMenu(int screenId, int layout, String prompt) {
        super(246, -1, prompt);
        this.targetId = -1;
        this.battleInfo = null;
    }

    @Override
    protected final void onItemEnter(int screenId) {
        switch(screenId) {
            case 6:
                GameController.playerManager.movePath.lastTime = GameUtils.currentTime;
                return;
            default:
        }
    }

    @Override
    protected final void onItemToggle(int screenId, boolean selected) {
        // Only screen 246 acts. tickPending runs whether or not the item was selected, so it runs
        // on a decline too.
        switch(screenId) {
            case 246:
                if (selected) {
                    // Input mode 4 sets the target as the navigator's secondary id instead of
                    // sending a join request.
                    switch(GameController.inputMode) {
                        case 4:
                            GameController.playerManager.navigator.setSecondaryId(this.targetId);
                            break;
                        default:
                            NetworkFacade.joinFightWithPlayer(this.targetId);
                    }
                }
                MenuController.instance.screens.tickPending();
                break;
            default:
        }
    }

    @Override
    protected final void onOption(int screenId) {
        switch(screenId) {
            case 6:
                try {
                    // Option 6 confirms by replaying a selected toggle for screen 246; any
                    // exception goes to reportError with a fixed message instead of being thrown.
                    this.onItemToggle(246, true);
                } catch (Exception e) {
                    GameController.reportError("Error on OK to battle query", true, true, e);
                }
                break;
            default:
        }
    }
}
