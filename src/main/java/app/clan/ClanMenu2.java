/*
 * Drives the clan menus: the main clan screen (48), the list of all clans (80), and a two-level
 * catalogue (94, then 95 for one chosen entry). Each build sends a request code through
 * GameController.receive, expects a reply code one higher, and reads the reply's fields in a fixed
 * order. The main screen also copies the member's rights into ClanRights for the other clan
 * screens. A tap passes a row's description to sendInput in onPointerPressed, while
 * onPointerDragged acts on a row by opening prompts whose answers come back through onItemText,
 * onPointerReleased, onItemToggle and onBack; static fields carry state between these callbacks.
 */
package app.clan;

import com.app.files.FileBrowser;

import app.GameController;
import app.MessageOverlay;
import app.EventQueue;
import app.PacketWriter;

import app.game.Hero;

import app.anim.MenuScreen;
import app.anim.PendingCleanup;
import app.anim.MenuController;
import app.anim.Config;

import app.core.DeferredIntCall;
import app.core.GameUtils;

import java.io.IOException;
import java.util.Vector;

public final class ClanMenu2 extends MenuScreen {
    private String aboutInfo;
    /**
     * Static, like events, so the last treasury text received survives between instances of this
     * menu; it is replaced only when a non-restricted member rebuilds screen 48.
     */
    private static String treasuryInfo = "";
    private static String events = "";
    private String clanTitle;
    /**
     * Shared by screens 80 and 95; in both, slot i describes list row i + 1, because row 0 is the
     * header that buildItems adds first.
     */
    private String[] itemDescriptions;
    private String aboutText;
    /**
     * One row per catalogue entry on screen 94, holding id, title, selectable flag and
     * description, all kept as strings.
     */
    private String[][] entries;
    /**
     * Set when a selectable entry is chosen on screen 94 and sent with the request that builds
     * screen 95, so it must be set before 95 is opened.
     */
    private static int selectedEntryId;
    private String headerDescription;
    public static int clanRating;
    public static int clanPoints;
    private static boolean inClan;
    public static boolean isLeader;
    public static boolean isDeputy;
    private static boolean isOfficer;
    public static boolean canInvite;
    public static boolean canKick;
    public static boolean canAccept;
    /**
     * When true, the reply carries no treasury or events text, so treasuryInfo and events keep
     * whatever they held before.
     */
    private static boolean restricted;
    public static boolean canPromote;
    /**
     * Carries the amount picked in prompt 115 until confirmation 114 arrives, since that callback
     * receives only an id and a yes/no answer.
     */
    private static int transferAmount;

    public ClanMenu2(int screen, int parent, String[] labels) {
        super(screen, parent, labels);
    }

    /**
     * The screen and parent arguments are ignored; this constructor always builds screen 48 with
     * parent 36. The labels are the hints for rows 0 to 9 in order: create, about, icon, members,
     * applications, treasury, transfer, events, leave and clan list.
     */
    public ClanMenu2(int screen, int parent, String title) {
        super(48, 36, title);
        labels = GameUtils.splitPipes("Создай свой клан и стань его лидером! Цена |О нас|Установи клану новую иконку.\nОбязательно: png файл 8 на 8 пикселей!\nОна изменится завтра.|Для действий, выбери героя из списка|Кто просится в твой клан.|Казна|Переведи часть своего золота в общую казну клана|События|Уйти из клана навсегда|Посмотри список всех кланов Предела");
    }

