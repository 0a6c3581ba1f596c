/*
 * Carries a complete hero state. load reads every field in a fixed order into a fresh Hero, and
 * applyToStrategy copies that snapshot onto Hero.defaultInstance in one step before recomputing
 * stats and chat channels. Because load reads into a separate object, a stream error during load
 * leaves the live hero unchanged. The read order is the wire format, so inserting, removing or
 * reordering any read misaligns every later field. The quest data at the end shares the same
 * stream and must come last.
 */
package app.events;

import app.game.Hero;
import app.game.MobType;
import app.game.ObjectInfo;
import app.model.QuestManager;
import game.chat.ChatManager;

import java.io.DataInputStream;
import java.io.IOException;

public final class FullStateEvent extends BaseEvent {
    /**
     * Staging copy filled by load and read by applyToStrategy; it is replaced on every load.
     */
    private Hero state;

    protected FullStateEvent(byte eventId) {
        super(eventId);
    }

    @Override
    public final void load(DataInputStream dataInputStream) throws IOException {
        // The four constructor arguments are zeros. Fields not read below, such as coins, targetX,
        // targetY, entries and table, keep whatever that constructor gives them, and
        // applyToStrategy copies them over too.
        this.state = new Hero(0, 0, 0, 0);
        Hero hero = this.state;
        hero.id = dataInputStream.readInt();
        hero.nameText = dataInputStream.readUTF();
        hero.race = dataInputStream.readByte();
        hero.level = dataInputStream.readShort();
        hero.gold = dataInputStream.readInt();
        // slot and wealth are not on the wire and are reset to 0; stone and iron below are
        // likewise fixed values rather than read.
        hero.slot = 0;
        hero.experience = dataInputStream.readInt();
        hero.skillPoints = dataInputStream.readShort();
        hero.wealth = 0;
        // Positions arrive as 32-bit ints and are narrowed to short, so only the low 16 bits
        // survive. For example, 70000 becomes 4464.
        hero.x = (short) dataInputStream.readInt();
        hero.y = (short) dataInputStream.readInt();
        hero.selectedIndex = dataInputStream.readShort();
        hero.title = dataInputStream.readUTF();
        hero.description = dataInputStream.readUTF();
        hero.crystals = dataInputStream.readInt();
        hero.stats.load(dataInputStream);
        hero.rank = dataInputStream.readShort();
        hero.kills = dataInputStream.readShort();
        hero.minDamage = dataInputStream.readShort();
        hero.maxDamage = dataInputStream.readInt();
        hero.scrolls = dataInputStream.readByte();
        hero.stone = Integer.MAX_VALUE;
        hero.iron = 0;
        hero.experienceNeeded = dataInputStream.readInt();
        // Array lengths come from a signed byte, so the array holds at most 127 entries; each
        // entry is a 16-bit value widened to int.
        hero.slotLevels = new int[dataInputStream.readByte()];
        for (int i = 0; i < hero.slotLevels.length; i++) {
            hero.slotLevels[i] = dataInputStream.readShort();
        }
        // The pending list is cleared and not read from the stream, so the copy below hands the
        // live hero an empty list.
        hero.pendingList.removeAllElements();
        // The target count is a signed byte. Each target is appended and then filled in place by
        // ObjectInfo.read.
        byte b = dataInputStream.readByte();
        hero.targets.removeAllElements();
        for (int i2 = 0; i2 < b; i2++) {
            hero.targets.addElement(new ObjectInfo());
            ((ObjectInfo) hero.targets.lastElement()).read(dataInputStream);
        }
        hero.attackPower = dataInputStream.readInt();
        hero.defense = dataInputStream.readInt();
        hero.bonus = dataInputStream.readInt();
        hero.hunger = dataInputStream.readByte();
        hero.effectKind = dataInputStream.readByte();
        hero.effectTimer = dataInputStream.readLong();
        hero.shielded = dataInputStream.readBoolean();
        hero.shieldTime = dataInputStream.readLong();
        hero.stock = dataInputStream.readInt();
        hero.buffs.removeAllElements();
        // The buff count is a 16-bit short. Each buff is parsed by Hero.readBuff, the same parser
        // ListChangeEvent uses for inserted buffs.
        short s = dataInputStream.readShort();
        for (int i3 = 0; i3 < s; i3++) {
            MobType mobType = Hero.readBuff(dataInputStream);
            hero.buffs.addElement(mobType);
        }
        hero.reserve = dataInputStream.readInt();
        hero.maxEnergy = dataInputStream.readInt();
        hero.mana = dataInputStream.readInt();
        hero.maxMana = dataInputStream.readInt();
        hero.luck = dataInputStream.readInt();
        hero.morale = dataInputStream.readInt();
        hero.fatigue = dataInputStream.readInt();
        hero.ammo = dataInputStream.readInt();
        hero.arrows = dataInputStream.readInt();
        hero.armor = dataInputStream.readInt();
        hero.agility = dataInputStream.readInt();
        hero.reach = dataInputStream.readInt();
        hero.capacity = dataInputStream.readInt();
        hero.keys = dataInputStream.readInt();
        hero.potions = dataInputStream.readInt();
        hero.painted = dataInputStream.readBoolean();
        hero.energy = dataInputStream.readInt();
        hero.regenRate = dataInputStream.readInt();
        hero.locked = dataInputStream.readBoolean();
        // Same signed-byte length and short-per-entry layout as slotLevels above.
        hero.slotBonuses = new int[dataInputStream.readByte()];
        for (int i4 = 0; i4 < hero.slotBonuses.length; i4++) {
            hero.slotBonuses[i4] = dataInputStream.readShort();
        }
        hero.declineTrades = dataInputStream.readBoolean();
        hero.declineBattles = dataInputStream.readBoolean();
        hero.declineSquadInvites = dataInputStream.readBoolean();
        hero.autoRepair = dataInputStream.readBoolean();
        hero.chatFilter = dataInputStream.readByte();
        hero.hudMode = dataInputStream.readByte();
        hero.showMinimap = dataInputStream.readBoolean();
        hero.compassMode = dataInputStream.readByte();
        // Quest list and keys follow the hero fields in the same stream, with true passed to both
        // readers. They are handed to QuestManager.INSTANCE during load, before applyToStrategy
        // runs.
        QuestManager.INSTANCE.readQuests(dataInputStream, true);
        QuestManager.INSTANCE.readKeys(dataInputStream, true);
    }

