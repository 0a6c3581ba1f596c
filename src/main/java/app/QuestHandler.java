/*
 * Routes taps on map sprites to actions chosen by sprite type, most of them blocking request and
 * response exchanges with the server keyed by the sprite's label. handleSlot switches on the type.
 * Each networked branch shows the loading screen, writes an opcode and the label, calls
 * Game.receive and reads a response opcode. It then applies the payload, opens a dialog or prompt,
 * or falls back to the integrity-error or generic-error path. Prompts call back into the singleton
 * through DeferredIntCall handles, and handle(int) maps these to reward display, quest completion,
 * a forced retry of pendingSlot, or cancel. completeQuest holds the client-side quest logic, using
 * pendingIndex and QuestManager's rule sets to choose between a result dialog, a top-up prompt,
 * the quest menu or a message.
 */
package app;

import app.anim.Config;
import app.clan.PacketWriter;
import app.clan.ShopScreen;
import app.core.DeferredIntCall;
import app.core.GameUtils;
import app.core.IntHandler;
import app.model.QuestItem;
import app.game.ItemRecord;
import app.game.Player;
import app.game.MapObject;
import app.game.TileMap;
import app.model.Quest;
import app.model.ZoneInfo;
import app.model.QuestManager;
import app.model.SequenceTask;
import app.model.RuleSet;
import app.model.StrategyTable;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.anim.RetryAction;

import java.io.IOException;
import java.util.Vector;

/**
 * Implements IntHandler so the DeferredIntCall handles built below can send prompt buttons back
 * into handle(int) on this one shared instance.
 */
public final class QuestHandler implements IntHandler {

    /* Singleton instance */
    public static final QuestHandler INSTANCE = new QuestHandler();

    /**
     * Private so INSTANCE stays the only object; pendingIndex, pendingSlot and the dialog fields
     * are therefore shared by every sprite interaction.
     */
    private QuestHandler() { }
    
    /**
     * Title of the last quest-info reply; showDialog fills it together with text, count, amount
     * and reward, and it labels list 247 when that list is opened.
     */
    private String name= "";
    public String text = "";
    public int count = 0;
	public long amount = 0;
	public ItemRecord reward = null;
	
    /**
     * Sprite index that completeQuest reads; startQuest and the 4140311 talk branch set it before
     * the quest logic or its confirm callback runs.
     */
    private int pendingIndex;
    /**
     * Sprite index that handle(3) replays with force; branches that offer a callback-3 retry write
     * it first so the retry reaches the same sprite.
     */
    private int pendingSlot;

    /* Slot states */
    private final static int SLOT_TALK = 403;

