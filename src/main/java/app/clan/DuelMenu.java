/*
 * Drives three menu screens that share Config.session state: an action menu for the hero in
 * Config.session.viewedHero (screen 63), a nearby-heroes list (screen 70) and a duel list (screen
 * 250). The two lists are backed by the Config.session.nearby array. Server data comes through a
 * PacketWriter request and GameController.receive round trip, with the loading screen shown around
 * it. The press and select handlers index nearby with the row number minus one, because row 0 of
 * each list is a heading. Picking a duel row calls startDuel, which stores the target in static
 * fields and opens a yes/no list. onItemToggle then reads those fields to attack the target or
 * withdraw the offer through dismissTarget.
 */
package app.clan;

import app.PacketWriter;
import app.GameController;
import app.EventQueue;
import app.MessageOverlay;
import app.anim.Config;
import app.anim.ItemInfo;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.core.BitmapFont;
import app.core.GameUtils;
import app.game.Player;
import game.chat.ChatManager;
import app.message.MessageQueue;

import java.io.IOException;
import java.util.Vector;

public final class DuelMenu extends MenuScreen {
    /**
     * Duel target stored by startDuel and read later by onItemToggle and dismissTarget, so
     * startDuel must run before a 251 or 252 answer arrives; being static, it is shared by every
     * instance.
     */
    private static int targetId;
    private static String targetName;
    /**
     * True when the target was picked from the duel list; it makes dismissTarget remove the
     * matching nearby entry and reopen a list instead of advancing pending screens.
     */
    private static boolean isChallenger;

    public DuelMenu(int version, int scope, String stateKey) {
        super(version, scope, stateKey);
        // Only screen 63 gets help labels, in the same order as the action rows 1 to 6 handled in
        // onPointerDragged.
        switch (version) {
            case 63:
                this.labels = GameUtils.splitPipes("Посмотри вооружение героя|Пригласи в отряд|Напади на этого героя|Приватное сообщение|Обменяйся золотом и вещами|Посмотри его фотографии");
                return;
            default:
                return;
        }
    }

    @Override
    protected final void onPointerPressed(int id, int scope) {
        // Shows help for the highlighted row. List rows map to nearby[scope - 1] because row 0 is
        // the heading; for example, scope 3 on screen 70 shows nearby[2].
        switch (id) {
            case 63:
                if (scope == 0) {
                    this.sendInput(Config.session.viewedHero.title);
                    this.applyPose(Config.session.viewedHero.payload);
                    return;
                } else if (scope == 3) {
                    // The attack row shows the current Config.session.attackInfo instead of its
                    // fixed label; other action rows go to the superclass with scope shifted down
                    // by one, past the title row.
                    this.sendInput(new StringBuilder("Напади на этого героя:\r").append(Config.session.attackInfo).toString());
                    return;
                } else {
                    super.onPointerPressed(id, scope - 1);
                    return;
                }
            case 70:
                this.hideHelp();
                if (scope == 0) {
                    this.sendInput("Выбери героя из списка");
                    return;
                }
                // Relies on nearby holding the rows that buildItems listed for screen 70, in the
                // same order.
                this.sendInput(Config.session.nearby[scope - 1].title);
                this.applyPose(Config.session.nearby[scope - 1].payload);
                return;
            case 250:
                this.hideHelp();
                if (scope == 0) {
                    this.sendInput("Выбери дуэль из списка");
                    return;
                }
                // Here nearby is the duel list loaded by hideMenu, possibly shortened since then
                // by dismissTarget.
                this.sendInput(Config.session.nearby[scope - 1].title);
                this.applyPose(Config.session.nearby[scope - 1].payload);
                return;
            default:
                return;
        }
    }

