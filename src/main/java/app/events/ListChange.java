/*
 * Holds one buff-list edit: a kind byte, a target index and, for insertions, the buff that
 * ListChangeEvent assigns after construction.
 */
package app.events;

import app.game.MobType;

public final class ListChange {
    public byte kind = 0;
    public short index = 0;
    public MobType item = null;

    public ListChange(byte kind, short index, MobType mobType) {
        this.kind = kind;
        this.index = index;
        this.item = null;
    }
}
