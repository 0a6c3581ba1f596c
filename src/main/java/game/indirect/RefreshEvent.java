package game.indirect;

import app.GameController;
import java.io.DataInputStream;

/**
 * Indirect event 1102: carries no payload and asks for a refresh of the players around the hero.
 */
public final class RefreshEvent extends IndirectEvent {
    @Override
    public final void load(DataInputStream in) {
    }

    @Override
    public final void apply() {
        GameController.refreshPlayersAsync(true);
    }

    @Override
    public final void finish() {
    }
}