    /**
     * Returns true when the tap was consumed and false when it was refused or the type is unknown.
     * Without bForce, a busy screen stack rejects the tap before anything changes. Forced calls
     * come from handle(3) after the player confirms a prompt, so they skip that check and, in
     * cases 404, 405 and 406, also the local confirmation step.
     */
    public final boolean handleSlot(int index, boolean bForce) {
        if (MenuController.instance.screens.isBusy2() && !bForce) return false;
        // The tap time is stamped on the sprite before the type is examined, so even unhandled
        // types get it.
        Game.currentMap.sprites[index].stamp = GameUtils.currentTime;

        switch (Game.currentMap.sprites[index].type) {
        // Type 0 is reported as consumed with no action.
        case 0:
            return true;
        case 1:
        {
            Config.Session.selectedIndex = index;
            // This second busy check matters only when bForce let a busy state through: the
            // selection is still recorded, but no dialog is stacked on top.
            if (!MenuController.instance.screens.isBusy2()) {
                PacketWriter pw = new PacketWriter(174, -1, "");
                pw.showDialog(174, Game.currentMap.sprites[index].label);
            }
            return true;
        }
        case 409:
        {
            Config.Session.selectedIndex = index;
            return startQuest(index);
        }
        case 401:
        {
            Config.Session.selectedIndex = index;
            return useItem(index);
        }
        case 402:
        {
            Config.Session.selectedIndex = index;
            final int slot = index;
            final QuestHandler questHandler = this;

            // In this exchange a 4140211 reply carries a session token, then the quest list, then
            // the shop list. They must be read in that order before menu 190 opens.
            Game.loadingScreen.show(true);
            app.PacketWriter pkt = new app.PacketWriter();
            try {
                pkt.writeInt(4140210);
                pkt.output.writeUTF(Game.currentMap.sprites[slot].label);
                Game.receive(pkt);
                int resp = pkt.input.readInt();

                // The sprite label is saved as the session name before the token is read, so both
                // belong to the same sprite.
                if (resp == 4140211) {
                    Config.Session.sessionName = Game.currentMap.sprites[slot].label;
                    Config.Session.sessionToken = pkt.input.readUTF();
                    readQuestList(pkt);
                    readShopList(pkt);
                    MenuController.instance.openMenu(190);
                } else if (resp == 4140212) {
                    String msg = pkt.input.readUTF();
                    int cost = pkt.input.readInt();
                    // All four fields are read in this order whatever their values. The first
                    // positive one wins: crystals before cost before item, and a plain dialog when
                    // none is set. Example: crystals 0 and cost 50 lead to the crystal prompt for
                    // 50, which is given only the cancel callback.
                    long crystals = pkt.input.readLong();
                    ItemRecord item = ItemRecord.readOptional(pkt.input);

                    // pendingSlot is recorded in the branches whose prompts carry callback 3,
                    // which reruns this case with bForce.
                    if (crystals > 0) {
                        questHandler.pendingSlot = slot;
                        ShopScreen.promptLongCostFull(
                            new DeferredIntCall(questHandler, 3),
                            new DeferredIntCall(questHandler, 5),
                            crystals, crystals, null, msg, null);
                    } else if (cost > 0) {
                        ShopScreen.showCrystalPrompt(null,
                            new DeferredIntCall(questHandler, 5),
                            cost, null, msg, null);
                    } else if (item != null) {
                        questHandler.pendingSlot = slot;
                        ShopScreen.showMarketPrompt(
                            new DeferredIntCall(questHandler, 3),
                            new DeferredIntCall(questHandler, 5),
                            item, null, msg, null);
                    } else {
                        PacketWriter pw = new PacketWriter(185, -1, "");
                        pw.showDialog(185, msg);
                    }
                } else if (resp == 4140004) {
                    reportIntegrityError();
                } else {
                    MessageOverlay.instance.showMessage("Произошла ошибка!");
                }
                return true;
            } catch (Exception err) {
                MessageOverlay.instance.showMessage("Произошла ошибка!");
                return true;
            } finally {
                Game.loadingScreen.hide();
            }
        }
        // Case 403 asks the server whether this sprite's talk reward can be taken now.
        case SLOT_TALK: {
            Config.Session.selectedIndex = index;
            final int slot = index;
            final QuestHandler questHandler = this;

            Game.loadingScreen.show(true);
            app.PacketWriter pkt = new app.PacketWriter();
            try {
                pkt.writeInt(4140310);
                pkt.output.writeUTF(Game.currentMap.sprites[slot].label);
                Game.receive(pkt);
                int resp = pkt.input.readInt();

                if (resp == 4140311) {
                    Config.Session.selectedIndex = slot;
                    // the offer's «Да» (handle 2) runs completeQuest on pendingIndex: this sprite
                    questHandler.pendingIndex = slot;

                    // The two costs and the reward label go into Config.Session because handle(1),
                    // called just below and possibly again later, builds dialog 189 only from
                    // those fields.
                    Config.Session.goldCost = pkt.input.readInt();
                    Config.Session.crystalCost = pkt.input.readInt();
                    Config.Session.rewardLabel = pkt.input.readUTF();

                    questHandler.handle(1);
                } else if (resp == 4140312) {
                    Config.Session.goldCost = pkt.input.readInt();
                    Config.Session.crystalCost = pkt.input.readInt();
                    Config.Session.rewardLabel = pkt.input.readUTF();
                    // On 4140312 the same three session fields are filled, then the shortfall
                    // amount is read and passed to the missing-amount prompt along with the cancel
                    // callback.
                    long missing = pkt.input.readLong();

                    DeferredIntCall onConfirmCall = new DeferredIntCall(questHandler, 1);
                    DeferredIntCall onCancelCall = new DeferredIntCall(questHandler, 5);
                    ShopScreen.showMissingDelta(onCancelCall, missing);
                } else if (resp == 4140004) {
                    reportIntegrityError();
                } else {
                    MessageOverlay.instance.showMessage("Произошла ошибка!");
                }
                return true;
            } catch (Exception err) {
                MessageOverlay.instance.showMessage("Произошла ошибка!");
                return true;
            } finally {
                Game.loadingScreen.hide();
            }
        }
        case 407: {
            Config.Session.selectedIndex = index;
            final int slot = index;

            Game.loadingScreen.show(true);
            app.PacketWriter pkt = new app.PacketWriter();
            try {
                pkt.writeInt(4140700);
                pkt.output.writeUTF(Game.currentMap.sprites[slot].label);
                Game.receive(pkt);
                int resp = pkt.input.readInt();

                // Replies 4140701 and 4140705 are handled the same way: finishDeal updates the
                // sprite locally before the server's text is shown.
                if (resp == 4140701 || resp == 4140705) {
                    String msg = pkt.input.readUTF();
                    finishDeal(slot);
                    PacketWriter pw = new PacketWriter(185, -1, "");
                    pw.showDialog(185, msg);
                } else if (resp == 4140004) {
                    reportIntegrityError();
                } else {
                    MessageOverlay.instance.showMessage("Произошла ошибка!");
                }
                return true;
            } catch (Exception err) {
                MessageOverlay.instance.showMessage("Произошла ошибка!");
                return true;
            } finally {
                Game.loadingScreen.hide();
            }
        }
        case 406: {
            Config.Session.selectedIndex = index;
            final int slot = index;
            final QuestHandler questHandler = this;

            MapObject sprite = Game.currentMap.sprites[slot];
            // bForce also grants permission to skip both the local key check and the confirmation
            // list.
            boolean bypassConfirm = bForce;
            // A sprite with no tagB skips the check and always reaches the server.
            if (!bypassConfirm && sprite.tagB != null && sprite.tagB.length() > 0) {
                // Only proceed when an unfinished quest still accepts this key on the current map
                boolean hasMatch = false;
                Vector quests = QuestManager.INSTANCE.quests;
                int size = quests.size();
                search:
                for (int i = 0; i < size; i++) {
                    RuleSet rs = (RuleSet) quests.elementAt(i);
                    if (!rs.matched) {
                        ZoneInfo[] filters = rs.header.requiredTools;
                        for (int j = 0; j < filters.length; j++) {
                            ZoneInfo filter = filters[j];
                            // All three conditions must hold. The filter must name this key, list
                            // the current map among its tags, and the quest's body count for the
                            // key must be below the filter's level, where level -1 means no cap.
                            // Example: level 3 with a count of 2 passes; a count of 3 fails.
                            if (filter.name.equals(sprite.tagB)
                                    && GameUtils.containsString(filter.tags, Game.currentMap.label)
                                    && (RuleSet.lookupCount(sprite.tagB, rs.bodyFlags) < filter.level
                                        || filter.level == -1)) {
                                hasMatch = true;
                                break search;
                            }
                        }
                    }
                }
                // Unlike useItem, a failed check here still reports the tap as consumed.
                if (!hasMatch) return true;
            }

            Game.loadingScreen.show(true);
            app.PacketWriter pkt = new app.PacketWriter();
            try {
                pkt.writeInt(4140610);
                pkt.output.writeUTF(sprite.label);
                Game.receive(pkt);
                int resp = pkt.input.readInt();

                // When forced, 4140611 performs the equip straight away through sendEquip, which
                // makes its own round trip. Otherwise list 188 is shown with the description.
                if (resp == 4140611) {
                    String desc = pkt.input.readUTF();
                    Config.Session.selectedIndex = slot;
                    if (bypassConfirm) {
                        sendEquip(slot);
                    } else {
                        PacketWriter pw = new PacketWriter(188, -1, "");
                        pw.showList(188, desc);
                    }
                } else if (resp == 4140612) {
                    // Java evaluates arguments left to right, so the reply must carry name, text,
                    // count, amount and an optional reward in exactly that order.
                    questHandler.showDialog(slot,
                        pkt.input.readUTF(),
                        pkt.input.readUTF(),
                        pkt.input.readInt(),
                        pkt.input.readLong(),
                        ItemRecord.readOptional(pkt.input));
                } else if (resp == 4140004) {
                    reportIntegrityError();
                } else {
                    MessageOverlay.instance.showMessage("Произошла ошибка!");
                }
                return true;
            } catch (Exception err) {
                MessageOverlay.instance.showMessage("Произошла ошибка!");
                return true;
            } finally {
                Game.loadingScreen.hide();
            }
        }
        case 404:
        {
            Config.Session.selectedIndex = index;
            boolean bBypass= bForce;
            final int slot = index;
            final QuestHandler questHandler = this;

            // The loading screen is normally hidden in finally, but verifyItem can leave it shown
            // on purpose; this flag carries that decision into the finally block.
            boolean hideLoading = true;
            Game.loadingScreen.show(true);
            app.PacketWriter pkt = new app.PacketWriter();
            try {
                pkt.writeInt(4140410);
                pkt.output.writeUTF(Game.currentMap.sprites[index].label);
                Game.receive(pkt);
                int resp = pkt.input.readInt();

                if (resp == 4140411) {
                    boolean ok = pkt.input.readBoolean();
                    // Unless forced, a refusal shows list 186 with the server's reason and
                    // remembers the slot for a callback-3 retry. When forced, the refusal is
                    // ignored and verification proceeds.
                    if (!ok && !bBypass) {
                        String reason = pkt.input.readUTF();
                        Config.Session.selectedIndex = slot;
                        questHandler.pendingSlot = slot;
                        PacketWriter pw = new PacketWriter(186, -1, "");
                        pw.showList(186, reason);
                    } else {
                        // hideLoading takes verifyItem's result, so when verifyItem left the
                        // screen shown, the finally block leaves it shown too.
                        hideLoading = verifyItem(slot);
                    }
                } else if (resp == 4140412) {
                    questHandler.showDialog(slot,
                        pkt.input.readUTF(),
                        pkt.input.readUTF(),
                        pkt.input.readInt(),
                        pkt.input.readLong(),
                        ItemRecord.readOptional(pkt.input));
                } else if (resp == 4140004) {
                    reportIntegrityError();
                } else {
                    MessageOverlay.instance.showMessage("Произошла ошибка!");
                }
            } catch (Exception err) {
                MessageOverlay.instance.showMessage("Произошла ошибка!");
            } finally {
                if (hideLoading) {
                    Game.loadingScreen.hide();
                }
            }
            // Unlike the other networked cases, this one returns after the finally, so every path,
            // including exceptions, reports true.
            return true;
        }
        // SLOT_TALK + 2 is 405. It follows the same refusal and force pattern as 404 with opcodes
        // 4140510/11/12 and list 187, but success moves the player through syncStats.
        case SLOT_TALK + 2: {
            Config.Session.selectedIndex = index;
            boolean bBypass = bForce;
            final int slot = index;
            final QuestHandler questHandler = this;

            Game.loadingScreen.show(true);
            app.PacketWriter pkt = new app.PacketWriter();
            try {
                pkt.writeInt(4140510);
                pkt.output.writeUTF(Game.currentMap.sprites[index].label);
                Game.receive(pkt);
                int resp = pkt.input.readInt();

                if (resp == 4140511) {
                    boolean ok = pkt.input.readBoolean();
                    if (!ok && !bBypass) {
                        String reason = pkt.input.readUTF();
                        Config.Session.selectedIndex = slot;
                        questHandler.pendingSlot = slot;
                        PacketWriter pw = new PacketWriter(187, -1, "");
                        pw.showList(187, reason);
                    } else {
                        syncStats(slot);
                    }
                } else if (resp == 4140512) {
                    questHandler.showDialog(slot,
                        pkt.input.readUTF(),
                        pkt.input.readUTF(),
                        pkt.input.readInt(),
                        pkt.input.readLong(),
                        ItemRecord.readOptional(pkt.input));
                } else if (resp == 4140004) {
                    reportIntegrityError();
                } else {
                    MessageOverlay.instance.showMessage("Произошла ошибка!");
                }
                return true;
            } catch (Exception err) {
                MessageOverlay.instance.showMessage("Произошла ошибка!");
                return true;
            } finally {
                Game.loadingScreen.hide();
            }
        }
        // Case 408 only fetches a server message and shows it; no local state changes.
        case 408: {
            Config.Session.selectedIndex = index;
            final int slot = index;

            Game.loadingScreen.show(true);
            app.PacketWriter pkt = new app.PacketWriter();
            try {
                pkt.writeInt(4140800);
                pkt.output.writeUTF(Game.currentMap.sprites[slot].label);
                Game.receive(pkt);
                int resp = pkt.input.readInt();

                if (resp == 4140801) {
                    String msg = pkt.input.readUTF();
                    PacketWriter pw = new PacketWriter(185, -1, "");
                    pw.showDialog(185, msg);
                } else if (resp == 4140004) {
                    reportIntegrityError();
                } else {
                    MessageOverlay.instance.showMessage("Произошла ошибка!");
                }
                return true;
            } catch (Exception err) {
                MessageOverlay.instance.showMessage("Произошла ошибка!");
                return true;
            } finally {
                Game.loadingScreen.hide();
            }
        }
        // Unknown types return false so the caller can treat the tap as unhandled.
        default:
            return false;
        }
    }

