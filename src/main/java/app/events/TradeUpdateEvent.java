/*
 * Applies one change to the hero's list of trades. Op 0 brings a full trade record that is added
 * or replaces the entry with the same match number, and op 1 brings only a number whose entry is
 * removed. Any other op reads nothing more and changes nothing. For a replaced trade, the
 * opponent's side is compared with the previous version to decide whether to mark it and show an
 * overlay message.
 */
package app.events;

import app.MessageOverlay;
import app.clan.TradeMenu;
import app.core.GameUtils;
import app.game.Hero;
import app.game.MobType;
import app.game.battle.BattleMatch;
import app.game.battle.BattleSide;

import java.io.DataInputStream;
import java.io.IOException;

public final class TradeUpdateEvent extends BaseEvent {
    private BattleMatch trade;
    private int tradeId;
    private byte op;

    protected TradeUpdateEvent(byte eventId) {
        super(eventId);
    }

    @Override
    public final void load(DataInputStream dataInputStream) throws IOException {
        // The op byte decides how much more of the stream belongs to this event, so load and
        // applyToStrategy must agree on its values.
        op = dataInputStream.readByte();
        switch (op) {
            case 0: {
                trade = new BattleMatch(dataInputStream);
                return;
            }
            case 1: {
                tradeId = dataInputStream.readInt();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void applyToStrategy() {
        switch (op) {
            case 0: {
                this.trade.surrendered = true;
                Hero aStrateg = Hero.defaultInstance;
                BattleMatch updated = this.trade;
                BattleMatch previous = null;
                // Linear search by matchNumber; only the first matching entry is removed and kept
                // as the previous version.
                for (int i = 0; i < aStrateg.entries.size(); i++) {
                    if (((BattleMatch) aStrateg.entries.elementAt(i)).matchNumber == updated.matchNumber) {
                        previous = (BattleMatch) aStrateg.entries.elementAt(i);
                        aStrateg.entries.removeElementAt(i);
                        break;
                    }
                }
                // The updated trade always goes to index 0, whether it is new or a replacement, so
                // the latest change is listed first.
                aStrateg.entries.insertElementAt(updated, 0);
                if (previous == null) {
                    // A new trade produces a message only when the hero is the defender side;
                    // otherwise it is just added.
                    if (this.trade.defender.sideNumber == Hero.defaultInstance.id) {
                        BattleSide opponentOf = this.trade.opponentOf(Hero.defaultInstance.id);
                        // The opponent side is marked only if it offers something: a nonzero score
                        // or at least one unit.
                        if (opponentOf.score != 0L || opponentOf.units.length != 0) {
                            opponentOf.mark();
                        }
                        MessageOverlay.instance.showMessage(GameUtils.replacePercent("\u041d\u043e\u0432\u0430\u044f \u0441\u0434\u0435\u043b\u043a\u0430\n\u0441 %\n(\u041c\u0415\u041d\u042e-\u041c\u0438\u0440-\u0421\u0434\u0435\u043b\u043a\u0438)", opponentOf == null ? "ERROR" : opponentOf.teamName));
                        return;
                    }
                    return;
                }
                BattleSide opponentOf = this.trade.opponentOf(Hero.defaultInstance.id);
                boolean marked = false;
                BattleSide previousOpponent = previous.opponentOf(Hero.defaultInstance.id);
                // Сравнение сумм и состава предложения со старой версией сделки
                boolean changed;
                // Changed means a different score, a different unit count, or any position whose
                // uid or count differs. For example, units [uid 5 x2] then [uid 5 x3] count as
                // changed, while the same units in the same order do not.
                if (opponentOf.score != previousOpponent.score) {
                    changed = true;
                } else if (opponentOf.units.length == previousOpponent.units.length) {
                    changed = false;
                    for (int i2 = 0; i2 < opponentOf.units.length; i2++) {
                        MobType mobType = opponentOf.units[i2];
                        MobType mobType2 = previousOpponent.units[i2];
                        if (mobType.uid != mobType2.uid || mobType.count != mobType2.count) {
                            changed = true;
                            break;
                        }
                    }
                } else {
                    changed = true;
                }
                if (changed) {
                    opponentOf.mark();
                    marked = true;
                }
                // The message appears only when the offer changed and the hero's own side went
                // from ready in the previous version to not ready in this one.
                if (marked && previous.sideById(Hero.defaultInstance.id).ready && !this.trade.sideById(Hero.defaultInstance.id).ready) {
                    MessageOverlay.instance.showMessage(GameUtils.replacePercent("\u0423\u0441\u043b\u043e\u0432\u0438\u044f \u043e\u0431\u043c\u0435\u043d\u0430\n\u0441 % \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0438\u0441\u044c", opponentOf.teamName));
                }
                TradeMenu.INSTANCE.getNavLabel(this.trade.matchNumber);
                return;
            }
            case 1: {
                Hero aStrateg2 = Hero.defaultInstance;
                int i3 = this.tradeId;
                int i4 = 0;
                // Removes the first entry with this number; if none matches, the list is left as
                // is.
                while (true) {
                    if (i4 < aStrateg2.entries.size()) {
                        if (((BattleMatch) aStrateg2.entries.elementAt(i4)).matchNumber == i3) {
                            aStrateg2.entries.removeElementAt(i4);
                            break;
                        }
                        i4++;
                    } else {
                        break;
                    }
                }
                TradeMenu.INSTANCE.toRawIndex(this.tradeId);
                return;
            }
            default: {
                return;
            }
        }
    }
}
