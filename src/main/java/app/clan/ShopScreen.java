/*
 * Runs a shop menu where the player spends crystals on gold, a skill reset, a timed heroism
 * premium, timed safety, inventory slots, a gender change and a pet rename, and sends the player
 * to an external payment page when crystals run short. Input arrives through MenuScreen callbacks
 * keyed by menu ids. onPointerDragged handles a chosen entry, pickers report amounts to
 * onPointerReleased, and onItemToggle handles the yes/no answer. A confirmed purchase writes a
 * request through PacketWriter and GameController.receive, reads a response code, and on success
 * passes the rest of the stream to EventQueue. Static fields carry state from a prompt to its
 * answer: picker amounts, the premium index, the chosen SMS contact and deferred callbacks that
 * resume the caller. The static prompt helpers can be called from other screens; each builds a
 * fresh ShopScreen whose root id selects the onItemToggle branch that later reads those fields.
 */
package app.clan;

import app.EventQueue;
import app.GameController;
import app.game.Item;
import app.MessageOverlay;
import app.PacketWriter;
import app.anim.Config;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.anim.PendingCleanup;
import app.core.DeferredIntCall;
import app.core.GameUtils;
import app.game.ItemRecord;
import app.game.Player;
import com.pay.api.PayBridge;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class ShopScreen extends MenuScreen {
    private static Item[] pendingItems = null;
    /**
     * Slot count chosen in picker 164 by onPointerReleased; onItemToggle case 158 reads it as the
     * request amount.
     */
    private static int inventoryAmount = 0;
    /**
     * Units chosen in picker 163; case 157 charges amount times spriteSize for them.
     */
    private static int safetyAmount = 0;
    /**
     * Units chosen in picker 162; case 156 multiplies them by the price of the selected premium
     * tier.
     */
    private static int heroismAmount = 0;
    /**
     * Crystals chosen in picker 161; case 154 spends them through buyGold.
     */
    private static int goldAmount = 0;
    /**
     * Row index picked in list 92. It indexes unlockLevels, locations and regions, and is sent as
     * a byte in the heroism request, so it must stay within those arrays.
     */
    private static byte premiumIndex = 0;
    /**
     * Market prompt callbacks set by showMarketPrompt. resolvePending runs one of them and then
     * nulls them.
     */
    private static DeferredIntCall pendingOkAction = null;
    private static DeferredIntCall pendingCancelAction = null;
    /**
     * Item record of the open market prompt. Case 225 copies its timestamp and version into
     * ShopMenu2 when the player accepts.
     */
    private static ItemRecord pendingMarket = null;
    private static DeferredIntCall pendingPayOk = null;
    private static DeferredIntCall pendingPayCancel = null;
    private static int pendingCode = 0;
    /**
     * Callbacks stored by showCrystalPrompt. The handlers for 222, 230 and 232 run one of them,
     * fall back to tickPending when it is null, and then null both.
     */
    private static DeferredIntCall pendingConfirm = null;
    private static DeferredIntCall pendingDecline = null;
    /**
     * Crystals still missing for the open crystal prompt, or -1 when the prompt gave no positive
     * need. It is passed on to the payment page and to the buy URL.
     */
    private static int pendingDelta = -1;
    /**
     * Contacts loaded by buildItems for menu 85. A row index in that menu is used directly as an
     * index into this vector, so the two must be built together.
     */
    private static Vector smsContacts = new Vector();
    /**
     * Contact picked in menu 85. The SMS confirmation in case 152 reads its motto, rank,
     * leaderName and emblem.
     */
    private static ClanInfo selectedContact;

    /**
     * Only roots 37 and 82 get labels here; other roots keep what the base constructor set.
     */
    public ShopScreen(int rootId, int kind, String payload) {
        super(rootId, kind, payload);
        switch (rootId) {
            case 37: {
                // The pipe-separated labels are, in order: two copies of the donation text, an
                // empty third slot, then gold, skill reset, heroism, safety, inventory, race,
                // gender and pet name. These are indices 0 to 10, the same item indices that
                // onPointerPressed and onPointerDragged switch on. buildItems replaces element 2
                // with donateTitle. Each '%' takes the current price from GameController. The
                // safety duration converts milliseconds to minutes, so a dayLength of 1,800,000
                // shows 30.
                this.labels = GameUtils.splitPipes("Будем рады вашим бескорыстным добровольным пожертвованиям. Спасибо!|Будем рады вашим бескорыстным добровольным пожертвованиям. Спасибо!||"
                        + GameUtils.replaceCharAll("Получи %\u027c\u027d за %\u027e\u027f", '%', new String[]{String.valueOf(GameController.maxCost), "1"}) + "|"
                        + GameUtils.replaceCharAll("Заново расставь баллы по умениям за %\u027e\u027f", '%', new String[]{String.valueOf(GameController.baseCost)})
                        + "|Получай больше опыта и золота от боев с монстрами!"
                        + "|"
                        + GameUtils.replaceCharAll("Безопасность позволяет отказываться от любых нападений других игроков. Цена %\u027e\u027f за % мин", '%', new String[]{String.valueOf(GameController.spriteSize), String.valueOf(GameController.dayLength / 60L / 1000L)})
                        + "|"
                        + GameUtils.replaceCharAll("Увеличь размер инвентаря +1 место за %\u027e\u027f", '%', new String[]{String.valueOf(GameController.frameCount)}) + "|"
                        + GameUtils.replaceCharAll("Смени расу своего героя за %\u027e\u027f", '%', new String[]{String.valueOf(GameController.costStep)}) + "|"
                        + GameUtils.replaceCharAll("Смени пол своего героя за %\u027e\u027f", '%', new String[]{String.valueOf(GameController.animSpeed)}) + "|"
                        + GameUtils.replaceCharAll("Смени имя своему питомцу за %\u027e\u027f", '%', new String[]{String.valueOf(GameController.costMultiplier)}));
                return;
            }
            case 82: {
                // The two-choice gender list. Item 0 and item 1 are handled in onPointerDragged
                // case 82.
                this.labels = GameUtils.splitPipes("Выбери пол|Выбери пол");
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected final int getDefaultIndex(int rootId) {
        // While openGoldShop has set forceRedraw, return -2 in place of the base default index.
        // Nothing in this class resets the flag.
        if (MessageOverlay.instance.forceRedraw) {
            return -2;
        }
        return super.getDefaultIndex(rootId);
    }

    @Override
    public final void onOption(int itemId) {
        // Ids 149, 150 and 229 belong to the information texts this class shows. Each returns to
        // the shop root 37.
        switch (itemId) {
            case 149:
            case 150:
            case 229: {
                MenuController.instance.openMenu(37);
                break;
            }
            case 232: {
                // Id 232 follows the payment text that opens from menu 230 after the player
                // accepted a crystal prompt without an available payment method. The stored
                // confirm callback resumes the caller here.
                if (pendingConfirm != null) {
                    pendingConfirm.run();
                } else {
                    MenuController.instance.screens.tickPending();
                }
                pendingDecline = null;
                pendingConfirm = null;
                return;
            }
            case 233: {
                // Id 233 closes the payment text from menu 231. No stored callback is run, only
                // the pending screen tick.
                MenuController.instance.screens.tickPending();
                pendingPayCancel = null;
                pendingPayOk = null;
                return;
            }
            default:
                break;
        }
    }

    @Override
    protected final void showMenu() {
        // The screen's itemId decides the path. For 230 the player has left the fallback payment
        // list, so the crystal prompt's decline callback runs. For 231 only the pay callbacks are
        // cleared.
        switch (this.itemId) {
            case 230: {
                if (pendingDecline != null) {
                    pendingDecline.run();
                } else {
                    MenuController.instance.screens.tickPending();
                }
                pendingDecline = null;
                pendingConfirm = null;
                return;
            }
            case 231: {
                MenuController.instance.screens.tickPending();
                pendingPayCancel = null;
                pendingPayOk = null;
                return;
            }
            default: {
                super.showMenu();
                return;
            }
        }
    }

    @Override
    protected final void onItemToggle(int itemId, boolean action) throws IOException {
        // action is true when the player accepted the question. Every purchase branch from 154 to
        // 160 reopens root 37 when it finishes, whatever the server answered, except the early
        // return when the gender change cannot be paid for.
        switch (itemId) {
            case 151: {
                if (action) {
                    // SMS cannot be sent from the device, so the player gets the text to send by
                    // hand: their nickname as the message body and serverMessage as the number.
                    GameController.onSmsUnavailable();
                    showText(150, "Автоматическая отправка смс из игры через этот телефон невозможна.\rЧтобы добавить себе кристаллов, отправь смс:\r\""
                            + GameController.playerNickname
                            + "\"\rбез кавычек, на номер\r"
                            + GameController.serverMessage
                            + "\rСтоимость сообщения "
                            + GameController.versionLabel + " без НДС.");
                    return;
                }
                showHint("Отправка смс отменена!");
                MenuController.instance.openMenu(37);
                return;
            }
            case 152: {
                if (action) {
                    // The SMS body joins the contact's motto, the literal "_lastlimit_", lastError
                    // padded with '0' to width 5, the contact rank padded to width 2 and the
                    // player id padded to width 8. These parts are separated by underscores.
                    String smsCode = selectedContact.motto + "_lastlimit_" + GameUtils.padLeft(String.valueOf(GameController.lastError), '0', 5) + "_"
                            + GameUtils.padLeft(String.valueOf(selectedContact.rank), '0', 2) + "_" + GameUtils.padLeft(String.valueOf(Player.defaultInstance.id), '0', 8);
                    GameController.onSmsUnavailable();
                    showText(150, "Автоматическая отправка смс из игры через этот телефон невозможна.\rЧтобы добавить себе кристаллов, отправь смс:\r\""
                            + smsCode
                            + "\"\rбез кавычек, на номер\r"
                            + selectedContact.leaderName + "\r" + selectedContact.emblem);
                    return;
                }
                showHint("Отправка смс отменена!");
                MenuController.instance.openMenu(37);
                return;
            }
            case 154: {
                if (action) {
                    // Declining skips the purchase but still returns to root 37.
                    buyGold(goldAmount);
                }
                MenuController.instance.openMenu(37);
                return;
            }
            case 155: {
                if (action) {
                    // The skill reset is checked against baseCost on the device first. The request
                    // carries heroId rather than an amount. Code 1457001 delivers events and
                    // 1457002 means the server found too few crystals.
                    if (Player.defaultInstance.crystals < GameController.baseCost) {
                        MessageOverlay.instance.showMessageFor("Не хватает кристаллов!", 2000);
                    } else {
                        GameController.loadingScreen.show(true);
                        PacketWriter req = new PacketWriter();
                        req.writeInt(1457000);
                        req.output.writeInt(GameController.heroId);
                        GameController.receive(req);
                        // A failure while reading the reply is printed and swallowed, so the
                        // loading screen is still hidden after it.
                        try {
                            switch (req.input.readInt()) {
                                case 1457001:
                                    EventQueue.instance.readEvents(req.input);
                                    break;
                                case 1457002:
                                    MessageOverlay.instance.showMessageFor("Не хватает кристаллов!", 2000);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        GameController.loadingScreen.hide();
                    }
                }
                MenuController.instance.openMenu(37);
                return;
            }
            case 156: {
                if (action) {
                    int amount = heroismAmount;
                    // Total cost is units times the tier price. For example, 3 units at 20
                    // crystals per unit needs 60. The request writes the int amount before the
                    // byte tier index, and the server reads them in that order.
                    if (amount * GameController.unlockLevels[premiumIndex] > Player.defaultInstance.crystals) {
                        MessageOverlay.instance.showMessageFor("Не хватает кристаллов!", 2000);
                    } else {
                        GameController.loadingScreen.show(true);
                        PacketWriter req = new PacketWriter();
                        req.writeInt(6200000);
                        req.output.writeInt(amount);
                        req.output.writeByte(premiumIndex);
                        GameController.receive(req);
                        try {
                            int resp = req.input.readInt();
                            if (resp == 6200001) {
                                EventQueue.instance.readEvents(req.input);
                                MessageOverlay.instance.showMessageFor("Героизм\rдействует!", 3000);
                            } else if (resp == 6200002) {
                                MessageOverlay.instance.showMessageFor("Не хватает кристаллов!", 2000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        GameController.loadingScreen.hide();
                    }
                }
                MenuController.instance.openMenu(37);
                return;
            }
            case 157: {
                if (action) {
                    int amount = safetyAmount;
                    // Cost is units times spriteSize. Code 6201001 applies the events and confirms
                    // safety; 6201002 reports too few crystals.
                    if (amount * GameController.spriteSize > Player.defaultInstance.crystals) {
                        MessageOverlay.instance.showMessageFor("Не хватает кристаллов!", 2000);
                    } else {
                        GameController.loadingScreen.show(true);
                        PacketWriter req = new PacketWriter();
                        req.writeInt(6201000);
                        req.output.writeInt(amount);
                        GameController.receive(req);
                        try {
                            int resp = req.input.readInt();
                            if (resp == 6201001) {
                                EventQueue.instance.readEvents(req.input);
                                MessageOverlay.instance.showMessageFor("Ты теперь\rв безопасности!", 3000);
                            } else if (resp == 6201002) {
                                MessageOverlay.instance.showMessageFor("Не хватает кристаллов!", 2000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        GameController.loadingScreen.hide();
                    }
                }
                MenuController.instance.openMenu(37);
                return;
            }
            case 158: {
                if (action) {
                    int amount = inventoryAmount;
                    // Cost is slots times frameCount, for example 2 slots at 15 costs 30. Codes
                    // 6300001 and 6300002 mirror the other purchases.
                    if (amount * GameController.frameCount > Player.defaultInstance.crystals) {
                        MessageOverlay.instance.showMessageFor("Не хватает кристаллов!", 2000);
                    } else {
                        GameController.loadingScreen.show(true);
                        PacketWriter req = new PacketWriter();
                        req.writeInt(6300000);
                        req.output.writeInt(amount);
                        GameController.receive(req);
                        try {
                            int resp = req.input.readInt();
                            if (resp == 6300001) {
                                EventQueue.instance.readEvents(req.input);
                                MessageOverlay.instance.showMessageFor("Инвентарь расширен!", 3000);
                            } else if (resp == 6300002) {
                                MessageOverlay.instance.showMessageFor("Не хватает кристаллов!", 2000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        GameController.loadingScreen.hide();
                    }
                }
                MenuController.instance.openMenu(37);
                return;
            }
            case 159:
            case 160: {
                if (action) {
                    // When the fixed gender price is out of reach, the crystal prompt takes over
                    // and the method returns without reopening root 37. The prompt's callbacks
                    // then decide where the player goes.
                    if (GameController.animSpeed > Player.defaultInstance.crystals) {
                        promptCrystals(new DeferredIntCall(new PendingCleanup(this), 0), GameController.animSpeed);
                        return;
                    }
                    GameController.loadingScreen.show(true);
                    PacketWriter req = new PacketWriter();
                    req.writeInt(4675000);
                    // Byte 0 asks for male and byte 1 for female, matching the list texts shown
                    // for 159 and 160 in onPointerDragged.
                    req.output.writeByte(itemId == 159 ? 0 : 1);
                    GameController.receive(req);
                    try {
                        int resp = req.input.readInt();
                        if (resp == 4675001) {
                            EventQueue.instance.readEvents(req.input);
                            MessageOverlay.instance.showMessageFor("Пол сменен!", 3000);
                        } else if (resp == 4675002) {
                            MessageOverlay.instance.showMessageFor("Не хватает кристаллов!", 2000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    GameController.loadingScreen.hide();
                }
                MenuController.instance.openMenu(37);
                break;
            }
            case 222: {
                // This branch answers showCrystalPrompt. When payment is available, accepting
                // opens the payment page if fontsLoaded, or else the buy URL if one is available.
                // Both carry pendingDelta. Then the confirm or decline callback runs and both are
                // cleared.
                if (isPaymentAvailable()) {
                    DeferredIntCall next;
                    if (action) {
                        if (GameController.fontsLoaded) {
                            openPaymentPage(pendingDelta);
                        } else if (isBuyUrlAvailable()) {
                            openBuyUrl(pendingDelta);
                        }
                        next = pendingConfirm;
                    } else {
                        next = pendingDecline;
                    }
                    if (next != null) {
                        next.run();
                    } else {
                        MenuController.instance.screens.tickPending();
                    }
                    pendingDecline = null;
                    pendingConfirm = null;
                    return;
                }
                // With no payment method, accepting opens the fallback list 230 and keeps both
                // callbacks, so the handlers for 230 and 232 can still run and clear them.
                if (action) {
                    MenuController.instance.openMenu(230);
                    return;
                }
                if (pendingDecline != null) {
                    pendingDecline.run();
                } else {
                    MenuController.instance.screens.tickPending();
                }
                pendingDecline = null;
                pendingConfirm = null;
                return;
            }
            case 223: {
                if (action) {
                    // Accepting calls buyGold with an amount of 0, then closes with the pending
                    // tick and clears the pay callbacks.
                    buyGold(0);
                }
                MenuController.instance.screens.tickPending();
                pendingPayCancel = null;
                pendingPayOk = null;
                return;
            }
            case 224: {
                // The same flow as 222, but with no missing amount. The payment page gets 0, so it
                // adds no amount parameter, and the buy URL count becomes 0.
                if (isPaymentAvailable()) {
                    if (action) {
                        if (GameController.fontsLoaded) {
                            openPaymentPage(0);
                        } else if (isBuyUrlAvailable()) {
                            openBuyUrl(0);
                        }
                    }
                    MenuController.instance.screens.tickPending();
                    pendingPayCancel = null;
                    pendingPayOk = null;
                    return;
                }
                if (action) {
                    MenuController.instance.openMenu(231);
                    return;
                }
                MenuController.instance.screens.tickPending();
                pendingPayCancel = null;
                pendingPayOk = null;
                return;
            }
            case 225: {
                if (action) {
                    // Accepting hands the wanted item's timestamp and version to ShopMenu2 and
                    // opens market menu 104. This path leaves the market fields in place.
                    // Declining runs the cancel callback through resolvePending.
                    ShopMenu2.giftId = pendingMarket.timestamp;
                    ShopMenu2.coins = pendingMarket.version;
                    storeSelection(104, -1);
                    MenuController.instance.openMenu(104);
                    return;
                }
                resolvePending(false);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Returns true only when the server answers 1456001. A local shortfall, code 1456002 or a read
     * failure all return false. An amount of 0 passes the local check and is still sent.
     */
    private static boolean buyGold(int amount) throws IOException {
        boolean ok = false;
        if (amount > Player.defaultInstance.crystals) {
            MessageOverlay.instance.showMessageFor("Не хватает кристаллов!", 2000);
        } else {
            GameController.loadingScreen.show(true);
            PacketWriter req = new PacketWriter();
            req.writeInt(1456000);
            req.output.writeInt(amount);
            GameController.receive(req);
            try {
                int resp = req.input.readInt();
                if (resp == 1456001) {
                    EventQueue.instance.readEvents(req.input);
                    ok = true;
                } else if (resp == 1456002) {
                    MessageOverlay.instance.showMessageFor("Не хватает кристаллов!", 2000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            GameController.loadingScreen.hide();
        }
        return ok;
    }

    @Override
    protected final void onPointerPressed(int rootId, int itemIndex) {
        // Shows the description for the highlighted row through sendInput. Most branches return
        // before the final call to super; the 228, 230 and 231 branches fall through to it.
        switch (rootId) {
            case 37: {
                switch (itemIndex) {
                    case 0: {
                        String[] args = new String[2];
                        // The PayBridge instances are fetched and discarded, and the donation text
                        // is sent as written.
                        PayBridge.getInstance();
                        args[0] = "10";
                        PayBridge.getInstance();
                        args[1] = "3";
                        sendInput(GameUtils.replaceCharAll("Будем рады вашим бескорыстным добровольным пожертвованиям. Спасибо!", '%', args));
                        return;
                    }
                    case 2: {
                        sendInput(GameController.donateThanks);
                        return;
                    }
                    case 3: {
                        // The gold offer fills the first '%' with maxCost, the gold received, and
                        // the second with 1, the crystal price per unit.
                        sendInput(GameUtils.replaceCharAll("Получи %\u027c\u027d за %\u027e\u027f", '%', new String[]{String.valueOf(GameController.maxCost), "1"}));
                        return;
                    }
                    case 4: {
                        sendInput(GameUtils.replaceCharAll("Заново расставь баллы по умениям за %\u027e\u027f", '%', new String[]{String.valueOf(GameController.baseCost)}));
                        return;
                    }
                    case 6: {
                        sendInput(GameUtils.replaceCharAll("Безопасность позволяет отказываться от любых нападений других игроков. Цена %\u027e\u027f за % мин", '%', new String[]{String.valueOf(GameController.spriteSize), String.valueOf(GameController.dayLength / 60L / 1000L)}));
                        return;
                    }
                    case 7: {
                        sendInput(GameUtils.replaceCharAll("Увеличь размер инвентаря +1 место за %\u027e\u027f", '%', new String[]{String.valueOf(GameController.frameCount)}));
                        return;
                    }
                    case 8: {
                        sendInput(GameUtils.replaceCharAll("Смени расу своего героя за %\u027e\u027f", '%', new String[]{String.valueOf(GameController.costStep)}));
                        return;
                    }
                    case 9: {
                        sendInput(GameUtils.replaceCharAll("Смени пол своего героя за %\u027e\u027f", '%', new String[]{String.valueOf(GameController.animSpeed)}));
                        return;
                    }
                    case 10: {
                        sendInput(GameUtils.replaceCharAll("Смени имя своему питомцу за %\u027e\u027f", '%', new String[]{String.valueOf(GameController.costMultiplier)}));
                        return;
                    }
                    default: {
                        super.onPointerPressed(rootId, itemIndex);
                        return;
                    }
                }
            }
            case 85: {
                // Rows in menu 85 line up with smsContacts because buildItems adds both in the
                // same loop. An index past the vector's end throws.
                sendInput("СМС на номер " + ((ClanInfo) smsContacts.elementAt(itemIndex)).leaderName + "\r" + ((ClanInfo) smsContacts.elementAt(itemIndex)).emblem
                        + "\rты получишь " + ((ClanInfo) smsContacts.elementAt(itemIndex)).memberCount + "\u027e\u027f");
                return;
            }
            case 92: {
                // The premium description takes the multipliers from locations and regions, the
                // price from unlockLevels and the duration from weekLength converted from
                // milliseconds to minutes. For example, 3,600,000 shows 60.
                sendInput(GameUtils.replacePercents("Получай в % раза больше опыта и в % раза больше золота от боев с монстрами.\nЦена %\u027e\u027f за % минут.",
                        new String[]{GameController.locations[itemIndex], GameController.regions[itemIndex], String.valueOf(GameController.unlockLevels[itemIndex]),
                        String.valueOf(GameController.weekLength / 1000L / 60L)}));
                return;
            }
            case 228:
            case 230:
            case 231: {
                // The price slot gets null, so the text depends on how replacePercents handles a
                // null argument.
                sendInput(GameUtils.replacePercents("Купить %\u027e\u027f за %", new String[]{"0", null}));
                break;
            }
            default:
                break;
        }
        super.onPointerPressed(rootId, itemIndex);
    }

    /**
     * Opens picker 161 with a range of 1 to the current crystal balance. Passing true sets
     * forceRedraw, which makes onBack for 161 only tick the pending screen and makes
     * getDefaultIndex return -2.
     */
    public final void openGoldShop(boolean forceRedraw) {
        if (forceRedraw) {
            MessageOverlay.instance.forceRedraw = true;
        }
        showPicker(161, 1, Player.defaultInstance.crystals, "\u027e\u027f");
    }

    @Override
    public final void onPointerReleased(int menuId, int value) {
        switch (menuId) {
            case 161: {
                goldAmount = value;
                // Gold received is maxCost per crystal. For example, 5 crystals at a maxCost of
                // 100 gives 500 gold.
                showList(154, "Получить золото?\nЦена " + value + "\u027e\u027f. +" + (GameController.maxCost * value) + " золотых в твой кошелек!");
                return;
            }
            case 162: {
                heroismAmount = value;
                // The duration is weekLength milliseconds per unit, split into hours and leftover
                // minutes. With a weekLength of 5,400,000 and 3 units the total is 16,200,000 ms,
                // which shows 4 hours and 30 minutes.
                showList(156, "Стать героем?\nЦена " + (value * GameController.unlockLevels[premiumIndex])
                        + "\u027e\u027f. Стать героем на " + (GameController.weekLength * value / 60L / 60L / 1000L) + " часов "
                        + (GameController.weekLength * value / 60L / 1000L % 60L) + " минут");
                return;
            }
            case 163: {
                safetyAmount = value;
                // Safety lasts dayLength per unit, shown in whole minutes. For example, 1,800,000
                // ms times 2 units is 60 minutes.
                showList(157, "Получить безопасность?\nЦена " + (value * GameController.spriteSize)
                        + "\u027e\u027f. Получить безопасность на " + (GameController.dayLength * value / 60L / 1000L) + " минут");
                return;
            }
            case 164: {
                inventoryAmount = value;
                showList(158, "Расширить инвентарь?\nЦена " + (value * GameController.frameCount) + "\u027e\u027f. +" + value + " мест в твой инвентарь!");
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected final void onBack(int menuId) {
        // Backing out of the heroism picker returns to the tier list 92, so the player can choose
        // another tier. The other pickers return to root 37.
        switch (menuId) {
            case 161: {
                // A gold picker opened through openGoldShop(true) gives control back to the
                // pending screen instead of to the shop.
                if (MessageOverlay.instance.forceRedraw) {
                    MenuController.instance.screens.tickPending();
                    return;
                }
                MenuController.instance.openMenu(37);
                return;
            }
            case 162: {
                MenuController.instance.openMenu(92);
                return;
            }
            case 163: {
                MenuController.instance.openMenu(37);
                return;
            }
            case 164: {
                MenuController.instance.openMenu(37);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onItemDone(int menuId, int value) {
        switch (menuId) {
            case 161: {
                sendInput("Сколько кристаллов потратить?\nТы получишь " + (value * GameController.maxCost) + "\u027c\u027d");
                return;
            }
            case 162: {
                sendInput("Ты потратишь " + (value * GameController.unlockLevels[premiumIndex]) + "\u027e\u027f и станешь героем на "
                        + (value * GameController.weekLength / 60L / 60L / 1000L) + " часов " + (value * GameController.weekLength / 60L / 1000L % 60L) + " минут");
                return;
            }
            case 163: {
                sendInput("Ты потратишь " + (value * GameController.spriteSize) + "\u027e\u027f и получишь \u030e\u030fбезопасность на "
                        + (value * GameController.dayLength / 60L / 1000L) + " минут!");
                return;
            }
            case 164: {
                // Current capacity is the sum of speedLimit and the player's bonus and stock. It
                // is shown next to the number of slots being bought.
                sendInput("Ты переносишь " + (GameController.speedLimit + Player.defaultInstance.bonus + Player.defaultInstance.stock) + " мест. За "
                        + (value * GameController.frameCount) + "\u027e\u027f ты получишь +" + value + " мест");
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected final Vector buildItems(int menuId) {
        Vector words;
        if (menuId == 37) {
            // The root menu marks selection 0 first. The two flags then decide whether
            // addSelection marks entry 1 (payment page) and entry 2 (buy URL).
            openShop();
            PayBridge.getInstance();
            PayBridge.getInstance();
            addSelection(0);
            boolean filtered = false;
            boolean locked = false;
            // filtered is set when payment is unavailable, when the widget is locked in demo mode,
            // or when fonts are not loaded. locked is set when payment is unavailable, in the same
            // locked demo case, or when no buy URL is available. These follow the checks in
            // onItemToggle case 222, which opens the page only when fontsLoaded and the URL only
            // when isBuyUrlAvailable.
            if (isPaymentAvailable()) {
                if (GameController.isWidgetLocked() && GameController.isDemoMode()) {
                    filtered = true;
                    locked = true;
                }
                if (!GameController.fontsLoaded) {
                    filtered = true;
                }
                if (!isBuyUrlAvailable()) {
                    locked = true;
                }
            } else {
                filtered = true;
                locked = true;
            }
            if (filtered) {
                addSelection(1);
            }
            if (locked) {
                addSelection(2);
            }
            words = super.buildItems(menuId);
            // The empty third label is replaced after the base list is built, so its text comes
            // from donateTitle at run time.
            words.setElementAt(GameController.donateTitle, 2);
            return words;
        }
        words = super.buildItems(menuId);
        switch (menuId) {
            case 85: {
                // Loads SMS contacts for lastError. Code 7810001 is followed by a count and then,
                // for each contact, a UTF, an int, three UTFs and an int, read in the order the
                // ClanInfo constructor takes them. smsContacts is replaced only on success. Any
                // other code adds a single "error" row, shows a hint and calls showMenu.
                GameController.loadingScreen.show(true);
                PacketWriter req = new PacketWriter();
                try {
                    req.writeInt(7810000);
                    req.output.writeInt(GameController.lastError);
                    GameController.receive(req);
                    if (req.input.readInt() == 7810001) {
                        smsContacts = new Vector();
                        int count = req.input.readInt();
                        for (int i = 0; i < count; i++) {
                            ClanInfo ci = new ClanInfo(req.input.readUTF(), req.input.readInt(), req.input.readUTF(), req.input.readUTF(),
                                    req.input.readUTF(), req.input.readInt(), (byte) 0);
                            smsContacts.addElement(ci);
                            words.addElement(ci.clanName + " +" + ci.memberCount + "\u027e\u027f");
                        }
                    } else {
                        words.addElement("error");
                        showHint("Ошибка");
                        showMenu();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GameController.loadingScreen.hide();
                break;
            }
            case 92: {
                // One row per premium tier, so a row index is the premiumIndex that
                // onPointerDragged stores for list 92.
                for (int i = 0; i < GameController.locations.length; i++) {
                    words.addElement(GameUtils.replacePercents("Премиум x% за %\u027e\u027f",
                            new String[]{GameController.locations[i], String.valueOf(GameController.unlockLevels[i])}));
                }
                break;
            }
            case 228:
            case 230:
            case 231:
                // The price list is built from the prices array, and the loading screen is hidden
                // before the rows are added.
                GameController.loadingScreen.show(true);
                try {
                    PayBridge.getInstance();
                    String[] prices = new String[0];
                    GameController.loadingScreen.hide();
                    for (int i = 0; i < prices.length; i++) {
                        words.addElement(GameUtils.replacePercents("+%\u027e\u027f за %", new String[]{"0", prices[i]}));
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    GameController.loadingScreen.hide();
                    for (int i = 0; i < ((Object[]) null).length; i++) {
                        words.addElement(GameUtils.replacePercents("+%\u027e\u027f за %", new String[]{"0", null}));
                    }
                    break;
                }
            default:
                break;
        }
        return words;
    }

    @Override
    protected final void onItemText(int menuId, boolean accepted, String text) {
        switch (menuId) {
            case 182: {
                // Accepting sends the typed pet name under code 4650000. Code 4650001 applies the
                // returned events. Both reply codes reopen root 37.
                if (accepted) {
                    GameController.loadingScreen.show(true);
                    PacketWriter req = new PacketWriter();
                    try {
                        req.writeInt(4650000);
                        req.output.writeUTF(text);
                        GameController.receive(req);
                        if (req.input.readInt() == 4650001) {
                            EventQueue.instance.readEvents(req.input);
                            MenuController.instance.openMenu(37);
                        } else {
                            MenuController.instance.openMenu(37);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    GameController.loadingScreen.hide();
                    return;
                }
                MenuController.instance.openMenu(37);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected final void onPointerDragged(int menuId, int itemIndex) throws IOException {
        switch (menuId) {
            case 37: {
                switch (itemIndex) {
                    case 0: {
                        PayBridge.getInstance();
                        showHint("Платежи отключены!");
                        return;
                    }
                    case 1: {
                        openPaymentPage(-1);
                        return;
                    }
                    case 2: {
                        openBuyUrl(-1);
                        return;
                    }
                    case 3: {
                        // Gold needs at least one crystal, so the prompt asks for a need of 1 when
                        // the balance is zero or negative.
                        if (Player.defaultInstance.crystals <= 0) {
                            promptCrystals(new DeferredIntCall(new PendingCleanup(this), 0), 1);
                            return;
                        }
                        openGoldShop(false);
                        return;
                    }
                    case 4: {
                        if (Player.defaultInstance.crystals < GameController.baseCost) {
                            promptCrystals(new DeferredIntCall(new PendingCleanup(this), 0), GameController.baseCost);
                            return;
                        }
                        // A skill reset that can be paid for goes to confirmation list 155.
                        // onItemToggle sends the request from there.
                        showList(155, "Сбросить умения?\nЦена " + Integer.toString(GameController.baseCost)
                                + "\u027e\u027f. Все баллы умений снимаются в запас, и затем ты сможешь расставить их заново, как угодно.");
                        return;
                    }
                    case 5: {
                        MenuController.instance.openMenu(92);
                        return;
                    }
                    case 6: {
                        if (Player.defaultInstance.crystals < GameController.spriteSize) {
                            promptCrystals(new DeferredIntCall(new PendingCleanup(this), 0), GameController.spriteSize);
                            return;
                        }
                        // Worked example: 25 crystals with a spriteSize of 10 allows at most
                        // 2 units. The guard above keeps the bound at 1 or more.
                        showPicker(163, 1, Player.defaultInstance.crystals / GameController.spriteSize, "");
                        return;
                    }
                    case 7: {
                        if (Player.defaultInstance.crystals < GameController.frameCount) {
                            promptCrystals(new DeferredIntCall(new PendingCleanup(this), 0), GameController.frameCount);
                            return;
                        }
                        showPicker(164, 1, Player.defaultInstance.crystals / GameController.frameCount, "");
                        return;
                    }
                    case 8: {
                        // Setting raceChangeMode before opening menu 2 is how that menu knows it
                        // is changing race.
                        Config.Session.raceChangeMode = true;
                        MenuController.instance.openMenu(2);
                        return;
                    }
                    case 9: {
                        MenuController.instance.openMenu(82);
                        return;
                    }
                    case 10: {
                        // A pet counts as present only when both targetX and targetY are zero or
                        // more. The rename price is checked before the name prompt 182 opens.
                        if (Player.defaultInstance.targetX >= 0 && Player.defaultInstance.targetY >= 0) {
                            if (Player.defaultInstance.crystals < GameController.costMultiplier) {
                                promptCrystals(new DeferredIntCall(new PendingCleanup(this), 0), GameController.costMultiplier);
                                return;
                            }
                            showPrompt(182, "Напиши имя питомца", "");
                            return;
                        }
                        showHint("У вас нет питомца");
                        return;
                    }
                    default:
                        return;
                }
            }
            case 82: {
                // hunger is compared with the chosen index. A match means the player picked the
                // gender they already have, and no purchase list opens.
                if (Player.defaultInstance.hunger == itemIndex) {
                    MessageOverlay.instance.showMessageFor("Это твой текущий пол!", 3000);
                    return;
                }
                switch (itemIndex) {
                    case 0: {
                        showList(159, "Сменить пол героя на мужской за " + GameController.animSpeed + "\u027e\u027f?");
                        return;
                    }
                    case 1: {
                        showList(160, "Сменить пол героя на женский за " + GameController.animSpeed + "\u027e\u027f?");
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 85: {
                ClanInfo contact;
                // The contact is stored in a static field because the SMS confirmation in
                // onItemToggle case 152 runs on a later callback.
                selectedContact = contact = (ClanInfo) smsContacts.elementAt(itemIndex);
                showList(152, "Отправить СМС?\r" + contact.memberCount + "\u027e\u027f\n" + contact.emblem);
                return;
            }
            case 92: {
                // The tier is stored before the checks, so it stays set even when the crystal
                // prompt or the active-premium message stops the flow.
                premiumIndex = (byte) itemIndex;
                if (Player.defaultInstance.crystals < GameController.unlockLevels[premiumIndex]) {
                    promptCrystals(new DeferredIntCall(new PendingCleanup(this), 0), GameController.unlockLevels[premiumIndex]);
                    return;
                }
                // effectKind of 0 or more means a premium is already running. Only the same tier
                // may be extended.
                if (Player.defaultInstance.effectKind >= 0 && premiumIndex != Player.defaultInstance.effectKind) {
                    MessageOverlay.instance.showMessageFor("Активен другой премиум!", 3000);
                    return;
                }
                // The picker's upper bound is the number of units the balance can pay for. For
                // example, 70 crystals with a price of 20 gives 3. The check above guarantees
                // at least 1.
                showPicker(162, 1, Player.defaultInstance.crystals / GameController.unlockLevels[premiumIndex], "");
                return;
            }
            case 228: {
                PayBridge.getInstance();
                // Each payment list shows its own text id, and onOption closes it: 229 reopens the
                // shop, 232 runs the crystal prompt's confirm callback and 233 only ticks the
                // pending screen.
                showText(229, "Пожалуйста, подтвердите оплату. После успешной покупки кристаллы поступят персонажу в течении нескольких минут.");
                return;
            }
            case 230: {
                PayBridge.getInstance();
                showText(232, "Пожалуйста, подтвердите оплату. После успешной покупки кристаллы поступят персонажу в течении нескольких минут.");
                return;
            }
            case 231: {
                PayBridge.getInstance();
                showText(233, "Пожалуйста, подтвердите оплату. После успешной покупки кристаллы поступят персонажу в течении нескольких минут.");
                return;
            }
            default:
                break;
        }
    }

    /**
     * The player name is URL-encoded into the query. The out parameter is added only for a
     * positive need, so -1 or 0 adds nothing and 30 adds out=30.
     */
    private static void openPaymentPage(int needDelta) throws IOException {
        String url = "https://secure.xsolla.com/paystation2/index.php?marketplace=mobile&theme=100&country=RU&project=YOUR_PROJECT_ID&v1="
                + GameUtils.urlEncode(Player.defaultInstance.nameText) + (needDelta > 0 ? "&out=" + needDelta : "");
        GameController.deviceInfo.openUrl(url);
    }

    private static void openBuyUrl(int needDelta) throws IOException {
        // Without autoUpdate no page opens at all.
        if (!GameController.autoUpdate) {
            return;
        }
        // buyUrl is a template. %count% gets the need clamped to 0 or more, so -1 becomes 0.
        // %name_windows1251% gets the name's windows-1251 bytes percent-encoded, or nothing if
        // that charset is missing. %name_utf8% gets the URL-encoded name.
        byte[] url1251;
        try {
            url1251 = Player.defaultInstance.nameText.getBytes("windows-1251");
        } catch (UnsupportedEncodingException e) {
            url1251 = new byte[0];
        }
        String url2 = GameUtils.replaceAll(GameController.buyUrl, "%count%", Integer.toString(Math.max(0, needDelta)));
        url2 = GameUtils.replaceAll(url2, "%name_windows1251%", GameUtils.toPercentEncoding(url1251));
        url2 = GameUtils.replaceAll(url2, "%name_utf8%", GameUtils.urlEncode(Player.defaultInstance.nameText));
        GameController.deviceInfo.openUrl(url2);
    }

    /**
     * The same callback is stored for both accept and decline, so either answer resumes the caller
     * the same way.
     */
    public static void promptCrystals(DeferredIntCall okAction, int needVal) {
        showCrystalPrompt(okAction, okAction, needVal, null, null, null);
    }

    /**
     * Stores null as the confirm callback and cancelAction as the decline callback, so accepting
     * ends with tickPending once the payment step is done.
     */
    public static void promptCrystalsWithCancel(DeferredIntCall okAction, DeferredIntCall cancelAction, int needVal) {
        showCrystalPrompt(null, cancelAction, needVal, null, null, null);
    }

    /**
     * Same as promptCrystalsWithCancel, with info3 shown as a first line above the question.
     */
    public static void promptCrystalsWithNote(DeferredIntCall okAction, DeferredIntCall cancelAction, int needVal, String info3) {
        showCrystalPrompt(null, cancelAction, needVal, info3, null, null);
    }

    // Asks whether to buy crystals; pendingDelta holds the missing amount, or -1 when no amount is given.
    public static void showCrystalPrompt(DeferredIntCall okAction, DeferredIntCall cancelAction, int needVal, String info3, String extra, String extra2) {
        pendingConfirm = okAction;
        pendingDecline = cancelAction;
        // Worked example: with needVal 50 and 20 crystals, pendingDelta is 30. With needVal 0
        // or less it stays -1, so openPaymentPage adds no amount and openBuyUrl clamps the count
        // to 0. If crystals already cover needVal, the delta is zero or negative.
        pendingDelta = needVal > 0 ? needVal - Player.defaultInstance.crystals : -1;
        // The message is an optional note, then one of two questions, then an optional extra. The
        // placeholders are filled last. For example, 20 crystals and a need of 50 gives "you have
        // 20, need 30 more".
        String msg = info3 != null ? info3 + "\n" : "";
        msg += needVal > 0 ? "У тебя %now\u027e\u027f, нужно еще %needdelta\u027e\u027f. Получить кристаллы?" : "Не хватает кристаллов: сейчас %now\u027e\u027f. Получить кристаллы?";
        if (extra != null) {
            msg += "\n\n" + extra;
        }
        msg = GameUtils.replaceAll(msg, "%now", String.valueOf(Player.defaultInstance.crystals));
        msg = GameUtils.replaceAll(msg, "%needval", String.valueOf(needVal));
        msg = GameUtils.replaceAll(msg, "%needdelta", String.valueOf(pendingDelta));
        // A throwaway screen with root 222 shows the question, so the answer is handled by
        // onItemToggle case 222 and reads the static fields set above.
        ShopScreen sc = new ShopScreen(222, -1, "");
        sc.showList(222, msg);
    }

    /**
     * Each long-cost variant passes only the cancel callback and the need to showMissingDelta.
     */
    public static void promptLongCost(DeferredIntCall okAction, DeferredIntCall cancelAction, long needVal) {
        showMissingDelta(cancelAction, needVal);
    }

    public static void promptLongCostWithNote(DeferredIntCall okAction, DeferredIntCall cancelAction, long needVal, String info3) {
        showMissingDelta(cancelAction, needVal);
    }

    public static void promptLongCostFull(DeferredIntCall okAction, DeferredIntCall cancelAction, long needVal, long needValFull, String info3, String extra, String extra2) {
        showMissingDelta(cancelAction, needVal);
    }

    /**
     * Shows how much gold is missing and continues at once, without asking the player. For
     * example, a need of 500 with 320 gold shows 180. The callback then runs, or the pending
     * screen ticks if there is none.
     */
    public static void showMissingDelta(DeferredIntCall callback, long deltaVal) {
        String msg = GameUtils.replaceAll("Не хватает %needdelta\u027c\u027d", "%needdelta", String.valueOf(deltaVal - Player.defaultInstance.gold));
        MessageOverlay.instance.showMessage(msg);
        if (callback != null) {
            callback.run();
            return;
        }
        MenuController.instance.screens.tickPending();
    }

    public static void promptMarketItem(DeferredIntCall okAction, DeferredIntCall cancelAction, ItemRecord record) {
        showMarketPrompt(okAction, cancelAction, record, null, null, null);
    }

    public static void promptMarketItemWithNote(DeferredIntCall okAction, DeferredIntCall cancelAction, ItemRecord record, String info3) {
        showMarketPrompt(okAction, cancelAction, record, info3, null, null);
    }

    /**
     * Stores both callbacks and the record for the answer in onItemToggle case 225. %needval
     * becomes the record's version, an "x" and its label, so version 3 with label "Sword" reads
     * "3xSword".
     */
    public static void showMarketPrompt(DeferredIntCall okAction, DeferredIntCall cancelAction, ItemRecord record, String info3, String extra, String extra2) {
        pendingOkAction = okAction;
        pendingCancelAction = cancelAction;
        pendingMarket = record;
        String msg = info3 != null ? info3 + "\n" : "";
        msg += "Требуется %needval. Поискать эту вещь на рынке?";
        if (extra != null) {
            msg += "\n\n" + extra;
        }
        msg = GameUtils.replaceAll(msg, "%needval", record.version + "x" + record.label);
        ShopScreen sc = new ShopScreen(225, -1, "");
        sc.showList(225, msg);
    }

    /**
     * Runs the accept or cancel callback of the market prompt, or ticks the pending screen when
     * that callback is null, then clears all three market fields so a later prompt starts empty.
     */
    public static void resolvePending(boolean ok) {
        DeferredIntCall action = ok ? pendingOkAction : pendingCancelAction;
        if (action != null) {
            action.run();
        } else {
            MenuController.instance.screens.tickPending();
        }
        pendingMarket = null;
        pendingCancelAction = null;
        pendingOkAction = null;
    }

    /**
     * Payment counts as available only when fontFlags has at least one element and the first is
     * true. The PayBridge instance fetched here is not used.
     */
    private static boolean isPaymentAvailable() {
        PayBridge.getInstance();
        if (0 < GameController.fontFlags.length && GameController.fontFlags[0]) {
            return true;
        }
        return false;
    }

    /**
     * A buy URL is offered only when both animsLoaded and autoUpdate are set. openBuyUrl checks
     * autoUpdate again on its own.
     */
    private static boolean isBuyUrlAvailable() {
        if (GameController.animsLoaded && GameController.autoUpdate) {
            return true;
        }
        return false;
    }
}