    /**
     * Applies a material-type sprite. It checks locally against unfinished quests' required
     * materials, then sends request 4140100. Returns false when the local check fails, when the
     * server sends an unexpected opcode or when the exchange throws. After an integrity error it
     * still returns true.
     */
    private static boolean useItem(int index) {
        MapObject sprite = Game.currentMap.sprites[index];
        if (sprite.tagB != null && sprite.tagB.length() > 0) {
            // Only proceed when an unfinished quest still accepts this key on the current map
            boolean hasMatch = false;
            Vector quests = QuestManager.INSTANCE.quests;
            int size = quests.size();
            search:
            for (int i = 0; i < size; i++) {
                RuleSet rs = (RuleSet) quests.elementAt(i);
                if (!rs.matched) {
                    // Same matching rule as case 406, but against requiredMaterials and counted in
                    // itemFlags instead of requiredTools and bodyFlags.
                    ZoneInfo[] filters = rs.header.requiredMaterials;
                    for (int j = 0; j < filters.length; j++) {
                        ZoneInfo filter = filters[j];
                        if (filter.name.equals(sprite.tagB)
                                && GameUtils.containsString(filter.tags, Game.currentMap.label)
                                && (RuleSet.lookupCount(sprite.tagB, rs.itemFlags) < filter.level
                                    || filter.level == -1)) {
                            hasMatch = true;
                            break search;
                        }
                    }
                }
            }
            // This false travels out of handleSlot as an unconsumed tap.
            if (!hasMatch) return false;
        }

        boolean ok = true;
        Game.loadingScreen.show(true);
        app.PacketWriter pkt = new app.PacketWriter();
        try {
            pkt.writeInt(4140100);
            pkt.output.writeUTF(Game.currentMap.sprites[index].label);
            Game.receive(pkt);
            int resp = pkt.input.readInt();

            if (resp == 4140101) {
                String msg = pkt.input.readUTF();
                // msg is read first; Game.applyResponse then reads from the same stream, so the
                // order of these two lines follows the reply layout.
                Game.applyResponse(pkt);
                finishDeal(index);

                boolean needsRefresh = false;
                Vector quests = QuestManager.INSTANCE.quests;
                // The loop does not stop at the first hit, so matchesThird is called on every rule
                // set; one or more hits set the quests-changed flag once.
                for (int i = 0; i < quests.size(); i++) {
                    RuleSet rs = (RuleSet) quests.elementAt(i);
                    if (rs.matchesThird(Game.currentMap.label, (short) index,
                            Game.currentMap.sprites[index].tagB)) {
                        needsRefresh = true;
                    }
                }
                if (needsRefresh) {
                    Game.setQuestsChanged(true);
                }

                MessageOverlay.instance.enqueueMessage(msg, 3000, 200, 1000, 0);
            } else if (resp == 4140004) {
                reportIntegrityError();
            } else {
                MessageOverlay.instance.showMessage("Произошла ошибка!");
                ok = false;
            }
        } catch (Exception err) {
            MessageOverlay.instance.showMessage("Произошла ошибка!");
            ok = false;
        } finally {
            Game.loadingScreen.hide();
        }
        return ok;
    }

