/*
 * Holds a flat set of numeric and boolean settings, two optional Unit objects and an int array,
 * all read from a binary stream. The stream constructor fills every field in one fixed order.
 * copy() builds a blank instance and duplicates the fields, giving the copy its own tiles array
 * and its own copies of the two units. The field order in readFrom is the data format, so adding
 * or moving a read changes what every later field receives.
 */
package app2;

import java.io.DataInputStream;
import java.io.IOException;

public final class LevelConfig {
    public LevelConfig(final DataInputStream in) throws IOException {
        // With a null stream the field initialisers stay in place: flightTime 300, subStageCount 3
        // and an empty tiles array. copy() uses this to get a blank instance.
        if (in == null) {
            return;
        }
        this.readFrom(in);
    }
    
    private void readFrom(final DataInputStream in) throws IOException {
        // Each int takes four bytes and each boolean one byte. An early end of stream raises an
        // IOException and leaves the object partly filled.
        this.width = in.readInt();
        this.damage = in.readInt();
        this.burn = in.readInt();
        this.cureBurn = in.readInt();
        this.castRange = in.readInt();
        this.areaRadius = in.readInt();
        this.knockback = in.readInt();
        this.flightTime = in.readInt();
        this.loops = in.readBoolean();
        this.solid = in.readBoolean();
        this.hidden = in.readBoolean();
        this.blocked = in.readBoolean();
        this.mirrored = in.readBoolean();
        this.frozen = in.readBoolean();
        this.visible = in.readBoolean();
        this.enabled = in.readBoolean();
        this.damageBonus = in.readInt();
        this.hpBonus = in.readInt();
        this.attackBonus = in.readInt();
        this.defenseBonus = in.readInt();
        this.hasteBonus = in.readInt();
        this.moveBonus = in.readInt();
        this.rangeBonus = in.readInt();
        this.armor = in.readInt();
        this.shield = in.readInt();
        this.bonus = in.readInt();
        this.poison = in.readInt();
        this.regen = in.readInt();
        this.cureStun = in.readInt();
        this.stun = in.readInt();
        this.curePoison = in.readInt();
        this.mana = in.readInt();
        this.coins = in.readInt();
        this.keys = in.readInt();
        this.paused = in.readBoolean();
        this.dashBlock = in.readInt();
        this.walkBlock = in.readInt();
        this.attackBlock = in.readInt();
        this.reduction = in.readInt();
        this.reductionTime = in.readInt();
        // A flag byte marks whether the sub-stage follows. subStageCount is read only in that
        // case; otherwise it keeps its current value, 3 for a fresh instance.
        if (in.readBoolean()) {
            this.subStageCount = in.readInt();
            // The Unit constructor consumes its own part of the same stream, so the reads after it
            // continue right after the unit's data.
            this.subStage = new Unit(in);
        }
        else {
            this.subStage = null;
        }
        // The bonus stage uses the same flag-then-data pattern but has no count of its own.
        if (in.readBoolean()) {
            this.bonusStage = new Unit(in);
        }
        else {
            this.bonusStage = null;
        }
        this.bonusCount = in.readInt();
        this.penalty = in.readInt();
        this.xp = in.readInt();
        this.lifeSteal = in.readInt();
        // The tiles array is length-prefixed. For example, a length of 2 is followed by exactly
        // two ints; a negative length makes the array allocation throw.
        this.tiles = new int[in.readInt()];
        for (int i = 0; i < this.tiles.length; ++i) {
            this.tiles[i] = in.readInt();
        }
        // The checksum is read last and only stored; nothing in readFrom compares it with the
        // data.
        this.checksum = in.readInt();
    }
    
    /**
     * The IOException comes from the stream constructor's signature; with a null stream no reading
     * takes place.
     */
    public final LevelConfig copy() throws IOException {
        final LevelConfig target = new LevelConfig(null);
        target.width = this.width;
        target.damage = this.damage;
        target.burn = this.burn;
        target.cureBurn = this.cureBurn;
        target.castRange = this.castRange;
        target.areaRadius = this.areaRadius;
        target.knockback = this.knockback;
        target.flightTime = this.flightTime;
        target.loops = this.loops;
        target.solid = this.solid;
        target.hidden = this.hidden;
        target.blocked = this.blocked;
        target.mirrored = this.mirrored;
        target.frozen = this.frozen;
        target.visible = this.visible;
        target.enabled = this.enabled;
        target.damageBonus = this.damageBonus;
        target.hpBonus = this.hpBonus;
        target.attackBonus = this.attackBonus;
        target.defenseBonus = this.defenseBonus;
        target.hasteBonus = this.hasteBonus;
        target.moveBonus = this.moveBonus;
        target.rangeBonus = this.rangeBonus;
        target.armor = this.armor;
        target.shield = this.shield;
        target.bonus = this.bonus;
        target.poison = this.poison;
        target.regen = this.regen;
        target.cureStun = this.cureStun;
        target.stun = this.stun;
        target.curePoison = this.curePoison;
        target.mana = this.mana;
        target.coins = this.coins;
        target.keys = this.keys;
        target.paused = this.paused;
        target.dashBlock = this.dashBlock;
        target.walkBlock = this.walkBlock;
        target.attackBlock = this.attackBlock;
        target.reduction = this.reduction;
        target.reductionTime = this.reductionTime;
        // subStageCount is copied even when subStage is null, so the copy matches the source
        // exactly.
        target.subStageCount = this.subStageCount;
        Unit subStage;
        if (this.subStage == null) {
            subStage = null;
        }
        else {
            subStage = new Unit(null);
        }
        // Each present unit is copied into a fresh blank Unit, so the copy does not share either
        // unit with the source.
        target.subStage = ((this.subStage == null) ? null : this.subStage.copy(subStage));
        Unit bonusStage;
        if (this.bonusStage == null) {
            bonusStage = null;
        }
        else {
            bonusStage = new Unit(null);
        }
        target.bonusStage = ((this.bonusStage == null) ? null : this.bonusStage.copy(bonusStage));
        target.bonusCount = this.bonusCount;
        target.penalty = this.penalty;
        target.xp = this.xp;
        target.lifeSteal = this.lifeSteal;
        // A new array is allocated, so later changes to either object's tiles do not affect the
        // other.
        target.tiles = new int[this.tiles.length];
        System.arraycopy(this.tiles, 0, target.tiles, 0, target.tiles.length);
        target.checksum = this.checksum;
        return target;
    }
    
    public int width;
    public int damage;
    public int burn;
    public int cureBurn;
    public int castRange;
    public int areaRadius;
    public int knockback;
    public int flightTime = 300;
    public boolean loops;
    public boolean solid;
    public boolean hidden;
    public boolean blocked;
    public boolean mirrored;
    public boolean frozen;
    public boolean visible;
    public boolean enabled;
    public int damageBonus;
    public int hpBonus;
    public int attackBonus;
    public int defenseBonus;
    public int hasteBonus;
    public int moveBonus;
    public int rangeBonus;
    public int armor;
    public int shield;
    public int bonus;
    public int poison;
    public int regen;
    public int cureStun;
    public int stun;
    public int curePoison;
    public int mana;
    public int coins;
    public int keys;
    public boolean paused;
    public int dashBlock;
    public int walkBlock;
    public int attackBlock;
    public int reduction;
    public int reductionTime;
    public Unit subStage;
    public int subStageCount = 3;
    public Unit bonusStage;
    public int bonusCount;
    public int penalty;
    public int xp;
    public int lifeSteal;
    public int[] tiles = new int[0];
    public int checksum;
}