    @Override
    protected final void onPointerPressed(int screen, int index) {
        // Screen 48 builds the texts for rows 0, 1, 5 and 7 here and leaves the other rows to the
        // superclass; the other screens look up their stored descriptions.
        switch (screen) {
            case 48: {
                switch (index) {
                    case 0: {
                        // The price is read at display time, so a changed GameController.clanPrice shows
                        // here and not the shorter hint text.
                        sendInput("Создай свой клан и стань его лидером! Цена " + GameController.clanPrice + "\u027e\u027f\r" + "Преимущества клана:\n- низкие налоги\n- бонусы от цитадели\n- общий клановый приват\n- призыв друга к себе\n- помощь при нападении\n- клановая иконка");
                        return;
                    }
                    case 1: {
                        sendInput(this.aboutInfo);
                        return;
                    }
                    case 5: {
                        sendInput(treasuryInfo);
                        return;
                    }
                    case 7: {
                        if (events.length() > 0) {
                            sendInput("События в клане:\r" + events);
                            return;
                        }
                        sendInput("Событий в клане не было");
                        return;
                    }
                    default: {
                        super.onPointerPressed(screen, index);
                        return;
                    }
                }
            }
            case 80: {
                if (index == 0) {
                    sendInput("Список всех кланов Предела");
                    return;
                }
                // Row 0 is the "Список кланов:" header, so tapping the third clan (row 3) shows
                // itemDescriptions[2].
                sendInput(this.itemDescriptions[index - 1]);
                break;
            }
            case 94: {
                // Screen 94 has no header row, so the row index matches the entries index
                // directly.
                sendInput(this.entries[index][3]);
                return;
            }
            case 95: {
                if (index == 0) {
                    sendInput(this.headerDescription);
                    return;
                }
                sendInput(this.itemDescriptions[index - 1]);
                return;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected final Vector buildItems(int screen) {
        // Starts from the superclass list; screen 48 builds it again after marking rows, while the
        // other screens append their rows to it.
        Vector list = super.buildItems(screen);
        switch (screen) {
            case 48: {
                GameController.loadingScreen.show(true);
                PacketWriter request = new PacketWriter();
                try {
                    // Each request code here is paired with a reply code one higher (4410000 with
                    // 4410001, 6400000 with 6400001, and so on); any other reply shows an error
                    // and leaves the list as built so far.
                    request.output.writeInt(4410000);
                    GameController.receive(request);
                    if (request.input.readInt() == 4410001) {
                        openShop();
                        // Assignment inside the condition: inClan is stored and tested in one
                        // step, and the reply's remaining fields depend on it.
                        if (inClan = request.input.readBoolean()) {
                            // already in a clan: no "create clan" entry
                            addSelection(0);
                            // These flags arrive in exactly this order; reading them in a
                            // different order would give every later field a wrong value.
                            isLeader = request.input.readBoolean();
                            isDeputy = request.input.readBoolean();
                            isOfficer = request.input.readBoolean();
                            canInvite = request.input.readBoolean();
                            canKick = request.input.readBoolean();
                            restricted = request.input.readBoolean();
                            canPromote = request.input.readBoolean();
                            canAccept = request.input.readBoolean();
                            ClanRights.isLeader = isLeader;
                            ClanRights.isOfficer = isOfficer;
                            ClanRights.canPromote = canPromote;
                            // Kicking and taking in members: the rows ClanMenu and ClanApplyScreen
                            // guard with these rights are "Выгнать" and accepting applications.
                            ClanRights.canGrantRank = canKick;
                            ClanRights.isInterrogator = canAccept;
                            ClanRights.isTreasurer = canInvite;
                            // Only a leader or an officer keeps row 2, the clan icon upload.
                            if (!isOfficer && !isLeader) {
                                addSelection(2);
                            }
                            // The two texts are present in the reply only for a member who is not
                            // restricted; the restricted branch reads nothing and marks the
                            // applications, treasury and events rows instead.
                            if (!restricted) {
                                treasuryInfo = request.input.readUTF();
                                events = request.input.readUTF();
                            } else {
                                addSelection(4);
                                addSelection(5);
                                addSelection(7);
                            }
                            // the leader cannot leave the clan
                            if (isLeader) {
                                addSelection(8);
                            }
                            this.clanTitle = request.input.readUTF();
                            this.aboutInfo = request.input.readUTF();
                            // The treasury's gold and the per-mille fee of a gift from it, for
                            // ClanMenu's "Дать из казны".
                            ClanRights.treasuryGold = request.input.readInt();
                            ClanRights.treasuryRate = request.input.readInt();
                            clanRating = request.input.readInt();
                            clanPoints = request.input.readInt();
                            this.aboutText = request.input.readUTF();
                        } else {
                            // Outside a clan, rows 1 to 8 are marked, leaving row 0 (create a
                            // clan) and row 9 (the clan list).
                            addSelection(1);
                            addSelection(2);
                            addSelection(3);
                            addSelection(4);
                            addSelection(5);
                            addSelection(6);
                            addSelection(7);
                            addSelection(8);
                        }
                        // Rebuilt after the addSelection calls so that the returned list reflects
                        // them; the list from the first call came before any row was marked.
                        list = super.buildItems(screen);
                    } else {
                        MessageOverlay.instance.showMessage("Произошла ошибка!");
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    MessageOverlay.instance.showMessage("Произошла ошибка!");
                }
                // Runs after both success and failure, so the loading screen is hidden whatever
                // the reply was.
                GameController.loadingScreen.hide();
                break;
            }
            case 80: {
                GameController.loadingScreen.show(true);
                PacketWriter request = new PacketWriter();
                try {
                    request.output.writeInt(6400000);
                    GameController.receive(request);
                    if (request.input.readInt() == 6400001) {
                        int count = request.input.readInt();
                        list.addElement("Список кланов:");
                        // Sized from the count in the reply; a count of zero leaves only the
                        // header row.
                        this.itemDescriptions = new String[count];
                        for (int i = 0; i < count; ++i) {
                            // marked clans are shown with a leading marker character
                            if (request.input.readBoolean()) {
                                list.addElement("\u0384" + request.input.readUTF());
                            } else {
                                list.addElement(request.input.readUTF());
                            }
                            // The description follows the name for each clan, so the two reads
                            // must alternate in this order.
                            this.itemDescriptions[i] = request.input.readUTF();
                        }
                    } else {
                        MessageOverlay.instance.showMessage("Произошла ошибка!");
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                GameController.loadingScreen.hide();
                break;
            }
            case 94: {
                GameController.loadingScreen.show(true);
                PacketWriter request = new PacketWriter();
                try {
                    request.output.writeInt(8210000);
                    GameController.receive(request);
                    if (request.input.readInt() == 8210001) {
                        int count = request.input.readInt();
                        this.entries = new String[count][];
                        for (int i = 0; i < count; ++i) {
                            // id, title, selectable flag, description
                            this.entries[i] = new String[4];
                            this.entries[i][0] = String.valueOf(request.input.readInt());
                            this.entries[i][1] = String.valueOf(request.input.readUTF());
                            // String.valueOf turns the flag into "true" or "false";
                            // onPointerDragged tests the entry by comparing with the text "true".
                            this.entries[i][2] = String.valueOf(request.input.readBoolean());
                            this.entries[i][3] = String.valueOf(request.input.readUTF());
                            list.addElement(this.entries[i][1]);
                        }
                    } else {
                        MessageOverlay.instance.showMessage("Произошла ошибка!");
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                GameController.loadingScreen.hide();
                break;
            }
            case 95: {
                GameController.loadingScreen.show(true);
                PacketWriter request = new PacketWriter();
                try {
                    request.output.writeInt(8220000);
                    // Asks for the entry last chosen on screen 94.
                    request.output.writeInt(selectedEntryId);
                    GameController.receive(request);
                    if (request.input.readInt() == 8220001) {
                        String header = request.input.readUTF();
                        this.headerDescription = request.input.readUTF();
                        int count = request.input.readInt();
                        list.addElement(header);
                        this.itemDescriptions = new String[count];
                        for (int i = 0; i < count; ++i) {
                            list.addElement(request.input.readUTF());
                            this.itemDescriptions[i] = request.input.readUTF();
                        }
                    } else {
                        MessageOverlay.instance.showMessage("Произошла ошибка!");
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                GameController.loadingScreen.hide();
                break;
            }
            default: {
                break;
            }
        }
        return list;
    }

    @Override
    protected final void onItemToggle(int id, boolean accepted) throws IOException {
        switch (id) {
            case 114: {
                if (accepted) {
                    int amount = transferAmount;
                    // The gold is checked on the client first; for example, with 500 gold and an
                    // amount of 600, nothing is sent and a two-second message is shown.
                    if (amount > Hero.defaultInstance.gold) {
                        MessageOverlay.instance.showMessageFor("Не хватает золота!", 2000);
                    } else {
                        GameController.loadingScreen.show(true);
                        PacketWriter request = new PacketWriter();
                        request.writeInt(4480010);
                        request.output.writeInt(amount);
                        GameController.receive(request);
                        try {
                            int result = request.input.readInt();
                            if (result == 4480011) {
                                EventQueue.instance.readEvents(request.input);
                                MessageOverlay.instance.showMessageFor("Золото переведено!", 3000);
                            } else if (result == 4480012) {
                                MessageOverlay.instance.showMessageFor("Не хватает золота!", 2000);
                            }
                        }
                        catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        GameController.loadingScreen.hide();
                    }
                }
                // Screen 48 is reopened whether the answer was yes or no and whether the transfer
                // succeeded, so its rows and treasury text are fetched again.
                MenuController.instance.openMenu(48);
                return;
            }
            case 116: {
                if (accepted) {
                    // The leave request is sent through GameController.sendAction with the dialog
                    // id itself, and no reply is read here.
                    GameController.sendAction(id);
                }
                MenuController.instance.openMenu(48);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected final void onItemText(int id, boolean accepted, String text) {
        if (accepted) {
            GameController.loadingScreen.show(true);
            PacketWriter request = new PacketWriter();
            try {
                request.writeInt(4460000);
                request.output.writeUTF(text);
                GameController.receive(request);
                // Screen 48 is reopened only on the success reply; otherwise the loading screen is
                // hidden and the current screen stays.
                if (request.input.readInt() == 4460001) {
                    EventQueue.instance.readEvents(request.input);
                    MenuController.instance.openMenu(48);
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            GameController.loadingScreen.hide();
            return;
        }
        // A cancelled text prompt returns to screen 48 without sending anything.
        MenuController.instance.openMenu(48);
    }

    @Override
    protected final void onPointerDragged(int screen, int index) {
        // Acts on the chosen row; on screen 48 the row numbers match the order of the hint labels
        // set in the constructor.
        switch (screen) {
            case 48: {
                switch (index) {
                    case 0: {
                        // Checks are made in order: level first, then crystals. For example, with
                        // clanMinLevel 10 a level-9 hero only sees the hint, even if they have
                        // enough crystals.
                        if (Hero.defaultInstance.level < GameController.clanMinLevel) {
                            showHint("Нужно быть уровня " + GameController.clanMinLevel);
                            return;
                        }
                        if (Hero.defaultInstance.crystals < GameController.clanPrice) {
                            // A hero short of crystals is sent to the crystal purchase prompt for
                            // the clan price instead of the name prompt.
                            ShopScreen.promptCrystals(new DeferredIntCall(new PendingCleanup(this), 0), GameController.clanPrice);
                            return;
                        }
                        showPrompt(49, "Напишите имя клана", "");
                        return;
                    }
                    case 1: {
                        // Other members can read the about text by tapping the row but cannot edit
                        // it; the editor is limited to GameController.clanTextMaxLength
                        // characters.
                        if (!isLeader && !isOfficer) {
                            return;
                        }
                        saveRecord(183, "Напиши текст о клане", this.aboutText, GameController.clanTextMaxLength);
                        return;
                    }
                    case 2: {
                        // The file browser and the saved path are cleared before screen 215 opens,
                        // so the icon choice starts afresh each time.
                        FileBrowser.reset();
                        Config.session.filePath = "";
                        MenuController.instance.openMenu(215);
                        return;
                    }
                    case 3: {
                        // Rows 3 and 4 open the same screen 51; this session flag alone decides
                        // whether it lists members or applications.
                        Config.session.showApplications = false;
                        MenuController.instance.openMenu(51);
                        return;
                    }
                    case 4: {
                        Config.session.showApplications = true;
                        MenuController.instance.openMenu(51);
                        return;
                    }
                    case 6: {
                        // The amount can range from 1 to the hero's current gold; the chosen value
                        // arrives in onPointerReleased under id 115.
                        showAmountPrompt(115, 1, Hero.defaultInstance.gold, "\u027c\u027d", "Сколько золота перевести в казну клана?");
                        return;
                    }
                    case 8: {
                        showList(116, "Ты действительно хочешь покинуть клан?");
                        return;
                    }
                    case 9: {
                        MenuController.instance.openMenu(80);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 80: {
                if (index != 0) {
                    String name = this.itemNames[index];
                    // Strips the marker character that buildItems adds to marked clans, so
                    // Config.session.clanName holds the bare name for screen 81.
                    if (name.startsWith("\u0384")) {
                        name = name.substring(1);
                    }
                    Config.session.clanName = name;
                    MenuController.instance.openMenu(81);
                    return;
                }
                break;
            }
            case 94: {
                // Entries whose flag is false do nothing when chosen.
                if (this.entries[index][2].equals("true")) {
                    selectedEntryId = Integer.parseInt(this.entries[index][0]);
                    MenuController.instance.openMenu(95);
                    return;
                }
                break;
            }
            case 95: {
                return;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void onPointerReleased(int id, int value) {
        switch (id) {
            case 115: {
                // The amount is saved because the confirmation dialog 114 reports only yes or no;
                // for example, choosing 250 asks "Перевести 250… в казну клана?" and, on yes,
                // sends 250.
                transferAmount = value;
                showList(114, "Перевести " + value + "\u027c\u027d в казну клана?");
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected final void onBack(int id) {
        switch (id) {
            case 115: {
                // Cancelling the amount prompt returns to the main clan screen.
                MenuController.instance.openMenu(48);
                break;
            }
            default: {
                break;
            }
        }
    }
}
