/*
 * Builds and handles the main menu (id 0), the submenu that main item 0 opens (id 36) and the
 * settings menu (id 71), plus the prompts, confirmation lists and text screens they lead to.
 * Labels come from the constructor, and buildItems adjusts them from Player and GameController
 * state. onPointerPressed passes a description of an item to sendInput, and onPointerDragged acts
 * on an item by opening another menu, prompting, or sending a request. Requests write a code and
 * payload into a PacketWriter, GameController.receive exchanges it, and the status int is read
 * from writer.input before EventQueue reads the rest. Changing the password runs in order: prompt
 * 131, checks in onItemText, then confirmation 133 in onItemToggle, which sends newPassword.
 */
package app.clan;

import app.anim.Config;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.core.GameUtils;
import app.EventQueue;
import app.GameController;
import app.MessageOverlay;
import app.PacketWriter;
import app.game.Location;
import app.game.Player;
import app.game.Viewport;
import app.model.QuestManager;
import app.model.RuleSet;
import app.message.MessageQueue;
import text.ChatStrings;

import java.util.Vector;

public final class GameMenu extends MenuScreen {
    /**
     * Holds the password that passed the checks for prompt 131 until confirmation 133 sends it, so
     * 131 must run first or the request carries the initial value.
     */
    private String newPassword = "";

    public GameMenu() {
        // The no-argument form opens screen 202 with parent -2 and an empty title.
        this(202, -2, "");
    }

    public GameMenu(int id, int parent, String title) {
        super(id, parent, title);
        // Only ids 0 and 36 get labels here; other ids keep whatever labels the superclass
        // constructor set.
        switch (id) {
            case 0:
                this.labels = GameUtils.splitPipes("Узнай мировые новости|Пообщайся с игроками|Полюбуйся собой|Вещей: % из % возможных.\nНестабильных: %|Получи особые награды!|Настройки, помощь, выход");
                break;
            case 36:
                this.labels = GameUtils.splitPipes("Карта всех локаций игры, со схемой кварталов Арены и Таверны|Твои сделки с другими игроками|Вызовы на дуэль|Игроки рядом с тобой|Мировые цитадели\rДают членам клана владельца бонус к опыту и золоту|Братство героев с общей целью|Отряд|Торговые предложения от других игроков|Посмотреть бои других героев|Герои, пришедшие в игру по твоему приглашению|Выбери, чтобы вернуться в меню");
                break;
        }

    }