    /**
     * Caches the quest-info fields on the singleton and records the slot for a callback-3 retry,
     * then opens list 247 titled with the name.
     */
    private void showDialog(int slot, String name, String text, int count, long amount, ItemRecord reward) {
        this.name = name;
        this.text = text;
        this.count = count;
        this.amount = amount;
        this.reward = reward;
        this.pendingSlot = slot;
        Config.Session.selectedIndex = slot;
        PacketWriter pw = new PacketWriter(247, -1, "");
        pw.showList(247, this.name);
    }

    /* ==================== Equip / Unequip ==================== */

    /**
     * Client->server opcode 4140620.
     * Response opcode: 4140621.
     */
    public static void sendEquip(int spriteIdx) {
        // Equip round trip. The 4140621 reply holds a count, that many int triples, then an event
        // block, read in that order. The triples are placed on the map, the sprite switches to
        // variant 1, and quests matching this map, sprite index and key are advanced. A negative
        // count makes the array allocation throw, which ends in the generic error.
        Game.loadingScreen.show(true);
        app.PacketWriter pkt = new app.PacketWriter();
        try {
            pkt.writeInt(4140620);
            pkt.output.writeUTF(Game.currentMap.sprites[spriteIdx].label);
            Game.receive(pkt);
            int resp = pkt.input.readInt();

            if (resp == 4140621) {
                int numItems = pkt.input.readInt();
                int[][] items = new int[numItems][];
                for (int i = 0; i < items.length; i++) {
                    items[i] = new int[3];
                    items[i][0] = pkt.input.readInt();
                    items[i][1] = pkt.input.readInt();
                    items[i][2] = pkt.input.readInt();
                }

                EventQueue eq = EventQueue.instance;
                eq.readEvents(pkt.input);

                Game.currentMap.placeObjects(items, true);
                Game.currentMap.sprites[spriteIdx].variant = 1;

                QuestManager.INSTANCE.advanceMatching(
                    Game.currentMap.label,
                    (short) spriteIdx,
                    Game.currentMap.sprites[spriteIdx].tagB);
            } else if (resp == 4140004) {
                reportIntegrityError();
            } else {
                MessageOverlay.instance.showMessage("Произошла ошибка!");
            }
        } catch (Exception err) {
            MessageOverlay.instance.showMessage("Произошла ошибка!");
        } finally {
            Game.loadingScreen.hide();
        }
    }

