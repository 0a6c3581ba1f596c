/*
 * Reads a short count of trade records, each parsed by the BattleMatch stream constructor. On
 * apply, the whole vector replaces the hero's entries, dropping the old list.
 */
package app.events;

import app.game.Hero;
import app.game.battle.BattleMatch;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class TradeListEvent extends BaseEvent {
    private Vector entries = new Vector();

    protected TradeListEvent(byte eventId) {
        super(eventId);
    }

    @Override
    public final void load(DataInputStream dataInputStream) throws IOException {
        short i = dataInputStream.readShort();
        for (int i2 = 0; i2 < i; i2++) {
            entries.addElement(new BattleMatch(dataInputStream));
        }
    }

    @Override
    public final void applyToStrategy() {
        Hero.defaultInstance.entries = entries;
    }
}
