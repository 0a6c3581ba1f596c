/*
 * Drives the clan screens for acting on one clan member: a member-actions menu (55), a
 * rank-assignment menu (57), an amount slider (125) and confirmation dialogs (126 to 129). Before
 * menu 55 is built, a server round-trip fills static rank flags and three activity logs, and those
 * statics later decide the labels of menu 57 and the texts shown for log items. Each server
 * exchange writes a command int plus the session player id into a PacketWriter, calls
 * GameController.receive, and checks a reply code before reading further fields. Which items get
 * addSelection calls depends on ClanRights flags and on whether the session player id equals
 * Player.defaultInstance.id.
 */
package app.clan;

import app.GameController;
import app.PacketWriter;
import app.anim.Config;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.anim.PendingCleanup;
import app.core.DeferredIntCall;
import app.core.GameUtils;
import app.core.MathUtil;
import app.game.Player;

import java.util.Vector;

public final class ClanMenu extends MenuScreen {

    /**
     * Holds the value picked on slider 125 by onPointerReleased; it is substituted into the text
     * of dialog 126 and sent as the third int of command 4490040, so it must be set before that
     * dialog is confirmed.
     */
    private int selectedMemberId = 0; // для встроенного слайдера (меню 125)
    /**
     * Rank flags of the viewed member, filled by hideMenu in the order General, Cadet, Recruiter,
     * Herald, Treasurer, Interrogator, Tracker; being static, they persist between openings and
     * keep their last values when the server replies with an unexpected code.
     */
    private static boolean isGeneral, isHerald, isInterrogator,
            isTracker, isRecruiter, isCadet, isTreasurer;
    /**
     * Server-supplied texts shown for member items 5, 7 and 6 respectively; an empty string makes
     * onPointerPressed show the "none happened" message instead of a header and list.
     */
    private static String transitionLog = "", duelLog = "", battleLog = "";

    public ClanMenu(int i, int j, String s) {
        super(i, j, s);
    }

    /**
     * Menu 57 returns its own label list, while menu 55 refreshes server data first, makes its
     * addSelection calls and then defers to the base builder.
     */
    @Override
    protected final Vector buildItems(int id) {
        switch (id) {
            case 57:
                Vector vector = new Vector();
                openShop();
                // Only non-leaders get addSelection(0) here, before the labels are added.
                if (!ClanRights.isLeader) {
                    addSelection(0);
                }
                // Labels follow the same order as the rank index j that onPointerDragged sends for
                // menu 57, so index 0 is General and 6 is Tracker; each switches between the take
                // and give wording based on the flag fetched by hideMenu.
                vector.addElement(isGeneral ? "Отнять Генерала" : "Сделать Генералом");
                vector.addElement(isCadet ? "Отнять Курсанта" : "Сделать Курсантом");
                vector.addElement(isRecruiter ? "Отнять Вербовщика" : "Сделать Вербовщиком");
                vector.addElement(isHerald ? "Отнять Геральда" : "Сделать Геральдом");
                vector.addElement(isTreasurer ? "Отнять Казначея" : "Сделать Казначеем");
                vector.addElement(isInterrogator ? "Отнять Дознавателя" : "Сделать Дознавателем");
                vector.addElement(isTracker ? "Отнять Следопыта" : "Сделать Следопытом");
                return vector;

            case 55:
                // The server fetch runs before the items are decided so that the flags and logs
                // used by this menu's texts are current.
                hideMenu();
                openShop();
                // Counts how many of indices 0 to 8 received addSelection.
                int counter = 0;
                if (Config.Session.playerId == Player.defaultInstance.id) {
                    addSelection(0);
                    counter++;
                }
                if (!ClanRights.isLeader && !ClanRights.isOfficer) {
                    addSelection(1);
                    counter++;
                }
                if (Config.Session.playerId == Player.defaultInstance.id) {
                    addSelection(2);
                    counter++;
                }
                // Parsed as (not leader and cannot grant rank) or session id equal to the default
                // player's id, since && binds tighter than ||.
                if (!ClanRights.isLeader && !ClanRights.canGrantRank || Config.Session.playerId == Player.defaultInstance.id) {
                    addSelection(3);
                    counter++;
                }
                if (!ClanRights.isLeader && !ClanRights.canWithdraw) {
                    addSelection(4);
                    counter++;
                }
                if (!ClanRights.isLeader && !ClanRights.canPromote) {
                    addSelection(5);
                    counter++;
                }
                // One condition covers both log items 6 and 7, so they are always added or skipped
                // together.
                if (!ClanRights.isLeader && !ClanRights.canManageRoles) {
                    addSelection(6);
                    counter++;
                    addSelection(7);
                    counter++;
                }
                if (!ClanRights.isLeader || Config.Session.playerId == Player.defaultInstance.id) {
                    addSelection(8);
                    counter++;
                }
                // The counter reaches 9 only if every index 0 to 8 was added, for example with the
                // session id equal to Player.defaultInstance.id and isLeader, isOfficer,
                // canWithdraw, canPromote and canManageRoles all false; in any other case index 9
                // is added too.
                if (counter < 9) {
                    addSelection(9);
                }
                return super.buildItems(id);

            default:
                return super.buildItems(id);
        }
    }