    @Override
    protected final void onPointerPressed(int menu, int item) {
        switch (menu) {
            case 0:
                if (item == 3) {
                    // Label 3 of the main menu has three % placeholders, filled in order with the
                    // idle item count, the capacity speedLimit + bonus + stock, and the reserve
                    // count.
                    this.sendInput(GameUtils.replacePercents(this.labels.elementAt(3).toString(), new String[]{String.valueOf(Player.defaultInstance.countIdle()), String.valueOf(GameController.speedLimit + Player.defaultInstance.bonus + Player.defaultInstance.stock), String.valueOf(Player.defaultInstance.reserve)}));
                    return;
                }
                super.onPointerPressed(menu, item);
                return;
            case 71:
                switch (item) {
                    case 0:
                        this.sendInput("Прочти помощь по игре");
                        return;
                    case 1:
                        // The email line is added only when Player.linkedEmail is set; the rest
                        // always lists the avatar address with the player id, bytes received and
                        // sent, and the time since connectionStartTime.
                        this.sendInput((Player.linkedEmail != null ? GameUtils.replacePercent("Почта привязки:\n%\n", Player.linkedEmail) : "") + "Аватарка:\nhttp://game.example/\navatars/get.php?id=" + Player.defaultInstance.id + "\nТрафик за текущий сеанс\rПринято " + GameController.bytesReceived + " байт\rПередано " + GameController.bytesSent + " байт\rДлительность сеанса \r" + GameUtils.formatDuration(GameUtils.currentTime - GameController.connectionStartTime));
                        return;
                    case 2:
                        this.sendInput("Задай текст о себе, видный всем игрокам");
                        return;
                    case 3:
                        this.sendInput("Выбери, чтобы сменить размер шрифта в чате");
                        return;
                    case 4:
                        this.sendInput("Выбери режим показа миникарты, золота, счетчиков, и т.п.");
                        return;
                    case 5:
                        this.sendInput("Выбери режим показа компаса");
                        return;
                    case 6:
                        this.sendInput("Выбери, что показывать в потоке общего чата");
                        return;
                    case 7:
                        this.sendInput("Выбери, показывать миникарту или нет");
                        return;
                    case 8:
                        this.sendInput("Выбери, чтобы отклонять предложения о торговле");
                        return;
                    case 9:
                        this.sendInput("Выбери, чтобы отказываться от вызовов на бой на тех картах, где это разрешено");
                        return;
                    case 10:
                        this.sendInput("Выбери, чтобы отказываться от всех приглашений в отряд");
                        return;
                    case 11:
                        this.sendInput("Выбери чтобы чинить надетые вещи после гибели");
                        return;
                    case 12:
                        this.sendInput("Выбери, чтобы входить в игру без ввода пароля");
                        return;
                    case 13:
                        this.sendInput("Смени свой пароль");
                        return;
                    case 14:
                        this.sendInput("Покинуть игру? После выхода в опасной зоне, твой герой находится в игре ещё 60 секунд, и может быть атакован без тебя другими героями. Опасные зоны помечены красным на карте мира (МЕНЮ-Мир-Карта)");
                }

                return;
            default:
                super.onPointerPressed(menu, item);
        }
    }

    @Override
    protected final int getDefaultIndex(int menu) {
        // While MessageOverlay forces a redraw, -2 is returned in place of the superclass default
        // index.
        return MessageOverlay.instance.forceRedraw ? -2 : super.getDefaultIndex(menu);
    }

    @Override
    protected final Vector buildItems(int menu) {
        switch (menu) {
            case 36:
                // addSelection gets indexes that match the constructor's label order: 1 for deals
                // when Player has no entries, 2 for duel challenges when MessageQueue is empty, 6
                // for the squad entry when the player's kind is 2.
                this.openShop();
                if (Player.defaultInstance.entries.size() == 0) {
                    this.addSelection(1);
                }

                if (MessageQueue.INSTANCE.size() == 0) {
                    this.addSelection(2);
                }

                if (Player.defaultInstance.kind == 2) {
                    this.addSelection(6);
                }

                return super.buildItems(menu);
            case 71:
                Vector items = super.buildItems(menu);
                // Maps clientVersion to an index into fontSizeNames: 8 gives 0, 0 gives 1, any
                // other value gives 2.
                int fontIndex = GameController.clientVersion == 8 ? 0 : (GameController.clientVersion == 0 ? 1 : 2);
                int compassIndex;
                // Maps compassMode to an index into compassModeNames: 3 gives 0, 1 gives 1, 2
                // gives 2, anything else gives 3.
                if (Player.defaultInstance.compassMode == 3) {
                    compassIndex = 0;
                } else if (Player.defaultInstance.compassMode == 1) {
                    compassIndex = 1;
                } else if (Player.defaultInstance.compassMode == 2) {
                    compassIndex = 2;
                } else {
                    compassIndex = 3;
                }

                // Append the current setting to each option label, or prefix a checkbox glyph
                items.setElementAt((String)items.elementAt(3) + ": " + ChatStrings.fontSizeNames[fontIndex], 3);
                items.setElementAt((String)items.elementAt(4) + ": " + ChatStrings.hudModeNames[Player.defaultInstance.hudMode], 4);
                items.setElementAt((String)items.elementAt(5) + ": " + ChatStrings.compassModeNames[compassIndex], 5);
                items.setElementAt((String)items.elementAt(6) + ": " + ChatStrings.chatFilterNames[Player.defaultInstance.chatFilter], 6);
                items.setElementAt((Player.defaultInstance.showMinimap ? "\u0292\u0293" : "\u0294\u0295") + (String)items.elementAt(7), 7);
                items.setElementAt((Player.defaultInstance.declineTrades ? "\u0292\u0293" : "\u0294\u0295") + (String)items.elementAt(8), 8);
                items.setElementAt((Player.defaultInstance.declineBattles ? "\u0292\u0293" : "\u0294\u0295") + (String)items.elementAt(9), 9);
                items.setElementAt((Player.defaultInstance.declineSquadInvites ? "\u0292\u0293" : "\u0294\u0295") + (String)items.elementAt(10), 10);
                items.setElementAt((Player.defaultInstance.autoRepair ? "\u0292\u0293" : "\u0294\u0295") + (String)items.elementAt(11), 11);
                items.setElementAt((GameController.autoLoginEnabled ? "\u0292\u0293" : "\u0294\u0295") + (String)items.elementAt(12), 12);
                return items;
            default:
                return super.buildItems(menu);
        }
    }