    @Override
    protected final Vector buildItems(int id) {
        // Starts from the superclass rows and appends the rows for the given screen.
        Vector vector = super.buildItems(id);
        switch (id) {
            case 63:
                return super.buildItems(id);
            case 70:
                GameController.loadingScreen.show(true);
                PacketWriter packet = new PacketWriter();
                try {
                    String label;
                    // Sends request 5500000; only the two reply codes checked below are read as a
                    // count followed by that many ItemInfo records.
                    packet.writeInt(5500000);
                    GameController.receive(packet);
                    int responseCode = packet.input.readInt();
                    if (responseCode == 5500001 || responseCode == 1458101) {
                        // Replaces the shared nearby array; its length is the count from the
                        // reply, and each ItemInfo reads its own fields from the same stream in
                        // sequence.
                        Config.session.nearby = new ItemInfo[packet.input.readInt()];
                        for (int i = 0; i < Config.session.nearby.length; ++i) {
                            Config.session.nearby[i] = new ItemInfo(packet.input);
                        }
                        // An empty result still gets the heading row, plus a hint.
                        if (Config.session.nearby.length == 0) {
                            this.showHint("Рядом никого нет!");
                        }
                        switch (id) {
                            case 70:
                                // This heading is row 0, which is why the handlers subtract one
                                // from the row number.
                                vector.addElement("Соседи:");
                                break;
                            default:
                                vector.addElement("Герои рядом:");
                                break;
                        }
                        for (int i = 0; i < Config.session.nearby.length; ++i) {
                            ItemInfo itemInfo = Config.session.nearby[i];
                            label = "";
                            // Example: a hero that Player.defaultInstance.findEntry finds and
                            // whose rank MessageQueue also contains gets both icon pairs, in that
                            // order, before the describe() text.
                            if (id == 70) {
                                // status icons prefixed to the hero's row
                                if (Player.defaultInstance.findEntry(itemInfo.rank) != null) {
                                    label += "\u036a\u036b";
                                }
                                if (MessageQueue.INSTANCE.containsId(itemInfo.rank)) {
                                    label += "\u0370\u0371";
                                }
                            }
                            vector.addElement(label + itemInfo.describe());
                        }
                    } else {
                        // On any other reply only this message row is shown, and nearby is cleared
                        // to null.
                        vector.addElement("Рядом никого нет!");
                        Config.session.nearby = null;
                    }
                }
                catch (Exception exception) {
                    // A read failure is logged and the rows collected so far are returned; the
                    // loading screen is still hidden afterwards.
                    exception.printStackTrace();
                }
                GameController.loadingScreen.hide();
                return vector;
            case 250:
                // Screen 250 sends no request and lists the duel entries already stored in nearby.
                vector.addElement("Дуэли:");
                for (int i = 0; i < Config.session.nearby.length; ++i) {
                    ItemInfo item = Config.session.nearby[i];
                    // Unflagged entries are wrapped with the "re" tag and flagged ones are shown
                    // plain; the same flag later becomes startDuel's requestedByOther.
                    if (!item.flagged) {
                        vector.addElement(BitmapFont.wrapTag(item.describe(), "re"));
                        continue;
                    }
                    vector.addElement(item.describe());
                }
                return vector;
            default:
                return vector;
        }
    }

    @Override
    protected final int getDefaultIndex(int id) {
        // Returns -2 instead of the inherited index when screen 70 opens while MessageOverlay
        // forces a redraw, or when screen 63 opens with heroViewMode 0.
        if (id == 70 && MessageOverlay.instance.forceRedraw) {
            return -2;
        }
        if (id == 63 && Config.session.heroViewMode == 0) {
            return -2;
        }
        return super.getDefaultIndex(id);
    }