    /**
     * Blocks behind the loading screen while asking the server for the viewed member's ranks and
     * logs; the read order after the 4490031 reply is fixed and must match the server's layout
     * exactly, or every later field shifts.
     */
    private static void hideMenu() {
        GameController.loadingScreen.show(true);
        PacketWriter packet = new PacketWriter();
        try {
            packet.output.writeInt(4490030);
            packet.output.writeInt(Config.Session.playerId);
            GameController.receive(packet);
            int commandId;
            if ((commandId = packet.input.readInt()) == 4490031) {
                // The first boolean of the reply is read and discarded to stay aligned with the
                // fields that follow.
                packet.input.readBoolean();
                isGeneral = packet.input.readBoolean();
                isCadet = packet.input.readBoolean();
                isRecruiter = packet.input.readBoolean();
                isHerald = packet.input.readBoolean();
                isTreasurer = packet.input.readBoolean();
                isInterrogator = packet.input.readBoolean();
                isTracker = packet.input.readBoolean();
                transitionLog = packet.input.readUTF();
                duelLog = packet.input.readUTF();
                battleLog = packet.input.readUTF();
            } else {
                // On any other reply code the statics are left as they were and the menu
                // controller's pending screen work is ticked instead.
                MenuController menucontroller;
                (menucontroller = MenuController.instance).screens.tickPending();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            // After a failed exchange everything resets to no ranks and empty logs, so menus built
            // afterward show give labels and "none happened" texts.
            isGeneral = isHerald = isInterrogator = isTracker = isRecruiter = isCadet = isTreasurer = false;
            transitionLog = duelLog = battleLog = "";
        }
        // Reached both after the normal path and after a caught exception, so an Exception from
        // the exchange does not leave the loading screen shown.
        GameController.loadingScreen.hide();
    }

    /**
     * Shows an explanatory text for item j of menu i through sendInput; menu 57 uses one text for
     * every rank.
     */
    @Override
    protected final void onPointerPressed(int i, int j) {
        switch (i) {
            case 57:
                sendInput("Назначь или отними звание");
                break;

            case 55:
                switch (j) {
                    case 0:
                        // The price shown is GameController.repairStep, the same value
                        // onPointerDragged compares against the player's crystals.
                        sendInput(new StringBuilder().append("Переместиться к другу. Цена ").append(GameController.repairStep).append("\u027e\u027f").toString());
                        break;
                    case 1:
                        if (ClanRights.isLeader) {
                            sendInput("Дать любую сумму из казны этому соклановцу");
                        } else {
                            // Non-leaders see a daily limit where '$' is replaced by the value of
                            // GameController.maxRetries.
                            sendInput(GameUtils.replaceCharAll("Дать любую сумму из казны этому соклановцу, но не больше $% в день от казны в сумме на все переводы", '$', new String[]{Integer.toString(GameController.maxRetries)}));
                        }
                        break;
                    case 2:
                        sendInput("Обменяйся золотом и вещами");
                        break;
                    case 3:
                        sendInput("Исключи его из клана");
                        break;
                    case 4:
                        sendInput("Забрать или дать звание");
                        break;
                    case 5:
                        // An empty log means none of that activity was reported, so a fixed
                        // message replaces the header.
                        if (transitionLog.length() > 0) {
                            sendInput(new StringBuilder().append("Совершенные переходы:\n").append(transitionLog).toString());
                        } else {
                            sendInput("Переходов не было");
                        }
                        break;
                    case 6:
                        // Item 6 shows battleLog and item 7 shows duelLog, though both use the
                        // same header.
                        if (battleLog.length() > 0) {
                            sendInput(new StringBuilder().append("Совершенные бои:\n").append(battleLog).toString());
                        } else {
                            sendInput("Боев не было");
                        }
                        break;
                    case 7:
                        if (duelLog.length() > 0) {
                            sendInput(new StringBuilder().append("Совершенные бои:\n").append(duelLog).toString());
                        } else {
                            sendInput("Боев не было");
                        }
                        break;
                    case 8:
                        sendInput("Отдать ему власть над кланом, ты перестанешь быть лидером");
                        break;
                    case 9:
                        sendInput("Это ты");
                        break;
                }
                break;

            default:
                super.onPointerPressed(i, j);
                break;
        }
    }

    /**
     * Handles the answer of confirmation dialogs, where flag true leads to the action; every
     * handled dialog navigates onward even when the action is skipped.
     */
    @Override
    protected final void onItemToggle(int i, boolean flag) {
        switch (i) {
            default:
                break;

            case 126:
                if (flag) {
                    GameController.loadingScreen.show(true);
                    PacketWriter packet = new PacketWriter();
                    try {
                        // Sends the session member id, then the chosen amount; a 4490041 reply
                        // carries the amount actually transferred and the new treasury balance,
                        // which replaces ClanRights.treasuryGold so the next slider bound is
                        // computed from it.
                        packet.output.writeInt(4490040);
                        packet.output.writeInt(Config.Session.playerId);
                        packet.output.writeInt(selectedMemberId);
                        GameController.receive(packet);
                        int commandId;
                        if ((commandId = packet.input.readInt()) == 4490041) {
                            int goldGiven = packet.input.readInt();
                            ClanRights.treasuryGold = packet.input.readInt();
                            showHint(GameUtils.replacePercentWithInt("Переведено %\u027c\u027d", goldGiven));
                        } else {
                            showHint("Запрещено");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        showHint("Произошла ошибка!");
                    }
                    GameController.loadingScreen.hide();
                }
                // Returns to member menu 55 whether the transfer succeeded, was refused or was
                // declined, which rebuilds it through buildItems and refetches its data.
                MenuController.instance.openMenu(55);
                return;

            case 127:
            case 128:
                if (flag) {
                    // Dialogs 127 (move to the member) and 128 (expel) pass their own id as the
                    // action code.
                    GameController.sendAction(i);

                }
                // The clan pending flag is cleared and menu 51 opened even when the dialog was
                // declined.
                Config.Session.clanPending = false;
                MenuController.instance.openMenu(51);
                return;

            case 129:
                // Dialog 129 gives away clan leadership; menu 48 opens afterward regardless of the
                // answer.
                if (flag) {
                    GameController.sendAction(i);
                }
                MenuController.instance.openMenu(48);
                return;
        }
    }

    /**
     * Only slider 125 is handled: the chosen slot becomes the transfer amount and confirmation 126
     * opens with it substituted for '$'.
     */
    @Override
    public final void onPointerReleased(int menuId, int slot) {
        switch (menuId) {
            case 125:
                selectedMemberId = slot;
                showList(126, GameUtils.replaceCharAll("Перевести соклановцу $\u027c\u027d из казны клана?", '$', new String[]{String.valueOf(selectedMemberId)}));
                return;
            default:
                return;
        }
    }

    /**
     * Backing out of the slider returns to member menu 55; other ids are ignored.
     */
    @Override
    protected final void onBack(int i) {
        switch (i) {
            default:
                break;

            case 125:
                MenuController.instance.openMenu(55);
                break;
        }
    }

    /**
     * Acts on the chosen item by opening confirmations, prompts or submenus; indices 5 to 7 have
     * no case here, so their log texts are only reached through onPointerPressed.
     */
    @Override
    protected final void onPointerDragged(int i, int j) {
        switch (i) {
            case 55: // меню управления соклановцем
                switch (j) {
                    case 0: // Переместиться к другу
                        // If the crystals are below the price, the crystal prompt opens instead of
                        // confirmation 127.
                        if (Player.defaultInstance.crystals < GameController.repairStep) {
                            ShopScreen.promptCrystals(new DeferredIntCall(new PendingCleanup(this), 0), GameController.repairStep);
                        } else {
                            showList(127, new StringBuilder().append("Переместиться к другу. Цена ").append(GameController.repairStep).append("\u027e\u027f").toString());
                        }
                        break;

                    case 1: // Перечислить золото из казны
                        // The product of the three values is formed in long so it cannot overflow
                        // int before dividing by 1000, then narrowed; for example reviveTime 10,
                        // treasuryRate 50 and respawnTime 200 give 100000 / 1000 = 100 held back
                        // from the treasury.
                        int cost = (int) (MathUtil.floorDiv((long) GameController.reviveTime * ClanRights.treasuryRate * (long) GameController.respawnTime, 1000L));
                        if (ClanRights.treasuryGold > 0) {
                            // With treasuryGold 350 and cost 100 the prompt gets 1 and 350 - 100 =
                            // 250; the minimal-treasury refusal when gold does not exceed cost
                            // applies only at protocolVersion 11 or later.
                            if (ClanRights.treasuryGold <= cost && GameController.protocolVersion >= 11) {
                                showHint("Казна минимальна");
                            } else {
                                showAmountPrompt(125, 1, ClanRights.treasuryGold - cost, "\u027c\u027d", "Сколько золота из казны дать соклановцу");
                            }
                        } else {
                            showHint("Казна пуста!");
                        }
                        break;

                    case 2: // Обменяться
                        TradeMenu.INSTANCE.startDeal(-1, Config.Session.playerId, 55);
                        break;

                    case 3: // Исключить из клана
                        showList(128, "Выгнать из клана?");
                        break;

                    case 4: // Забрать или дать звание
                        MenuController.instance.openMenu(57);
                        break;

                    case 8: // Отдать власть над кланом
                        showList(129, "Ты действительно хочешь отдать власть над своим кланом другому игроку???");
                        break;

                    case 9: // Это ты
                        MenuController.instance.openMenu(51);
                        break;
                }
                break;

            case 57: // меню назначения званий
                // подготовка к назначению/снятию звания
                // j — индекс выбранного звания:
                // 0: Генерал, 1: Курсант, 2: Вербовщик, 3: Геральд,
                // 4: Казначей, 5: Дознаватель, 6: Следопыт
                GameController.loadingScreen.show(true);
                // The server's answer is only shown as a hint; an exception shows no hint, but the
                // loading screen is still hidden afterward.
                PacketWriter packet = new PacketWriter();
                try {
                    packet.output.writeInt(4490010); // код команды для звания
                    packet.output.writeInt(Config.Session.playerId); // ID игрока
                    packet.output.writeInt(j);       // индекс звания
                    GameController.receive(packet);
                    int response = packet.input.readInt();
                    if (response == 4490011) {
                        showHint("Успех!");
                    } else {
                        showHint("Запрещено");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GameController.loadingScreen.hide();
                // вернуться на меню звания
                hideMenu();
                // Reopening after the hideMenu refetch makes the take or give labels of menu 57
                // reflect the server's state after the change.
                MenuController.instance.openMenu(57);
                break;
        }
    }
}
