/*
 * Runs the chat menu family: the main chat screen (58), the private-chat list (59), the ignore
 * lists (90, 91) and the friend lists (216, 217, 218), with confirmation dialogs and name prompts
 * between them. buildItems fetches each list from the server through a PacketWriter exchange and
 * keeps the parsed ItemInfo records in the shared Config.Session.entries array. onPointerPressed
 * shows a help line for a row and onPointerDragged acts on it, and both index that same array, so
 * each list's row layout must match across all three methods. Answered dialogs and prompts land in
 * onItemToggle and onItemText, which send a friend or ignore change and reopen the list that
 * raised them.
 */
package app.clan;

import app.GameController;
import app.MessageOverlay;
import app.PacketWriter;
import app.anim.Config;
import app.anim.ItemInfo;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.core.GameUtils;
import app.game.Player;
import game.chat.ChatManager;

import java.util.Vector;

public final class ChatMenu
extends MenuScreen {
    private static int privateIndex = 0;
    /**
     * Entry picked in a list before a confirmation dialog opens; onItemToggle later sends its rank
     * as the id, so it has to be set before showList is called.
     */
    private static ItemInfo selectedEntry = null;
    /**
     * Starts true and is set again before the friend screen opens and after a confirmed friend
     * change; buildItems for 216 and 218 asks the server for the friend list only while it is
     * true.
     */
    private static boolean refreshNeeded = true;

    public ChatMenu(int menuId, int variant, String text) {
        super(menuId, variant, text);
        // For menu 58 the text argument is discarded and replaced by six pipe-separated help
        // texts, one per main-menu row, in the order onPointerDragged handles them: location chat,
        // clan, squad, privates, friends, ignore. Other ids keep whatever the superclass set.
        switch (menuId) {
            case 58: {
                text = "Чат локации. Запрещены: мат, грубость, оскорбления, реклама других проектов. Бан за: куплю, продажу, обмен, передачу героев; сделки за реальные деньги.";
                text = text + "|Общайся со своим кланом";
                text = text + "|Общайся со своим отрядом";
                text = text + "|Приватные сообщения";
                text = text + "|Просмотри список твоих друзей, добавь новых или удали старых";
                text = text + "|Добавить игрока в игнорируемые или убрать из игнорируемых";
                this.labels = GameUtils.splitPipes(text);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Shows the help line for a row without acting on it, clearing the previous one first. Rows
     * map the way buildItems laid them out: in most lists index 0 is the header, index i from 1 to
     * n is Config.Session.entries[i - 1], and the fixed rows come after. Entry rows also pass the
     * entry's payload to applyPose.
     */
    @Override
    protected final void onPointerPressed(int menuId, int index) {
        switch (menuId) {
            case 59: {
                ChatMenu.hideHelp();
                // Menu 59 rows are the header, n entries, then 'Введи имя' at n + 1; with 3
                // entries, index 4 is the name row and index 2 shows entries[1].
                if (index == Config.Session.entries.length + 1) {
                    ChatMenu.sendInput("Введи имя того, с кем ты хочешь начать общение в привате.");
                    return;
                }
                if (index == 0) {
                    ChatMenu.sendInput("Для привата, выбери героя из списка");
                    return;
                }
                // Entries with rank -1 were listed by name only, and they get their help line but
                // no applyPose call.
                if (Config.Session.entries[index - 1].rank == -1) {
                    ChatMenu.sendInput(Config.Session.entries[index - 1].title);
                    return;
                }
                ChatMenu.sendInput(Config.Session.entries[index - 1].title);
                this.applyPose(Config.Session.entries[index - 1].payload);
                return;
            }
            case 90: {
                ChatMenu.hideHelp();
                // Menu 90 ends with 'Введи имя' then 'Твои игноры', and the code treats
                // closeShop() - 2 and closeShop() - 1 as those two rows; with 2 entries the rows
                // run 0 to 4 and these are rows 3 and 4.
                if (index == this.closeShop() - 2) {
                    ChatMenu.sendInput("Введи имя того, кого ты хочешь игнорировать");
                    return;
                }
                if (index == 0) {
                    ChatMenu.sendInput("Для игнорирования, выбери героя из списка");
                    return;
                }
                if (index == this.closeShop() - 1) {
                    ChatMenu.sendInput("Выбери, чтобы увидеть список заигнорированных");
                    return;
                }
                ChatMenu.sendInput(Config.Session.entries[index - 1].title);
                this.applyPose(Config.Session.entries[index - 1].payload);
                return;
            }
            case 91: {
                ChatMenu.hideHelp();
                // The ignore list has only a header before its entries and no trailing rows.
                if (index == 0) {
                    ChatMenu.sendInput("Для того, чтобы убрать из игнорируемых, выбери героя из списка");
                    return;
                }
                ChatMenu.sendInput(Config.Session.entries[index - 1].title);
                this.applyPose(Config.Session.entries[index - 1].payload);
                return;
            }
            case 216: {
                ChatMenu.hideHelp();
                // Friend screen rows are the header, the entries, 'Добавить в друзья' and 'Убрать
                // из друзей'; the header's help line puts the entry count into the % placeholder.
                if (index == this.closeShop() - 1) {
                    ChatMenu.sendInput("Выбери, чтобы убрать желаемого героя из списка друзей");
                    return;
                }
                if (index == this.closeShop() - 2) {
                    ChatMenu.sendInput("Выбери, чтобы добавить желаемого героя в список друзей");
                    return;
                }
                if (index == 0) {
                    ChatMenu.sendInput(GameUtils.replaceCharAll("У тебя в друзьях % героев", '%', new String[]{String.valueOf(Config.Session.entries.length)}));
                    return;
                }
                ChatMenu.sendInput(Config.Session.entries[index - 1].title);
                this.applyPose(Config.Session.entries[index - 1].payload);
                return;
            }
            case 217: {
                ChatMenu.hideHelp();
                // Menu 217 has a single trailing row, 'Введи имя', so it is the last row.
                if (index == this.closeShop() - 1) {
                    ChatMenu.sendInput("Введи имя того, кого ты хочешь добавить в список друзей");
                    return;
                }
                if (index == 0) {
                    ChatMenu.sendInput("Для добавления в друзья, выбери героя из списка");
                    return;
                }
                ChatMenu.sendInput(Config.Session.entries[index - 1].title);
                this.applyPose(Config.Session.entries[index - 1].payload);
                return;
            }
            case 218: {
                ChatMenu.hideHelp();
                // The removal list built by fillRemovableItems has no header, so the row index is
                // used directly as the entries index.
                ChatMenu.sendInput(Config.Session.entries[index].title);
                this.applyPose(Config.Session.entries[index].payload);
                return;
            }
            default: {
                super.onPointerPressed(menuId, index);
                return;
            }
        }
    }

    /**
     * Builds the row labels for menuId. Server-backed lists share one exchange: show the loading
     * screen, write a request code, call GameController.receive, then read the reply from
     * packet.input. A reply code one higher than the request, such as 4520001 for 4520000, means
     * success and is followed by an entry count and that many ItemInfo records, which replace
     * Config.Session.entries. An Exception is printed, and the loading screen is hidden after the
     * try in each case.
     */
    @Override
    protected final Vector buildItems(int menuId) {
        Vector vector = null;
        switch (menuId) {
            case 58: {
                // The addSelection calls run after openShop and before the superclass builds the
                // rows: row 1 unless the player is dead, and row 2 when the player's kind is 2.
                this.openShop();
                if (!Player.defaultInstance.dead) {
                    this.addSelection(1);
                }
                if (Player.defaultInstance.kind == 2) {
                    this.addSelection(2);
                }
                vector = super.buildItems(menuId);
                break;
            }
            case 59: {
                vector = new Vector();
                GameController.loadingScreen.show(true);
                PacketWriter packet = new PacketWriter();
                try {
                    // The private-list request carries one int, 0, after its code.
                    packet.writeInt(4520000);
                    packet.output.writeInt(0);
                    GameController.receive(packet);
                    if (packet.input.readInt() == 4520001) {
                        vector.addElement("Приваты:");
                        // Each private entry is an ItemInfo followed by a boolean read into
                        // flagged. A flagged entry's label gets a two-character prefix, and an
                        // entry with rank -1 shows its name instead of describe().
                        Config.Session.entries = new ItemInfo[packet.input.readInt()];
                        for (int i = 0; i < Config.Session.entries.length; ++i) {
                            Config.Session.entries[i] = new ItemInfo(packet.input);
                            Config.Session.entries[i].flagged = packet.input.readBoolean();
                            vector.addElement((Config.Session.entries[i].flagged ? "\u0284\u0285" : "") + (Config.Session.entries[i].rank == -1 ? Config.Session.entries[i].name : Config.Session.entries[i].describe()));
                        }
                        vector.addElement("Введи имя");
                    } else {
                        vector.addElement("Рядом никого нет!");
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                GameController.loadingScreen.hide();
                break;
            }
            case 90: {
                vector = new Vector();
                GameController.loadingScreen.show(true);
                PacketWriter packet = new PacketWriter();
                try {
                    // The ids from getLastWriters are sent as a count followed by each id in
                    // order.
                    int[] writerIds = ChatManager.INSTANCE.getLastWriters();
                    packet.writeInt(4540000);
                    packet.output.writeInt(writerIds.length);
                    for (int i = 0; i < writerIds.length; ++i) {
                        packet.output.writeInt(writerIds[i]);
                    }
                    GameController.receive(packet);
                    if (packet.input.readInt() == 4540001) {
                        vector.addElement("Пишущие в чат:");
                        Config.Session.entries = new ItemInfo[packet.input.readInt()];
                        for (int i = 0; i < Config.Session.entries.length; ++i) {
                            Config.Session.entries[i] = new ItemInfo(packet.input);
                            vector.addElement(Config.Session.entries[i].describe());
                        }
                        // These two trailing rows must keep this order, because the pointer
                        // handlers address them as closeShop() - 2 and closeShop() - 1.
                        vector.addElement("Введи имя");
                        vector.addElement("Твои игноры");
                    } else {
                        vector.addElement("Ошибка");
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                GameController.loadingScreen.hide();
                break;
            }
            case 91: {
                vector = new Vector();
                GameController.loadingScreen.show(true);
                PacketWriter packet = new PacketWriter();
                try {
                    // The ignore-list request has no body after its code.
                    packet.writeInt(4560000);
                    GameController.receive(packet);
                    if (packet.input.readInt() == 4560001) {
                        vector.addElement("Игнорируемые:");
                        Config.Session.entries = new ItemInfo[packet.input.readInt()];
                        for (int i = 0; i < Config.Session.entries.length; ++i) {
                            Config.Session.entries[i] = new ItemInfo(packet.input);
                            vector.addElement(Config.Session.entries[i].describe());
                        }
                    } else {
                        vector.addElement("Ошибка");
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                GameController.loadingScreen.hide();
                break;
            }
            case 216: 
            case 218: {
                // Menus 216 and 218 share one friend-list request, 4570000, which is sent only
                // while refreshNeeded is set. The reply is laid out either as the full friend
                // screen or as the bare removal list.
                if (refreshNeeded) {
                    vector = new Vector();
                    GameController.loadingScreen.show(true);
                    PacketWriter packet = new PacketWriter();
                    try {
                        packet.writeInt(4570000);
                        GameController.receive(packet);
                        if (packet.input.readInt() == 4570001) {
                            Config.Session.entries = new ItemInfo[packet.input.readInt()];
                            for (int i = 0; i < Config.Session.entries.length; ++i) {
                                Config.Session.entries[i] = new ItemInfo(packet.input);
                            }
                            if (menuId == 216) {
                                this.fillFriendItems(vector);
                            } else if (menuId == 218) {
                                // fillRemovableItems can return a different Vector from the one
                                // passed in, so its result is what gets assigned.
                                vector = this.fillRemovableItems(vector);
                            }
                        } else {
                            vector.addElement("Ошибка");
                        }
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    GameController.loadingScreen.hide();
                    break;
                }
                if (menuId == 216) {
                    this.fillFriendItems(null);
                } else if (menuId == 218) {
                    vector = this.fillRemovableItems(null);
                }
                break;
            }
            // Uses the same request and parsing as menu 90 but has only 'Введи имя' as a trailing
            // row, which makes it closeShop() - 1 for this menu.
            case 217: {
                vector = new Vector();
                GameController.loadingScreen.show(true);
                PacketWriter packet = new PacketWriter();
                try {
                    int[] writerIds = ChatManager.INSTANCE.getLastWriters();
                    packet.writeInt(4540000);
                    packet.output.writeInt(writerIds.length);
                    for (int i = 0; i < writerIds.length; ++i) {
                        packet.output.writeInt(writerIds[i]);
                    }
                    GameController.receive(packet);
                    if (packet.input.readInt() == 4540001) {
                        vector.addElement("Пишущие в чат:");
                        Config.Session.entries = new ItemInfo[packet.input.readInt()];
                        for (int i = 0; i < Config.Session.entries.length; ++i) {
                            Config.Session.entries[i] = new ItemInfo(packet.input);
                            vector.addElement(Config.Session.entries[i].describe());
                        }
                        vector.addElement("Введи имя");
                    } else {
                        vector.addElement("Ошибка");
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                GameController.loadingScreen.hide();
                break;
            }
            default: {
                vector = super.buildItems(menuId);
            }
        }
        return vector;
    }

    /**
     * Appends the friend screen rows: header, one describe() row per entry, then the add and
     * remove rows. With no friends the rows are header, add and remove, so size() - 1 is 2 and
     * addSelection receives the remove row's index.
     */
    private void fillFriendItems(Vector vector) {
        vector.addElement("Твои друзья:");
        for (int i = 0; i < Config.Session.entries.length; ++i) {
            vector.addElement(Config.Session.entries[i].describe());
        }
        vector.addElement("Добавить в друзья");
        vector.addElement("Убрать из друзей");
        if (Config.Session.entries.length <= 0) {
            this.addSelection(vector.size() - 1);
        }
    }

    /**
     * Lists the entries with no header, which matches the direct entries[index] lookups for menu
     * 218. When the list is empty, the 'Список пуст' row goes only into the local vector, and the
     * method returns this.items, the screen's current rows, instead of that vector.
     */
    private Vector fillRemovableItems(Vector vector) {
        for (int i = 0; i < Config.Session.entries.length; ++i) {
            vector.addElement(Config.Session.entries[i].describe());
        }
        if (Config.Session.entries.length <= 0) {
            vector.addElement("Список пуст");
            // nothing to remove: go back to the friends list
            MenuController.instance.openMenu(216);
            return this.items;
        }
        return vector;
    }

    /**
     * Receives the answer to a dialog opened by showList. The dialog id chooses what is sent for
     * selectedEntry, and each branch reopens the list that raised the dialog whether or not it was
     * confirmed. The modes passed to sendFilter are 2 from the add-to-ignore dialog (111), 0 from
     * both removal dialogs (112, 219) and 1 from the add-friend dialog (221).
     */
    @Override
    protected final void onItemToggle(int menuId, boolean confirmed) {
        switch (menuId) {
            case 111: {
                if (confirmed) {
                    ChatMenu.sendFilter(selectedEntry.rank, 2);
                }
                MenuController.instance.openMenu(90);
                break;
            }
            case 112: {
                if (confirmed) {
                    ChatMenu.sendFilter(selectedEntry.rank, 0);
                }
                MenuController.instance.openMenu(91);
                break;
            }
            case 219: {
                if (confirmed) {
                    // Friend changes set refreshNeeded before the send, so the next build of 216
                    // or 218 fetches the list again.
                    refreshNeeded = true;
                    ChatMenu.sendFilter(selectedEntry.rank, 0);
                }
                MenuController.instance.openMenu(218);
                break;
            }
            case 221: {
                if (confirmed) {
                    refreshNeeded = true;
                    ChatMenu.sendFilter(selectedEntry.rank, 1);
                }
                MenuController.instance.openMenu(217);
                break;
            }
            // Any other dialog id, when confirmed, sends request 1459000 with a fixed text and the
            // int 1, then goes back to menu 58 in either case.
            default: {
                if (confirmed) {
                    GameController.loadingScreen.show(true);
                    PacketWriter packet = new PacketWriter();
                    try {
                        packet.writeInt(1459000);
                        packet.output.writeUTF("Бардак в чате!");
                        packet.output.writeInt(1);
                        GameController.receive(packet);
                        // The hint appears only if receive returned without throwing.
                        this.showHint("Сообщение отправлено");
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    GameController.loadingScreen.hide();
                }
                MenuController.instance.openMenu(58);
            }
        }
    }

    /**
     * For menus 58 and 59 this returns -2 in place of the superclass's index while
     * MessageOverlay.instance.forceRedraw is set.
     */
    @Override
    protected final int getDefaultIndex(int menuId) {
        if ((menuId == 58 || menuId == 59) && MessageOverlay.instance.forceRedraw) {
            return -2;
        }
        return super.getDefaultIndex(menuId);
    }

    /**
     * Acts on a row, where onPointerPressed only shows help. Main-menu rows switch chat channels
     * or open submenus, list rows open a dialog, a prompt or a room, and header rows at index 0
     * reach break with no action. Rows are numbered the same way as in onPointerPressed.
     */
    @Override
    protected final void onPointerDragged(int menuId, int index) {
        switch (menuId) {
            case 58: {
                switch (index) {
                    case 0: 
                    case 1: {
                        // Row 0 is refused while Player.defaultInstance.level is below 2. Row 1 has no
                        // such check.
                        if (index == 0 && Player.defaultInstance.level < 2) {
                            this.showHint("Нужно быть уровня 2");
                            return;
                        }
                        if (index == 0) {
                            ChatManager.INSTANCE.cancelZonePending();
                        }
                        if (index == 1) {
                            ChatManager.INSTANCE.dismissOffer();
                        }
                        return;
                    }
                    case 2: {
                        ChatManager.INSTANCE.cancelGlobalPending();
                        return;
                    }
                    case 3: {
                        // privateIndex is reset to 0 before the private list opens.
                        privateIndex = 0;
                        MenuController.instance.openMenu(59);
                        return;
                    }
                    case 4: {
                        // refreshNeeded is set so that menu 216 fetches the friend list instead of
                        // reusing Config.Session.entries.
                        refreshNeeded = true;
                        MenuController.instance.openMenu(216);
                        return;
                    }
                    case 5: {
                        MenuController.instance.openMenu(90);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 59: {
                // The last row opens name prompt 110, whose answer arrives in onItemText.
                if (index == Config.Session.entries.length + 1) {
                    this.showPrompt(110, "Напиши имя", "");
                    return;
                }
                if (index > 0) {
                    // An entry with rank -1 is joined by its name through joinRoom; any other
                    // entry is selected by its rank.
                    if (Config.Session.entries[index - 1].rank == -1) {
                        ChatManager.INSTANCE.joinRoom(Config.Session.entries[index - 1].name);
                        return;
                    }
                    ChatManager.INSTANCE.selectRoom(Config.Session.entries[index - 1].rank);
                    return;
                }
                break;
            }
            case 90: {
                // The last row opens the ignore list (91), and the row before it opens a name
                // prompt under id 109.
                if (index == this.closeShop() - 1) {
                    MenuController.instance.openMenu(91);
                    return;
                }
                if (index == this.closeShop() - 2) {
                    this.showPrompt(109, "Введи имя того, кого ты хочешь игнорировать", "");
                    return;
                }
                if (index > 0) {
                    // selectedEntry has to be set before showList, because onItemToggle reads its
                    // rank once the dialog is answered.
                    selectedEntry = Config.Session.entries[index - 1];
                    this.showList(111, "Добавить игрока " + Config.Session.entries[index - 1].name + " в список игнорируемых?");
                    return;
                }
                break;
            }
            case 91: {
                if (index > 0) {
                    selectedEntry = Config.Session.entries[index - 1];
                    this.showList(112, "Убрать игрока " + Config.Session.entries[index - 1].name + " из списка игнорируемых?");
                    return;
                }
                break;
            }
            case 216: {
                // The remove row opens removal list 218 without setting refreshNeeded, unlike the
                // add row, which sets it and then opens 217.
                if (index == this.closeShop() - 1) {
                    MenuController.instance.openMenu(218);
                    return;
                }
                if (index == this.closeShop() - 2) {
                    refreshNeeded = true;
                    MenuController.instance.openMenu(217);
                    return;
                }
                // Choosing a friend selects a chat room by the entry's rank instead of opening a
                // dialog.
                if (index > 0) {
                    selectedEntry = Config.Session.entries[index - 1];
                    ChatManager.INSTANCE.selectRoom(selectedEntry.rank);
                }
                break;
            }
            case 217: {
                // The last row of menu 217 opens name prompt 220.
                if (index == this.closeShop() - 1) {
                    this.showPrompt(220, "Введи имя того, кого ты хочешь доавить с список друзей", "");
                    return;
                }
                if (index > 0) {
                    selectedEntry = Config.Session.entries[index - 1];
                    this.showList(221, GameUtils.replaceCharAll("Добавить % в список друзей?", '%', new String[]{selectedEntry.name}));
                    return;
                }
                break;
            }
            case 218: {
                // This list has no header, so index is used directly.
                selectedEntry = Config.Session.entries[index];
                this.showList(219, GameUtils.replaceCharAll("Уверен что хочешь удалить % из списка друзей?", '%', new String[]{selectedEntry.name}));
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Handles the answers to the text prompts opened by showPrompt: 109 is ignore by name, 110 is
     * private chat by name, and 220 is add friend by name.
     */
    @Override
    protected final void onItemText(int menuId, boolean confirmed, String text) {
        switch (menuId) {
            case 109: {
                if (confirmed) {
                    ChatMenu.sendAction(text, 2);
                }
                MenuController.instance.openMenu(90);
                return;
            }
            case 110: {
                // Cancelling the private-chat prompt goes back to menu 58. On confirm the screen
                // is not changed here, and a false result from joinRoom shows 'Игрок не найден'
                // for 3000.
                if (!confirmed) {
                    MenuController.instance.openMenu(58);
                    return;
                }
                if (!ChatManager.INSTANCE.joinRoom(text)) {
                    MessageOverlay.instance.showMessageFor("Игрок не найден", 3000);
                }
                break;
            }
            case 220: {
                if (confirmed) {
                    ChatMenu.sendAction(text, 1);
                }
                MenuController.instance.openMenu(217);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Sends a friend or ignore change by name: code 4550000, then mode, then the name, and the
     * server has to read them in that order. A 4550001 reply shows success and any other code
     * shows failure. An Exception is printed, and the loading screen is hidden after the try
     * either way.
     */
    private static void sendAction(String name, int mode) {
        GameController.loadingScreen.show(true);
        PacketWriter packetWriter = new PacketWriter();
        try {
            packetWriter.writeInt(4550000);
            packetWriter.output.writeInt(mode);
            packetWriter.output.writeUTF(name);
            GameController.receive(packetWriter);
            if (packetWriter.input.readInt() == 4550001) {
                MessageOverlay.instance.showMessage("Успех!");
            } else {
                MessageOverlay.instance.showMessage("Провал!");
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        GameController.loadingScreen.hide();
    }

    /**
     * Works like sendAction but is keyed by id: code 4551000, then mode, then playerId, with
     * 4551001 as the success reply. Callers pass selectedEntry.rank as the id, using the mode
     * numbers from onItemToggle's dialogs.
     */
    private static void sendFilter(int playerId, int mode) {
        GameController.loadingScreen.show(true);
        PacketWriter packetWriter = new PacketWriter();
        try {
            packetWriter.writeInt(4551000);
            packetWriter.output.writeInt(mode);
            packetWriter.output.writeInt(playerId);
            GameController.receive(packetWriter);
            if (packetWriter.input.readInt() == 4551001) {
                MessageOverlay.instance.showMessage("Успех!");
            } else {
                MessageOverlay.instance.showMessage("Провал!");
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        GameController.loadingScreen.hide();
    }
}