    /**
     * Client->server opcode 4140320.
     * Response opcode: 4140321.
     */
    public static void sendUnequip(int spriteIdx) {
        // Unequip round trip; on 4140321 the rest of the reply goes to Game.applyResponse.
        Game.loadingScreen.show(true);
        app.PacketWriter pkt = new app.PacketWriter();
        try {
            pkt.writeInt(4140320);
            pkt.output.writeUTF(Game.currentMap.sprites[spriteIdx].label);
            Game.receive(pkt);
            int resp = pkt.input.readInt();

            if (resp == 4140321) {
                Game.applyResponse(pkt);
            } else if (resp == 4140004) {
                reportIntegrityError();
            } else {
                MessageOverlay.instance.showMessage("Произошла ошибка!");
            }
        } catch (Exception err) {
            MessageOverlay.instance.showMessage("Произошла ошибка!");
        } finally {
            Game.loadingScreen.hide();
        }
    }

    /* ==================== Quest Execution ==================== */

    /**
     * Starts the quest associated with the given slot index.
     *
     * @return true if handled
     */
    public final boolean startQuest(int slotIndex) {
        // The slot must be stored first because completeQuest takes no index and reads the sprite
        // only through pendingIndex.
        pendingIndex = slotIndex;
        MenuScreen.storeSelection(196, -1);
        return completeQuest(false, false, false);
    }

