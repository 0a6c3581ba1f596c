/*
 * Runs a shop made of a root menu (screen 100) and four pages: new goods (101), the player's own
 * listings (102), a history page (103) and search results (104). The three list pages share one
 * request routine in buildItems that fills the static items2 array. The press, select and confirm
 * handlers then index that array directly by row number. Buying goes from row selection, through
 * an optional ShopScreen cost prompt when gold is short, to handle(1), confirm list 142 and the
 * purchase request; returning a listing uses confirm list 143. Screen 104 has a gift mode, active
 * while giftId is non-negative, that searches by giftId, subtracts purchases from coins and hands
 * control back through ShopScreen.resolvePending.
 */
package app.clan;

import app.PacketWriter;
import app.GameController;
import app.MessageOverlay;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.anim.PendingCleanup;
import app.core.DeferredIntCall;
import app.core.GameUtils;
import app.game.MobType;
import app.game.Player;

import java.util.Vector;

public final class ShopMenu2 extends MenuScreen {
    /**
     * Last entered search fragment; it is static, so it outlives screen instances and prefills the
     * search prompt.
     */
    private static String searchText = "";
    /**
     * -1 means an ordinary name search; any non-negative value switches screen 104 to gift mode.
     */
    public static long giftId = -1;
    /**
     * Reduced by each gift-mode purchase; resolvePending receives whether it has reached zero or
     * below.
     */
    public static int coins = 0;
    private String header = "";
    private String body = "";
    private String footer = "";
    /**
     * Rows of the most recently loaded list page, shared by all instances; each handler that reads
     * it assumes buildItems has already loaded the page being shown.
     */
    private static ShopItem[] items2;
    private ShopItem selected;
    /**
     * List page (101 or 104) to reopen once confirm list 142 has been answered.
     */
    private int returnScreen;

    public ShopMenu2(int version, int scope, String stateKey) {
        super(version, scope, stateKey);
        switch (version) {
            case 100:
                this.labels = GameUtils.splitPipes("Посмотри на новые товары|Список того что ты выставил на продажу. Тут ты можешь забрать вещь|Твои покупки, продажи, и возвраты|Введи часть названия товара (например ВЕКС, ПРЕД, или СУН)");
                return;
            default:
                return;
        }
    }

    @Override
    protected final void showMenu() {
        // In gift mode, screen 104 is not shown here; control passes to ShopScreen.resolvePending,
        // which receives true once coins have run out.
        if (this.itemId == 104 && giftId >= 0) {
            ShopScreen.resolvePending(coins <= 0);
        } else {
            super.showMenu();
        }
    }

    @Override
    protected final int getDefaultIndex(int id) {
        return id == 100 && MessageOverlay.instance.forceRedraw ? -2 : super.getDefaultIndex(id);
    }