    @Override
    public final void applyToStrategy() {
        // Fields are copied one by one. Vectors, arrays and stats are assigned by reference, so
        // the live hero takes over the staging objects themselves rather than copies of them.
        Hero hero = this.state;
        Hero strateg = Hero.defaultInstance;
        strateg.selectedIndex = hero.selectedIndex;
        strateg.title = hero.title;
        strateg.id = hero.id;
        strateg.nameText = hero.nameText;
        strateg.race = hero.race;
        strateg.coins = hero.coins;
        strateg.level = hero.level;
        strateg.gold = hero.gold;
        strateg.slot = hero.slot;
        strateg.experience = hero.experience;
        strateg.skillPoints = hero.skillPoints;
        strateg.wealth = hero.wealth;
        strateg.x = hero.x;
        strateg.y = hero.y;
        strateg.capacity = hero.capacity;
        strateg.stats = hero.stats;
        strateg.rank = hero.rank;
        strateg.kills = hero.kills;
        strateg.minDamage = hero.minDamage;
        strateg.maxDamage = hero.maxDamage;
        strateg.description = hero.description;
        strateg.crystals = hero.crystals;
        strateg.scrolls = hero.scrolls;
        strateg.stone = hero.stone;
        strateg.iron = hero.iron;
        strateg.experienceNeeded = hero.experienceNeeded;
        strateg.slotLevels = hero.slotLevels;
        strateg.slotBonuses = hero.slotBonuses;
        strateg.pendingList = hero.pendingList;
        strateg.targets = hero.targets;
        strateg.attackPower = hero.attackPower;
        strateg.defense = hero.defense;
        strateg.bonus = hero.bonus;
        strateg.shielded = hero.shielded;
        strateg.shieldTime = hero.shieldTime;
        strateg.effectKind = hero.effectKind;
        strateg.effectTimer = hero.effectTimer;
        strateg.stock = hero.stock;
        strateg.hunger = hero.hunger;
        strateg.buffs = hero.buffs;
        strateg.reserve = hero.reserve;
        strateg.maxEnergy = hero.maxEnergy;
        strateg.mana = hero.mana;
        strateg.maxMana = hero.maxMana;
        strateg.morale = hero.morale;
        strateg.fatigue = hero.fatigue;
        strateg.ammo = hero.ammo;
        strateg.armor = hero.armor;
        strateg.reach = hero.reach;
        strateg.agility = hero.agility;
        strateg.luck = hero.luck;
        strateg.arrows = hero.arrows;
        strateg.painted = hero.painted;
        strateg.energy = hero.energy;
        strateg.regenRate = hero.regenRate;
        strateg.targetY = hero.targetY;
        strateg.targetX = hero.targetX;
        strateg.chatFilter = hero.chatFilter;
        strateg.autoRepair = hero.autoRepair;
        strateg.declineBattles = hero.declineBattles;
        strateg.declineTrades = hero.declineTrades;
        strateg.declineSquadInvites = hero.declineSquadInvites;
        strateg.hudMode = hero.hudMode;
        strateg.compassMode = hero.compassMode;
        strateg.showMinimap = hero.showMinimap;
        strateg.locked = hero.locked;
        strateg.entries = hero.entries;
        strateg.table = hero.table;
        strateg.keys = hero.keys;
        strateg.potions = hero.potions;
        // Called only once every field has been copied.
        strateg.recomputeStats();
        // Same mapping as the byte-field event: filter 0 enables all three channels, 1 the first
        // and third, 2 the second and third, and anything else none.
        ChatManager.INSTANCE.setChannelsEnabled(
                Hero.defaultInstance.chatFilter == 0 || Hero.defaultInstance.chatFilter == 1,
                Hero.defaultInstance.chatFilter == 0 || Hero.defaultInstance.chatFilter == 2,
                Hero.defaultInstance.chatFilter == 0 || Hero.defaultInstance.chatFilter == 1 || Hero.defaultInstance.chatFilter == 2);
    }
}