    /**
     * Core quest logic. Checks requirements (crystals, currency, items, level)
     * and initiates reward processing or shows the appropriate menu.
     *
     * @return true if handled
     */
    public final boolean completeQuest(boolean bForceCheck, boolean bReopen, boolean bDryRun) {
        // bForceCheck suppresses the CANT_GIVE_REWARD confirmation and makes later prompts call
        // back with 4 instead of 2, so a retry keeps forcing. bReopen limits the requirement scan
        // to the last rule set, and unless bDryRun is set it skips the requirement prompts
        // altogether. bDryRun is also passed to tryComplete. Any exception is printed and
        // reported, and false is returned.
        try {
            MapObject sprite = Game.currentMap.sprites[pendingIndex];
            int slotIdx = sprite.zoneIndex;
            // The sprite's zoneIndex selects both the zone table and the quests examined below.
            PacketWriter.lastQuestId = slotIdx;

            boolean fired = false;
            Vector ruleSets = QuestManager.INSTANCE.quests;
            // Every rule set is tested against this map, sprite index and key. Any hit marks
            // quests changed and queues this sprite index for the global map sync.
            for (int i = 0; i < ruleSets.size(); i++) {
                RuleSet rs = (RuleSet) ruleSets.elementAt(i);
                if (rs.matchesFirst(Game.currentMap.label, (short) pendingIndex, sprite.tagB)) {
                    fired = true;
                }
            }

            if (fired) {
                Game.setQuestsChanged(true);
            }

            if (fired) {
                GlobalMapSync.instance.queuePacket((short) pendingIndex);
            }

            // result[0] is treated as a status code, result[1] as the message, and for the float
            // and silent codes result[2] as an integer flag.
            String[] result = QuestManager.INSTANCE.tryComplete(
                Game.currentMap, slotIdx, Game.currentMap.zones[slotIdx],
                Player.defaultInstance, bDryRun);

            // BROKE_ORDER ends quietly with the tap reported as consumed.
            if (result[0] == "BROKE_ORDER") {
                return true;
            }

            if (result[0] == "SUCCESS" || result[0] == "SUCCESS_ERROR") {
                Config.Session.selectedIndex = pendingIndex;
                Config.Session.mapName = Game.currentMap.label;
                PacketWriter pw = new PacketWriter(195, -1, "");
                pw.showDialog(195, result[1]);
                return true;
            }

            if (result[0] == "SUCCESS_FLOAT" || result[0] == "SUCCESS_SILENT") {
                // A flag of 1 restarts the whole flow on the same sprite through startQuest. If
                // that restart returns false, or the flag is not 1, pending screens are ticked
                // instead.
                if (Integer.parseInt(result[2]) == 1) {
                    Config.Session.selectedIndex = pendingIndex;
                    if (Config.Session.selectedIndex >= 0 && !startQuest(Config.Session.selectedIndex)) {
                        MenuController.instance.screens.tickPending();
                    }
                } else {
                    MenuController.instance.screens.tickPending();
                }
                // SUCCESS_SILENT differs from SUCCESS_FLOAT only in skipping this message.
                if (result[0] == "SUCCESS_FLOAT") {
                    MessageOverlay.instance.showMessage(result[1]);
                }
                return true;
            }

            // Dialog 234 offers the two buttons; a forced check skips it and goes on to the
            // requirement scan.
            if (result[0] == "CANT_GIVE_REWARD" && !bForceCheck) {
                Config.Session.selectedIndex = pendingIndex;
                PacketWriter pw = new PacketWriter(234, -1, "");
                pw.showConfirm(234, result[1], "Квесты", "В игру");
                return true;
            }

            // The scan adds up shortfalls over rule sets whose quest belongs to this map and zone.
            // Example: two matching quests that fail on points with minLevel 5 and 10 give expCost
            // 15.
            if (!bReopen || bDryRun) {
                int expCost = 0;
                long lockTimeTotal = 0;
                SequenceTask nextItem = null;

                Vector v = QuestManager.INSTANCE.quests;
                // With bReopen the scan starts at the last index, so only the last rule set is
                // examined.
                int startIdx = bReopen ? (v.size() - 1) : 0;
                for (int i = startIdx; i < v.size(); i++) {
                    RuleSet rs = (RuleSet) v.elementAt(i);
                    if (rs.header.name.equals(Game.currentMap.label)
                            && rs.header.major == sprite.zoneIndex) {
                        Quest quest = rs.header;
                        if (quest.isFailOnPoints(Player.defaultInstance, rs)) expCost += quest.minLevel;
                        if (quest.isFailOnTime(Player.defaultInstance, rs)) lockTimeTotal += (long) quest.minTicks;

                        SequenceTask tryNext = quest.pickItem(Player.defaultInstance, rs);
                        // A later non-null pick replaces an earlier one, so the item from the last
                        // matching quest is offered.
                        if (tryNext != null) nextItem = tryNext;
                    }
                }

                // The prompts are checked in a fixed order, crystals, then time, then items, and
                // only the first that applies is shown. The crystal prompt gets no confirm
                // callback; its retry action is built with 196, the same menu id opened below.
                if (expCost > 0) {
                    DeferredIntCall nullPurpose = null;
                    DeferredIntCall retryCall = new DeferredIntCall(new RetryAction(196), 0);
                    ShopScreen.promptCrystalsWithNote(
                        nullPurpose,
                        retryCall,
                        expCost,
                        "Для квеста не хватает кристаллов.");
                    return true;
                }

                if (lockTimeTotal > 0) {
                    // The confirm button re-enters completeQuest through handle(2) or handle(4),
                    // which keeps the force flag.
                    DeferredIntCall purposeCall = bForceCheck
                        ? new DeferredIntCall(this, 4)
                        : new DeferredIntCall(this, 2);
                    DeferredIntCall retryCall = new DeferredIntCall(new RetryAction(196), 0);
                    ShopScreen.promptLongCostWithNote(
                        purposeCall,
                        retryCall,
                        lockTimeTotal,
                        "Для квестов не хватает %needval\u027c\u027d.");
                    return true;
                }

                if (nextItem != null) {
                    DeferredIntCall purposeCall = bForceCheck
                        ? new DeferredIntCall(this, 4)
                        : new DeferredIntCall(this, 2);
                    DeferredIntCall retryCall = new DeferredIntCall(new RetryAction(196), 0);
                    ShopScreen.promptMarketItemWithNote(
                        purposeCall,
                        retryCall,
                        nextItem,
                        "Для квеста не хватает вещей.");
                    return true;
                }
            }

            // Menu 196 opens when the zone offers entries selectable for the player or the
            // map-wide match collection is non-empty.
            StrategyTable zone = Game.currentMap.zones[slotIdx];
            if (zone.selectFor(Player.defaultInstance, QuestManager.INSTANCE).size() > 0
                    || StrategyTable.collectMatches(Game.currentMap, slotIdx, QuestManager.INSTANCE).size() > 0) {
                MenuController.instance.openMenu(196);
                return true;
            }

            // A positive count with nothing selectable is reported as a level shortfall.
            int quotaRequired = zone.countFor(Player.defaultInstance, QuestManager.INSTANCE);
            if (quotaRequired > 0) {
                PacketWriter pw = new PacketWriter(185, -1, "");
                pw.showDialog(185, "Уровень слишком мал");
                return true;
            }

            // A rule set that fired in the first loop still earns a success dialog. Otherwise
            // false is returned, which in the SUCCESS_FLOAT branch makes the caller tick pending
            // screens.
            if (fired) {
                PacketWriter pw = new PacketWriter(185, -1, "");
                pw.showDialog(185, "Успех!");
                return true;
            }
            return false;

        } catch (Exception e) {
            e.printStackTrace();
            MessageOverlay.instance.showMessage("Произошла ошибка!");
            return false;
        }
    }