    @Override
    protected final void onPointerDragged(int version, int i) throws IOException {
        // Runs the action for the chosen row. On screen 63 the row number follows the label order;
        // on the lists, i is shifted down by one past the heading.
        switch (version) {
            case 63:
                switch (i) {
                    default:
                        return;
                    case 1:
                        PlayerDetailDialog playerDetailDialog = new PlayerDetailDialog();
                        // Passes the viewed hero's equipment together with the viewed level, clan,
                        // rating and status cached in Config.session.
                        playerDetailDialog.show(Config.session.viewedHero.equipment, Config.session.viewedHero.equipmentStats, Config.session.viewedLevel, Config.session.viewedClan, Config.session.viewedRating, Config.session.viewedStatus, Config.session.viewedHero.payload);
                        return;
                    case 2:
                        GameController.loadingScreen.show(true);
                        PacketWriter packet = new PacketWriter();
                        try {
                            // Invite request carrying the hero's rank, the same value that the
                            // chat, trade and photo actions below use for the hero. Each known
                            // reply code picks its own three-second message, and any other code
                            // reports failure.
                            packet.writeInt(7900000);
                            packet.output.writeInt(Config.session.viewedHero.rank);
                            GameController.receive(packet);
                            int reply = packet.input.readInt();
                            if (reply == 7900001) {
                                MessageOverlay.instance.showMessageFor("Приглашение\rотправлено", 3000);
                            } else if (reply == 7900004) {
                                MessageOverlay.instance.showMessageFor("Частые приглашения, попробуйте позже", 3000);
                            } else if (reply == 7900003) {
                                MessageOverlay.instance.showMessageFor("Автоотказ\rот приглашения", 3000);
                            } else {
                                MessageOverlay.instance.showMessageFor("Приглашение\rне удалось", 3000);
                            }
                        }
                        catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        GameController.loadingScreen.hide();
                        return;
                    case 3:
                        // Attacking is refused in a no-attack zone; otherwise a yes/no list tagged
                        // 144 asks for confirmation, and onItemToggle handles the answer.
                        if (Config.session.noAttackZone) {
                            this.showHint("Здесь нельзя нападать");
                            return;
                        }
                        this.showList(144, "Напасть на этого игрока?");
                        return;
                    case 4:
                        ChatManager.INSTANCE.selectRoom(Config.session.viewedHero.rank);
                        return;
                    case 5:
                        TradeMenu.INSTANCE.startDeal(-1, Config.session.viewedHero.rank, 63);
                        return;
                    case 6:
                        Config.session.photoOwnerId = Config.session.viewedHero.rank;
                        MenuController.instance.openMenu(52);
                        return;
                    case 0:
                        return;
                }
            case 70:
                if (i > 0) {
                    // Selecting a neighbour sends that entry's rank with argument 1; row 0, the
                    // heading, does nothing.
                    GameController.sendRequestCode(Config.session.nearby[i - 1].rank, 1);
                    return;
                }
                return;
            case 250:
                if (i > 0) {
                    ItemInfo itemInfo = Config.session.nearby[i - 1];
                    // The row's flagged value becomes requestedByOther, so flagged rows get the
                    // withdraw prompt (251) and unflagged rows the start prompt (252).
                    this.startDuel(itemInfo.rank, itemInfo.name, itemInfo.flagged, true);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    protected final void onItemToggle(int scopeTag, boolean result) {
        // Handles the answers from the yes/no lists: 144 from the attack row, and 251 and 252 from
        // startDuel.
        switch (scopeTag) {
            case 144:
                this.attackOrReturn(result, 63, Config.session.viewedHero.rank);
                break;
            case 251:
                if (result) {
                    // For 251, yes withdraws the offer; no reopens the duel list if the target
                    // came from it, otherwise it advances pending screens.
                    this.dismissTarget(targetId, isChallenger);
                } else if (isChallenger) {
                    MenuController.instance.openMenu(250);
                } else {
                    MenuController.instance.screens.tickPending();
                }
                break;
            case 252:
                if (result) {
                    // For 252, yes goes straight to targeting the stored opponent, so the 250
                    // passed here is never used; no withdraws the offer instead.
                    this.attackOrReturn(true, 250, targetId);
                } else {
                    this.dismissTarget(targetId, isChallenger);
                }
                break;
        }
    }

    /**
     * Sends request 1393000 for the static targetId. On the accepted reply it reads the event
     * block and, for duel-list targets, removes the first nearby entry whose rank equals rowIndex.
     * The navigation that follows runs whether or not the reply was accepted, but an exception
     * skips it.
     */
    private void dismissTarget(int rowIndex, boolean isChallengeRow) {
        GameController.loadingScreen.show(true);
        PacketWriter packet = new PacketWriter();
        try {
            packet.writeInt(1393000);
            packet.output.writeInt(targetId);
            GameController.receive(packet);
            int reply = packet.input.readInt();
            if (reply == 1393001) {
                EventQueue.instance.readEvents(packet.input);
                int rowToRemove = -1;
                if (isChallengeRow) {
                    for (int i = 0; i < Config.session.nearby.length; ++i) {
                        if (Config.session.nearby[i].rank != rowIndex) continue;
                        rowToRemove = i;
                        break;
                    }
                }
                if (rowToRemove >= 0) {
                    ItemInfo[] oldFiles = Config.session.nearby;
                    // Copies around the removed slot. Example: with length 4 and rowToRemove 1,
                    // index 0 is kept and indexes 2 and 3 move to 1 and 2, giving length 3.
                    ItemInfo[] newFiles = new ItemInfo[oldFiles.length - 1];
                    System.arraycopy(oldFiles, 0, newFiles, 0, rowToRemove);
                    // The second copy is skipped when the removed entry was the last one.
                    if (newFiles.length - rowToRemove > 0) {
                        System.arraycopy(oldFiles, rowToRemove + 1, newFiles, rowToRemove, newFiles.length - rowToRemove);
                    }
                    Config.session.nearby = newFiles;
                }
            }
            if (isChallengeRow) {
                // An emptied duel list opens screen 36 instead of reopening 250.
                if (Config.session.nearby.length > 0) {
                    MenuController.instance.openMenu(250);
                } else {
                    MenuController.instance.openMenu(36);
                }
            } else {
                MenuController.instance.screens.tickPending();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        GameController.loadingScreen.hide();
    }

    /**
     * On confirm, hands rowIndex to movement, as the navigator's primary id in input mode 4 or as
     * the move path's target otherwise, and then advances pending screens; on refusal it reopens
     * menuId.
     */
    private void attackOrReturn(boolean confirmed, int menuId, int rowIndex) {
        if (confirmed) {
            switch (GameController.inputMode) {
                case 4:
                    GameController.playerManager.navigator.setPrimaryId(rowIndex);
                    break;
                default:
                    // the target is picked by touching it on the map
                    GameController.playerManager.movePath.targetId = rowIndex;
                    this.showHint("Коснись врага!");
            }
            MenuController.instance.screens.tickPending();
        } else {
            MenuController.instance.openMenu(menuId);
        }
    }

    /**
     * Loads the duel list with request 1394000, reading a flagged boolean after each ItemInfo, and
     * then always opens screen 250. Any other reply, or a read error, leaves nearby as an empty
     * array rather than null, so the screen 250 loop in buildItems can run.
     */
    public static void hideMenu() {
        GameController.loadingScreen.show(true);
        PacketWriter packet = new PacketWriter();
        try {
            packet.writeInt(1394000);
            GameController.receive(packet);
            int reply = packet.input.readInt();
            if (reply == 1394001) {
                Config.session.nearby = new ItemInfo[packet.input.readInt()];
                for (int i = 0; i < Config.session.nearby.length; ++i) {
                    Config.session.nearby[i] = new ItemInfo(packet.input);
                    Config.session.nearby[i].flagged = packet.input.readBoolean();
                }
            } else {
                Config.session.nearby = new ItemInfo[0];
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            Config.session.nearby = new ItemInfo[0];
        }
        GameController.loadingScreen.hide();
        MenuController.instance.openMenu(250);
    }

    /**
     * Stores the target in the static fields that onItemToggle and dismissTarget read, then asks
     * for confirmation with the name substituted for the % in the prompt: list 251 to withdraw
     * when requestedByOther is true, list 252 to start the duel otherwise.
     */
    public final void startDuel(int rowIndex, String playerName, boolean requestedByOther, boolean isChallengeRow) {
        targetId = rowIndex;
        targetName = playerName;
        isChallenger = isChallengeRow;
        if (requestedByOther) {
            this.showList(251, GameUtils.replacePercent("Убрать предложение дуэли\n%", targetName));
        } else {
            this.showList(252, GameUtils.replacePercent("Начать дуэль с \n%", targetName));
        }
    }
}