    @Override
    public final void onTextInput(String text) {
        // The superclass sees the raw text first; only afterwards is a masked copy built for the
        // password prompt.
        super.onTextInput(text);
        switch (this.itemId) {
            case 131:
                if (text.length() > 0) {
                    // Mask the password, leaving only the last typed character visible
                    String masked = "";

                    // Adds one asterisk per character except the last, so for input "abc" the loop
                    // runs twice and the result is "**c".
                    for(int i = 0; i < text.length() - 1; ++i) {
                        masked += "*";
                    }

                    text = masked + text.charAt(text.length() - 1);
                    // Only the masked text goes on to the controller's screens; empty input skips
                    // the forward.
                    MenuController.instance.screens.onTextInput(text);
                }
        }

    }

    @Override
    protected final void onPointerDragged(int menu, int item) {
        switch (menu) {
            case 0:
                switch (item) {
                    case 0:
                        MenuController.instance.openMenu(36);
                        return;
                    case 1:
                        MenuController.instance.openMenu(58);
                        return;
                    case 2:
                        MenuController.instance.openMenu(4);
                        return;
                    case 3:
                        (new ItemMenu()).refreshSlots(true, false);
                        return;
                    case 4:
                        MenuController.instance.openMenu(37);
                        return;
                    case 5:
                        MenuController.instance.openMenu(71);
                        return;
                    default:
                        return;
                }
            case 36:
                switch (item) {
                    case 0:
                        // Item 0 opens screen 96 with the active quest's points through hideMenu
                        // below; item 2 calls DuelMenu's static hideMenu.
                        this.hideMenu();
                        return;
                    case 1:
                        MenuController.instance.openMenu(245);
                        return;
                    case 2:
                        DuelMenu.hideMenu();
                        return;
                    case 3:
                        MenuController.instance.openMenu(70);
                        return;
                    case 4:
                        MenuController.instance.openMenu(94);
                        return;
                    case 5:
                        MenuController.instance.openMenu(48);
                        return;
                    case 6:
                        MenuController.instance.openMenu(87);
                        return;
                    case 7:
                        MenuController.instance.openMenu(100);
                        return;
                    case 8:
                        MenuController.instance.openMenu(64);
                        return;
                    case 9:
                        MenuController.instance.openMenu(43);
                    default:
                        return;
                }
            case 71:
                switch (item) {
                    case 0:
                        MenuController.instance.openMenu(19);
                        return;
                    case 1:
                    default:
                        return;
                    case 2:
                        this.saveRecord(130, "Напиши текст о себе", Player.defaultInstance.description, 512);
                        return;
                    case 3:
                        MenuController.instance.openMenu(61);
                        return;
                    case 4:
                        MenuController.instance.openMenu(206);
                        return;
                    case 5:
                        MenuController.instance.openMenu(236);
                        return;
                    case 6:
                        MenuController.instance.openMenu(209);
                        return;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // Items 7 to 11 share one request; the loading screen stays up until the
                        // reply is handled or an exception is caught.
                        GameController.loadingScreen.show(true);
                        PacketWriter writer = new PacketWriter();

                        try {
                            // Toggle request: setting id followed by the new flag value
                            writer.writeInt(1458000);
                            boolean enabled = false;
                            // Setting ids written per item: 7 sends 5, 8 sends 0, 9 sends 1, 10
                            // sends 2, 11 sends 7, and the local flag is read before the write.
                            switch (item) {
                                case 7:
                                    enabled = Player.defaultInstance.showMinimap;
                                    writer.output.writeInt(5);
                                    break;
                                case 8:
                                    enabled = Player.defaultInstance.declineTrades;
                                    writer.output.writeInt(0);
                                    break;
                                case 9:
                                    enabled = Player.defaultInstance.declineBattles;
                                    writer.output.writeInt(1);
                                    break;
                                case 10:
                                    enabled = Player.defaultInstance.declineSquadInvites;
                                    writer.output.writeInt(2);
                                    break;
                                case 11:
                                    enabled = Player.defaultInstance.autoRepair;
                                    writer.output.writeInt(7);
                            }

                            // Sends the inverse of the current flag: if declineTrades is true the
                            // value written is 0, if false it is 1. The Player field is not set
                            // here.
                            writer.output.writeInt(enabled ? 0 : 1);
                            GameController.receive(writer);
                            // EventQueue reads the rest of the reply and the hint is shown only
                            // when the status equals 1458001; any other status is dropped without
                            // a message.
                            int status = writer.input.readInt();
                            if (status == 1458001) {
                                EventQueue.instance.readEvents(writer.input);
                                this.showHint("Успех!");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Runs after both the normal path and a caught exception, so the loading
                        // screen is hidden and menu 71 is rebuilt, letting the labels show the
                        // current Player flags.
                        GameController.loadingScreen.hide();
                        this.loadItems(71, true);
                        return;
                    case 12:
                        // Auto-login is kept locally: the flag is flipped and saved to the current
                        // record with no server request.
                        GameController.autoLoginEnabled = !GameController.autoLoginEnabled;
                        GameController.saveGame(GameController.currentRecordIndex);
                        this.loadItems(71, true);
                        return;
                    case 13:
                        // The limits shown in the prompt are the same minLobbySize and
                        // maxLobbySize that onItemText checks for prompt 131.
                        this.showPrompt(131, "Введи новый пароль (обязательно " + GameController.minLobbySize + "\u0259" + GameController.maxLobbySize + " символов, буквы и цифры)", "");
                        return;
                    case 14:
                        this.showList(134, "Ты уверен?");
                        return;
                }
            default:
        }
    }

    @Override
    protected final void onOption(int menu) {
        switch (menu) {
            case 72:
                // Closing the text screen 72 from nextLevel runs pending screen work while a
                // redraw is forced, otherwise it returns to menu 4.
                if (MessageOverlay.instance.forceRedraw) {
                    MenuController controller;
                    (controller = MenuController.instance).screens.tickPending();
                } else {
                    MenuController.instance.openMenu(4);
                }
            default:
        }
    }

    @Override
    protected final void onItemToggle(int id, boolean confirmed) {
        switch (id) {
            case 133:
                if (confirmed) {
                    GameController.loadingScreen.show(true);

                    try {
                        PacketWriter writer;
                        (writer = new PacketWriter()).writeInt(4670000);
                        writer.output.writeUTF(this.newPassword);
                        GameController.receive(writer);
                        int status;
                        // On the matching status the session token becomes the new password and is
                        // saved before the message appears; on any other status no menu is opened
                        // here and only the loading screen is hidden.
                        if ((status = writer.input.readInt()) == 4670001) {
                            EventQueue.instance.readEvents(writer.input);
                            GameController.sessionToken = this.newPassword;
                            GameController.saveGame(GameController.currentRecordIndex);
                            if (Player.linkedEmail != null) {
                                // The message mentions the linked email only when one is set and
                                // stays for 4000 ms.
                                MessageOverlay.instance.showMessageFor(GameUtils.replacePercent("Пароль сменен\nи отправлен на почту\n%", Player.linkedEmail), 4000);
                            } else {
                                MessageOverlay.instance.showMessageFor("Пароль сменен!", 4000);
                            }

                            MenuController.instance.openMenu(71);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        MessageOverlay.instance.showMessage("Произошла ошибка!");
                        MenuController.instance.openMenu(71);
                    }

                    GameController.loadingScreen.hide();
                    return;
                }

                // Declining the confirmation returns to the settings menu with newPassword left
                // unsent.
                MenuController.instance.openMenu(71);
                return;
            case 134:
                if (confirmed) {
                    // Confirming the exit calls exitGame; declining returns to settings menu
                    // 71.
                    GameController.exitGame();
                } else {
                    MenuController.instance.openMenu(71);
                }
            default:
        }
    }

    @Override
    protected final void onItemText(int id, boolean confirmed, String value) {
        switch (id) {
            case 65:
                if (!confirmed) {
                    MenuController.instance.openMenu(36);
                    return;
                }

                // The same value is stored both as the current and the last search name before
                // menu 64 opens.
                Config.Session.searchName = value;
                Config.Session.lastSearchName = value;
                MenuController.instance.openMenu(64);
                return;
            case 130:
                if (confirmed) {
                    // The local description is set before the request and restored if the request
                    // throws. The reply value is read but not checked.
                    String previousDescription = Player.defaultInstance.description;
                    Player.defaultInstance.description = value;
                    GameController.loadingScreen.show(true);
                    PacketWriter writer = new PacketWriter();

                    try {
                        writer.writeInt(1452000);
                        writer.output.writeUTF(value);
                        GameController.receive(writer);
                        int reply = writer.input.readInt();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Player.defaultInstance.description = previousDescription;
                        MessageOverlay.instance.showMessage("Произошла ошибка!");
                    }

                    GameController.loadingScreen.hide();
                }

                MenuController.instance.openMenu(71);
                break;
            case 131:
                if (confirmed) {
                    // Checks run in order (no space, then length, then not all digits), and the
                    // first that fails shows its message and returns without reopening a menu, so
                    // the prompt's screen stays.
                    if (value.indexOf(" ") >= 0) {
                        MessageOverlay.instance.showMessage("Нельзя использовать пробел в пароле");
                        return;
                    }

                    // Both bounds are inclusive: with limits 6 and 12, lengths 6 through 12 pass.
                    if (value.length() < GameController.minLobbySize || value.length() > GameController.maxLobbySize) {
                        MessageOverlay.instance.showMessage("Неверная длина пароля");
                        return;
                    }

                    if (Config.isAllDigits(value)) {
                        MessageOverlay.instance.showMessage("Нужны буквы и символы!");
                        return;
                    }

                    // The checked value is kept for onItemToggle case 133, which sends it only
                    // after the "Сменить пароль?" list is confirmed.
                    this.newPassword = value;
                    this.showList(133, "Сменить пароль?");
                    return;
                }

                MenuController.instance.openMenu(71);
                break;
            case 132:
                if (confirmed) {
                    boolean hasText = true;
                    // An empty value sends no request; confirmed or not, the flow ends by opening
                    // menu 71.
                    if (value.equals("")) {
                        hasText = false;
                    }

                    if (hasText) {
                        GameController.loadingScreen.show(true);
                        PacketWriter writer = new PacketWriter();

                        try {
                            writer.writeInt(1459000);
                            writer.output.writeUTF(value);
                            // The text is followed by an int 0; the reply int is read and not
                            // checked, and an exception is only printed.
                            writer.output.writeInt(0);
                            GameController.receive(writer);
                            int reply = writer.input.readInt();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        GameController.loadingScreen.hide();
                    }
                }

                MenuController.instance.openMenu(71);
        }

    }

    @Override
    protected final void onItemOpen(int menu) {
        switch (menu) {
            case 96:
                // Same pattern as onOption 72: screen 96 from hideMenu runs pending screen work
                // during a forced redraw, otherwise it returns to menu 36.
                if (MessageOverlay.instance.forceRedraw) {
                    MenuController controller;
                    (controller = MenuController.instance).screens.tickPending();
                } else {
                    MenuController.instance.openMenu(36);
                }
            default:
        }
    }

    public final void hideMenu() {
        int[][] points;
        RuleSet quest;
        // With an active quest each row of keysD gives a point from its first two shorts, so a row
        // {10, 20, ...} becomes {10, 20}; rows need at least two entries.
        if ((quest = QuestManager.INSTANCE.getActiveQuest()) != null) {
            short[][] keys = quest.keysD;
            points = new int[keys.length][];

            for(int i = 0; i < keys.length; ++i) {
                points[i] = new int[]{keys[i][0], keys[i][1]};
            }
        } else {
            // With no active quest an empty array is passed, so screen 96 opens with no regions.
            points = new int[0][];
        }

        this.openWithRegions(96, "", points);
    }

    public final void nextLevel() {
        // The summary starts with name, level, experience out of experienceNeeded, gold and
        // crystals; effect and shield lines are added only when they apply.
        String summary = Player.defaultInstance.nameText + " (" + Integer.toString(Player.defaultInstance.level) + "ур)\n" + Integer.toString(Player.defaultInstance.experience) + "\u027a\u027b из " + Integer.toString(Player.defaultInstance.experienceNeeded) + "\u027a\u027b\n" + Integer.toString(Player.defaultInstance.gold) + "\u027c\u027d " + Player.defaultInstance.crystals + "\u027e\u027f";
        long minutes;
        if (Player.defaultInstance.effectKind >= 0) {
            // Milliseconds are split into whole hours and leftover minutes: an effectTimer of
            // 5,400,000 gives 90 minutes, so 1 h and 30 m.
            minutes = Player.defaultInstance.effectTimer / 1000L / 60L % 60L;
            long hours = Player.defaultInstance.effectTimer / 1000L / 60L / 60L;
            summary = summary + "\n\u02e6\u02e7Герой еще " + hours + "ч " + minutes + "м";
        }

        if (Player.defaultInstance.shielded) {
            minutes = Player.defaultInstance.shieldTime / 1000L / 60L % 60L;
            long hours = Player.defaultInstance.shieldTime / 1000L / 60L / 60L;
            summary = summary + "\n\u030e\u030fБезопасность еще " + hours + "ч " + minutes + "м";
        }

        String slots = "";

        // Adds one "(count)name" part per location with a positive slotTotals value; the first
        // part starts on a new line and later ones follow after commas.
        for(int i = 0; i < Location.count; ++i) {
            if (Player.defaultInstance.slotTotals[i] > 0) {
                slots = slots + (slots.length() == 0 ? "\n" : ", ") + "(" + Player.defaultInstance.slotTotals[i] + ")" + Location.all[i].name;
            }
        }

        // The range values scale spawnLimit and despawnLimit by luck per thousand, e.g. luck 1500
        // and limit 10 give 15. The speed figure is built from two integer divisions: with maxMana
        // 100 and width 240, 60000/100/240 gives 2 and 600000/100/240 % 10 gives 5, shown as
        // "2.5". maxMana and Viewport.width must be nonzero or the division throws
        // ArithmeticException.
        this.showText(72, summary + "\n\n" + (Player.defaultInstance.luck * GameController.spawnLimit) / 1000 + "\u0259" + (Player.defaultInstance.luck * GameController.despawnLimit) / 1000 + "\u0272\u0273 в " + GameUtils.formatSeconds(Player.defaultInstance.mana, 1000) + " сек\n" + Player.defaultInstance.energy + "\u028e\u028f из " + Player.defaultInstance.maxEnergy + "\u028e\u028f\n" + 60000 / Player.defaultInstance.maxMana / Viewport.width + "." + 600000 / Player.defaultInstance.maxMana / Viewport.width % 10 + "\u0268\u0269 " + Player.defaultInstance.agility + "\u026e\u026f " + Player.defaultInstance.armor + "\u0270\u0271\n" + slots);
    }
}