    /* ==================== Static Helpers ==================== */

    public static void readQuestList(app.PacketWriter pkt) throws IOException {
        // Reads a count, then that many entries: label, icon key, quest name, the fields
        // QuestItem.read takes, minLevel, minTicks, category and repeatable. The array is replaced
        // before reading, so a failure part way leaves later entries null.
        int count = pkt.input.readInt();
        Config.Session.items = new QuestItem[count];

        for (int i = 0; i < count; i++) {
            QuestItem item = new QuestItem();
            Config.Session.items[i] = item;
            item.label = pkt.input.readUTF();
            item.iconKey = pkt.input.readUTF();
            item.questName = pkt.input.readUTF();
            item.read(pkt.input);
            item.minLevel = pkt.input.readInt();
            item.minTicks = pkt.input.readInt();
            item.category = pkt.input.readInt();
            item.repeatable = pkt.input.readBoolean();
        }
    }

    public static void readShopList(app.PacketWriter pkt) throws IOException {
        // Uses the same entry layout as readQuestList except that category comes before minLevel
        // and minTicks, so the two readers cannot be swapped.
        int count = pkt.input.readInt();
        Config.Session.shopItems = new QuestItem[count];

        for (int i = 0; i < count; i++) {
            QuestItem item = new QuestItem();
            Config.Session.shopItems[i] = item;
            item.label = pkt.input.readUTF();
            item.iconKey = pkt.input.readUTF();
            item.questName = pkt.input.readUTF();
            item.read(pkt.input);
            item.category = pkt.input.readInt();
            item.minLevel = pkt.input.readInt();
            item.minTicks = pkt.input.readInt();
            item.repeatable = pkt.input.readBoolean();
        }
    }