    @Override
    protected final void onPointerPressed(int id, int scope) {
        // After the superclass, a list row shows its item's description, runs the item's command
        // if it has one, and previews frames built for the player's race and hunger.
        super.onPointerPressed(id, scope);
        switch (id) {
            case 101:
            case 102:
            case 104:
                // Guards the "nothing found" row, which has no item behind it.
                if (items2.length == 0) {
                    this.sendInput("Ничего не найдено");
                    return;
                }
                ShopItem item = items2[scope];
                this.sendInput(item.description);
                if (item.detail.hasCommand) {
                    this.sendCommand(item.detail.commandId, item.detail.commandParam);
                }
                if (item.detail.hasFrames()) {
                    this.applyPose(item.detail.buildFrameTable(Player.defaultInstance.race, Player.defaultInstance.hunger));
                    return;
                }
                return;
            case 103:
                // History rows 0 to 2 show the three texts that buildItems fetched for screen 103.
                switch (scope) {
                    case 0:
                        this.sendInput(this.header);
                        return;
                    case 1:
                        this.sendInput(this.body);
                        return;
                    case 2:
                        this.sendInput(this.footer);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override
    protected final Vector buildItems(int id) {
        Vector v = super.buildItems(id);
        switch (id) {
            case 101:
            case 102:
            case 104:
                GameController.loadingScreen.show(true);
                PacketWriter packet = new PacketWriter();
                try {
                    int ok = 0;
                    // Each list page sets its own request code and expected reply code; ok keeps
                    // its initial 0 only for other ids, which do not reach this branch.
                    if (id == 102) {
                        packet.writeInt(3110100);
                        ok = 3110101;
                    }
                    if (id == 104) {
                        packet.writeInt(3110300);
                        // search either by gift id or by the entered name fragment
                        if (giftId >= 0) {
                            packet.output.writeBoolean(true);
                            packet.output.writeLong(giftId);
                        } else {
                            packet.output.writeBoolean(false);
                            packet.output.writeUTF(searchText);
                        }
                        ok = 3110301;
                    }
                    if (id == 101) {
                        packet.writeInt(3110000);
                        ok = 3110001;
                    }
                    GameController.receive(packet);
                    int reply = packet.input.readInt();
                    if (reply == ok) {
                        // Each record is read in sequence: name, description, the MobType's own
                        // fields, a swim flag, then three ints that Java evaluates left to right
                        // as price, stock and level.
                        items2 = new ShopItem[packet.input.readInt()];
                        for (int i = 0; i < items2.length; i++) {
                            MobType data;
                            data = new MobType();
                            String name = packet.input.readUTF();
                            String description = packet.input.readUTF();
                            data.read(packet.input);
                            data.canSwim = packet.input.readBoolean();
                            items2[i] = new ShopItem(name, description, packet.input.readInt(), packet.input.readInt(), packet.input.readInt(), data);
                            v.addElement(items2[i].name);
                        }
                        // An empty result shows a message and returns EMPTY. In gift mode it also
                        // shows a hint and resolves the pending ShopScreen step; otherwise text
                        // box 205 appears, whose option returns to the root menu.
                        if (items2.length == 0) {
                            v.addElement("Ничего не найдено");
                            if (id == 104 && giftId >= 0) {
                                this.showHint("Ничего не найдено");
                                ShopScreen.resolvePending(coins <= 0);
                            } else {
                                this.showText(205, "Ничего не найдено");
                            }
                            v = EMPTY;
                        }
                    } else {
                        // An unexpected reply code resolves the pending ShopScreen step in gift
                        // mode and otherwise reopens the root menu.
                        if (id == 104 && giftId >= 0) {
                            ShopScreen.resolvePending(coins <= 0);
                        } else {
                            MenuController.instance.openMenu(100);
                        }
                        v = EMPTY;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (id == 104 && giftId >= 0) {
                        this.showHint("Провал!");
                        ShopScreen.resolvePending(coins <= 0);
                    } else {
                        this.showText(205, "Провал!");
                    }
                    v = EMPTY;
                }
                // This is also reached after a caught exception, in which case v is EMPTY.
                GameController.loadingScreen.hide();
                return v;
            case 103:
                GameController.loadingScreen.show(true);
                packet = new PacketWriter();
                try {
                    packet.writeInt(3110200);
                    GameController.receive(packet);
                    int reply = packet.input.readInt();
                    // On any other reply the three texts keep their previous values, which start
                    // out empty.
                    if (reply == 3110201) {
                        this.header = packet.input.readUTF();
                        this.body = packet.input.readUTF();
                        this.footer = packet.input.readUTF();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                GameController.loadingScreen.hide();
                return v;
            default:
                return v;
        }
    }

    @Override
    protected final void onPointerDragged(int version, int i) {
        switch (version) {
            case 100:
                // Root menu rows 0 to 2 open the three list pages; row 3 asks for a search
                // fragment, and onItemText handles the answer as 141.
                switch (i) {
                    case 0:
                        MenuController.instance.openMenu(101);
                        return;
                    case 1:
                        MenuController.instance.openMenu(102);
                        return;
                    case 2:
                        MenuController.instance.openMenu(103);
                        return;
                    case 3:
                        this.showPrompt(141, "Введи часть названия товара (например ВЕКС, ПРЕД, или СУН)", searchText);
                        return;
                    default:
                        return;
                }
            case 101:
            case 102:
            case 104:
                if (items2.length == 0) {
                    return;
                }
                // On the own-listings page, the chosen row goes to return confirmation 143.
                if (version == 102) {
                    this.selected = items2[i];
                    this.showList(143, GameUtils.replaceCharAll("Вернуть $?", '$', new String[]{this.selected.name}));
                }
                if (version == 104 || version == 101) {
                    this.selected = items2[i];
                    // Kept so that the purchase outcome reopens the page the item was chosen from.
                    this.returnScreen = version;
                    // The cost shown to the player is level. When it is greater than
                    // Player.defaultInstance.gold, an extra ShopScreen prompt runs first.
                    // Confirming calls handle(1); cancelling goes through PendingCleanup.
                    if (this.selected.level > Player.defaultInstance.gold) {
                        ShopScreen.promptLongCostWithNote(new DeferredIntCall(this, 1), new DeferredIntCall(new PendingCleanup(this), 0), this.selected.level, null);
                        return;
                    }
                    this.handle(1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void handle(int action) {
        switch (action) {
            case 1:
                // Each $ is replaced in turn, first by the item name and then by its level, the
                // value used as the cost.
                this.showList(142, GameUtils.replaceCharAll("Купить $ за $ɼɽ?", '$', new String[]{this.selected.name, String.valueOf(this.selected.level)}));
                return;
            default:
                return;
        }
    }

    @Override
    protected final void onItemText(int id, boolean ok, String value) {
        switch (id) {
            case 141:
                if (ok) {
                    // A confirmed search clears gift mode, calls storeSelection(104, -1) and opens
                    // the results page; cancelling returns to the root menu.
                    searchText = value;
                    giftId = -1;
                    this.storeSelection(104, -1);
                    MenuController.instance.openMenu(104);
                } else {
                    MenuController.instance.openMenu(100);
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected final void onOption(int id) {
        switch (id) {
            // Text box 205 ("nothing found" or failure) leads back to the root menu.
            case 205:
                MenuController.instance.openMenu(100);
                return;
            default:
                return;
        }
    }

    @Override
    protected final void onItemToggle(int scopeTag, boolean result) {
        switch (scopeTag) {
            case 142:
                if (result) {
                    GameController.loadingScreen.show(true);
                    PacketWriter packet = new PacketWriter();
                    try {
                        // The purchase request carries the item's price and stock values, and
                        // GameController.applyResponse receives the accepted reply. Whatever the
                        // outcome, the page in returnScreen is reopened afterwards.
                        packet.writeInt(3110500);
                        packet.output.writeInt(this.selected.price);
                        packet.output.writeInt(this.selected.stock);
                        GameController.receive(packet);
                        int reply = packet.input.readInt();
                        if (reply == 3110501) {
                            GameController.applyResponse(packet);
                            // Example: with coins 3 and detail.count 2, coins becomes 1, so
                            // resolvePending is passed false until coins reach zero or below.
                            if (giftId >= 0) {
                                coins -= this.selected.detail.count;
                            }
                            this.showHint("Успех!");
                        } else {
                            this.showHint("Провал!");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        this.showHint("Провал!");
                    }
                    GameController.loadingScreen.hide();
                    MenuController.instance.openMenu(this.returnScreen);
                    return;
                }
                MenuController.instance.openMenu(this.returnScreen);
                return;
            case 143:
                if (result) {
                    GameController.loadingScreen.show(true);
                    PacketWriter packet = new PacketWriter();
                    try {
                        // The return request has the same layout as the purchase; the own-listings
                        // page 102 is reopened whether or not the player confirmed.
                        packet.writeInt(3110600);
                        packet.output.writeInt(this.selected.price);
                        packet.output.writeInt(this.selected.stock);
                        GameController.receive(packet);
                        int reply = packet.input.readInt();
                        if (reply == 3110601) {
                            GameController.applyResponse(packet);
                            this.showHint("Успех!");
                        } else {
                            this.showHint("Провал!");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        this.showHint("Провал!");
                    }
                    GameController.loadingScreen.hide();
                }
                MenuController.instance.openMenu(102);
                return;
            default:
                return;
        }
    }
}