    /**
     * Moves the player to coordinates sent by the server. The ints are cast to short, so values
     * outside the short range wrap. The boolean after them is read only to keep the stream aligned
     * before the event block, and the viewport settle is reset afterwards.
     */
    public static void syncStats(int index) {
        Game.loadingScreen.show(true);
        app.PacketWriter pkt = new app.PacketWriter();
        try {
            pkt.writeInt(4140520);
            pkt.output.writeUTF(Game.currentMap.sprites[index].label);
            Game.receive(pkt);
            int resp = pkt.input.readInt();

            if (resp == 4140521) {
                Player.defaultInstance.x = (short) pkt.input.readInt();
                Player.defaultInstance.y = (short) pkt.input.readInt();
                pkt.input.readBoolean();
                EventQueue eq = EventQueue.instance;
                eq.readEvents(pkt.input);
                Game.mapViewport.resetSettle();
            } else if (resp == 4140004) {
                reportIntegrityError();
            } else {
                MessageOverlay.instance.showMessage("Произошла ошибка!");
            }
        } catch (Exception err) {
            MessageOverlay.instance.showMessage("Произошла ошибка!");
        } finally {
            Game.loadingScreen.hide();
        }
    }

    /**
     * Returns false only when the event block changed the player's selectedIndex; then the loading
     * screen is left shown. Error replies and exceptions keep ok true, so the screen is hidden
     * here and handleSlot hides it again.
     */
    public static boolean verifyItem(int index) {
        boolean ok = true;

        Game.loadingScreen.show(true);
        app.PacketWriter pkt = new app.PacketWriter();
        try {
            pkt.writeInt(4140420);
            pkt.output.writeUTF(Game.currentMap.sprites[index].label);
            Game.receive(pkt);
            int resp = pkt.input.readInt();

            if (resp == 4140421) {
                // Capturing selectedIndex before readEvents is what allows a change made by the
                // events to be detected.
                int selectedBefore = Player.defaultInstance.selectedIndex;
                EventQueue eq = EventQueue.instance;
                eq.readEvents(pkt.input);
                if (selectedBefore != Player.defaultInstance.selectedIndex) {
                    ok = false;
                }
            } else if (resp == 4140004) {
                reportIntegrityError();
            } else {
                MessageOverlay.instance.showMessage("Произошла ошибка!");
            }
        } catch (Exception err) {
            MessageOverlay.instance.showMessage("Произошла ошибка!");
        }

        if (ok) Game.loadingScreen.hide();
        return ok;
    }

    /**
     * Shared handling of opcode 4140004 from every exchange: pending screens are ticked, the state
     * manager moves to state 2, a message is shown for 4000 ms and a new game session is started.
     */
    public static void reportIntegrityError() {
        MenuController.instance.screens.tickPending();
        StateManager.instance.setState(2);
        MessageOverlay.instance.showMessageFor("Нарушена целостность", 4000);
        Game.startGameSession();
    }

    /**
     * Switches the sprite to variant 1, adds an item at its tile, level and height, marks the
     * overlay dirty and sends a hit effect at the sprite's pixel position, with y shifted by its
     * height.
     */
    public static void finishDeal(int index) {
        Game.currentMap.sprites[index].variant = 1;
        TileMap map = Game.currentMap;
        map.addItemAt(
            map.sprites[index].tileX,
            map.sprites[index].tileY,
            map.sprites[index].levelIndex,
            map.sprites[index].height);
        MessageOverlay.instance.markDirty();

        ParticleSystem ps = ParticleSystem.instance;
        ParticleSystem.sendHit(
            Game.currentMap.sprites[index].pixelX,
            Game.currentMap.sprites[index].pixelY +
            Game.currentMap.sprites[index].height);
    }

    /* ==================== IntHandler callbacks ==================== */

    @Override
	public final void handle(int i) {
        // Codes other than 1 to 5 are ignored. pendingSlot, pendingIndex and
        // Config.Session.selectedIndex are shared, so each callback acts on the sprite that was
        // recorded last.
        switch (i) {
        case 1: { // Show talk reward dialog
            PacketWriter pw = new PacketWriter(189, -1, "");
            // Every value here comes from Config.Session, which the 4140311 or 4140312 reply
            // filled before this callback ran.
            pw.showDetailed(189,
                Config.Session.rewardLabel, false, null, true,
                Config.Session.goldCost,
                Config.Session.crystalCost,
                false, null);
            break;
        }
        case 2:
        case 4: { // Execute quest
            // The code becomes bForceCheck, with no reopen and no dry run.
            completeQuest(i == 4, false, false);
            break;
        }
        case 3: { // Retry pending slot with force
            handleSlot(pendingSlot, true);
            break;
        }
        case 5: { // Cancel and close menus
            // Only an index within the current sprite array gets a fresh timestamp; pending
            // screens are ticked either way.
            if (Config.Session.selectedIndex >= 0
                    && Config.Session.selectedIndex < Game.currentMap.sprites.length) {
                Game.currentMap.sprites[Config.Session.selectedIndex].stamp =
                    GameUtils.currentTime;
            }
            MenuController.instance.screens.tickPending();
            break;
        }
        }
    }
}
