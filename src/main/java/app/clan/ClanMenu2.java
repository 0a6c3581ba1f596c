package app.clan;

import com.app.files.FileBrowser;

import core.Client;
import core.Notifier;
import core.ProfileSync;
import app.PacketWriter;

import app.game.Hero;

import ui.ListScreen;
import ui.ReturnAction;
import ui.ScreenManager;
import ui.State;

import util.PendingAction;
import util.Text;

import java.io.IOException;
import java.util.Vector;

/**
 * Clan menu (screen 48) plus the clan list (80) and the entry screens 94 and 95. The flags and the
 * treasury and event texts are static, so they keep their values between instances.
 */
public final class ClanMenu2 extends ListScreen {
    private String aboutInfo;
    private static String treasuryInfo = "";
    private static String events = "";
    private String clanTitle;
    private String[] itemDescriptions;
    private String aboutText;
    private String[][] entries;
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
    private static boolean restricted;
    public static boolean canPromote;
    private static int transferAmount;

    public ClanMenu2(int screen, int parent, String[] labels) {
        super(screen, parent, labels);
    }

    public ClanMenu2(int screen, int parent, String title) {
        // The screen and parent arguments are ignored; this constructor always builds screen 48
        // with parent 36.
        super(48, 36, title);
        // One hint per menu item, split on "|", in item order 0 to 9. Items 0, 1, 5 and 7 get
        // their text from onHighlight instead.
        hints = Text.split("Создай свой клан и стань его лидером! Цена |О нас|Установи клану новую иконку.\nОбязательно: png файл 8 на 8 пикселей!\nОна изменится завтра.|Для действий, выбери героя из списка|Кто просится в твой клан.|Казна|Переведи часть своего золота в общую казну клана|События|Уйти из клана навсегда|Посмотри список всех кланов Предела");
    }

    @Override
    protected final void onHighlight(int screen, int index) {
        switch (screen) {
            case 48: {
                switch (index) {
                    case 0: {
                        // The price is read at display time, so a changed Client.clanPrice shows
                        // here and not the shorter hint text.
                        showDescription("Создай свой клан и стань его лидером! Цена " + Client.clanPrice + "\u027e\u027f\r" + "Преимущества клана:\n- низкие налоги\n- бонусы от цитадели\n- общий клановый приват\n- призыв друга к себе\n- помощь при нападении\n- клановая иконка");
                        return;
                    }
                    case 1: {
                        showDescription(this.aboutInfo);
                        return;
                    }
                    case 5: {
                        showDescription(treasuryInfo);
                        return;
                    }
                    case 7: {
                        if (events.length() > 0) {
                            showDescription("События в клане:\r" + events);
                            return;
                        }
                        showDescription("Событий в клане не было");
                        return;
                    }
                    default: {
                        super.onHighlight(screen, index);
                        return;
                    }
                }
            }
            case 80: {
                if (index == 0) {
                    showDescription("Список всех кланов Предела");
                    return;
                }
                // Index 0 is the "Список кланов:" header row, so descriptions are shifted by one.
                showDescription(this.itemDescriptions[index - 1]);
                break;
            }
            case 94: {
                // No header row is added for this screen, so the list index is used directly.
                showDescription(this.entries[index][3]);
                return;
            }
            case 95: {
                if (index == 0) {
                    showDescription(this.headerDescription);
                    return;
                }
                // Index 0 is the header row, so descriptions are shifted by one.
                showDescription(this.itemDescriptions[index - 1]);
                return;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected final Vector buildItems(int screen) {
        Vector list = super.buildItems(screen);
        switch (screen) {
            case 48: {
                Client.loader.show(true);
                PacketWriter request = new PacketWriter();
                try {
                    request.output.writeInt(4410000);
                    Client.send(request);
                    if (request.input.readInt() == 4410001) {
                        // Hidden items are cleared before each rebuild, so a change of membership
                        // or rights shows on the next load.
                        resetHidden();
                        // The reads below must follow the server's field order exactly. Skipping
                        // or reordering any read misaligns every later field.
                        if (inClan = request.input.readBoolean()) {
                            // already in a clan: no "create clan" entry
                            hideItem(0);
                            isLeader = request.input.readBoolean();
                            isDeputy = request.input.readBoolean();
                            isOfficer = request.input.readBoolean();
                            canInvite = request.input.readBoolean();
                            canKick = request.input.readBoolean();
                            restricted = request.input.readBoolean();
                            canPromote = request.input.readBoolean();
                            canAccept = request.input.readBoolean();
                            // Item 2 is the clan icon upload, offered only to officers and the
                            // leader.
                            if (!isOfficer && !isLeader) {
                                hideItem(2);
                            }
                            // The treasury and event strings are sent only when not restricted.
                            // When restricted, the old static values remain but items 5 and 7 are
                            // hidden.
                            if (!restricted) {
                                treasuryInfo = request.input.readUTF();
                                events = request.input.readUTF();
                            } else {
                                hideItem(4);
                                hideItem(5);
                                hideItem(7);
                            }
                            // the leader cannot leave the clan
                            if (isLeader) {
                                hideItem(8);
                            }
                            this.clanTitle = request.input.readUTF();
                            this.aboutInfo = request.input.readUTF();
                            // These two ints are not used but must still be consumed to reach the
                            // rating.
                            request.input.readInt();
                            request.input.readInt();
                            clanRating = request.input.readInt();
                            clanPoints = request.input.readInt();
                            this.aboutText = request.input.readUTF();
                        } else {
                            hideItem(1);
                            hideItem(2);
                            hideItem(3);
                            hideItem(4);
                            hideItem(5);
                            hideItem(6);
                            hideItem(7);
                            hideItem(8);
                        }
                        // The list is built again after hiding, because the first build came
                        // before the reply was read.
                        list = super.buildItems(screen);
                    } else {
                        ScreenManager.instance.controller.onServerError();
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                // Runs after the catch too, so the loader is hidden even when the read fails.
                Client.loader.hide();
                break;
            }
            case 80: {
                Client.loader.show(true);
                PacketWriter request = new PacketWriter();
                try {
                    request.output.writeInt(6400000);
                    Client.send(request);
                    if (request.input.readInt() == 6400001) {
                        int count = request.input.readInt();
                        list.addElement("Список кланов:");
                        // Sized by the server's count. A count of zero leaves only the header row.
                        this.itemDescriptions = new String[count];
                        for (int i = 0; i < count; ++i) {
                            // marked clans are shown with a leading marker character
                            if (request.input.readBoolean()) {
                                list.addElement("\u0384" + request.input.readUTF());
                            } else {
                                list.addElement(request.input.readUTF());
                            }
                            this.itemDescriptions[i] = request.input.readUTF();
                        }
                    } else {
                        ScreenManager.instance.controller.onServerError();
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                Client.loader.hide();
                break;
            }
            case 94: {
                Client.loader.show(true);
                PacketWriter request = new PacketWriter();
                try {
                    request.output.writeInt(8210000);
                    Client.send(request);
                    if (request.input.readInt() == 8210001) {
                        int count = request.input.readInt();
                        this.entries = new String[count][];
                        for (int i = 0; i < count; ++i) {
                            // id, title, selectable flag, description
                            this.entries[i] = new String[4];
                            this.entries[i][0] = String.valueOf(request.input.readInt());
                            this.entries[i][1] = String.valueOf(request.input.readUTF());
                            // The flag is kept as "true" or "false", the text onSelect compares
                            // against.
                            this.entries[i][2] = String.valueOf(request.input.readBoolean());
                            this.entries[i][3] = String.valueOf(request.input.readUTF());
                            list.addElement(this.entries[i][1]);
                        }
                    } else {
                        ScreenManager.instance.controller.onServerError();
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                Client.loader.hide();
                break;
            }
            case 95: {
                Client.loader.show(true);
                PacketWriter request = new PacketWriter();
                try {
                    request.output.writeInt(8220000);
                    // Set in onSelect from screen 94 before this screen opens.
                    request.output.writeInt(selectedEntryId);
                    Client.send(request);
                    if (request.input.readInt() == 8220001) {
                        String header = request.input.readUTF();
                        this.headerDescription = request.input.readUTF();
                        int count = request.input.readInt();
                        // The header takes index 0, ahead of the described rows.
                        list.addElement(header);
                        this.itemDescriptions = new String[count];
                        for (int i = 0; i < count; ++i) {
                            list.addElement(request.input.readUTF());
                            this.itemDescriptions[i] = request.input.readUTF();
                        }
                    } else {
                        ScreenManager.instance.controller.onServerError();
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                Client.loader.hide();
                break;
            }
            default: {
                break;
            }
        }
        return list;
    }

    @Override
    protected final void onConfirm(int id, boolean accepted) throws IOException {
        switch (id) {
            case 114: {
                if (accepted) {
                    int amount = transferAmount;
                    // A local check before the request. The server may still refuse with 4480012.
                    if (amount > Hero.defaultInstance.gold) {
                        Notifier.instance.show("Не хватает золота!", 2000);
                    } else {
                        Client.loader.show(true);
                        PacketWriter request = new PacketWriter();
                        request.writeInt(4480010);
                        request.output.writeInt(amount);
                        Client.send(request);
                        try {
                            // Result codes other than the two below produce no message.
                            int result = request.input.readInt();
                            if (result == 4480011) {
                                ProfileSync.instance.update(request.input);
                                Notifier.instance.show("Золото переведено!", 3000);
                            } else if (result == 4480012) {
                                Notifier.instance.show("Не хватает золота!", 2000);
                            }
                        }
                        catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        Client.loader.hide();
                    }
                }
                // The menu is reopened whether or not the transfer was accepted, so it reloads
                // from the server.
                ScreenManager.instance.open(48);
                return;
            }
            case 116: {
                if (accepted) {
                    Client.sendAction(id);
                }
                ScreenManager.instance.open(48);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected final void onTextEntered(int id, boolean accepted, String text) {
        // The id is not checked, so every accepted text entry on this screen is sent with code
        // 4460000.
        if (accepted) {
            Client.loader.show(true);
            PacketWriter request = new PacketWriter();
            try {
                request.writeInt(4460000);
                request.output.writeUTF(text);
                Client.send(request);
                // Only a success reply reopens the menu. Otherwise the current screen stays after
                // the loader hides.
                if (request.input.readInt() == 4460001) {
                    ProfileSync.instance.update(request.input);
                    ScreenManager.instance.open(48);
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            Client.loader.hide();
            return;
        }
        ScreenManager.instance.open(48);
    }

    @Override
    protected final void onSelect(int screen, int index) {
        switch (screen) {
            case 48: {
                switch (index) {
                    case 0: {
                        // The level is checked before the price, so a low-level hero never reaches
                        // the payment dialog.
                        if (Hero.defaultInstance.level < Client.clanMinLevel) {
                            showMessage("Нужно быть уровня " + Client.clanMinLevel);
                            return;
                        }
                        if (Hero.defaultInstance.crystals < Client.clanPrice) {
                            // When crystals are short, the payment dialog runs and afterwards
                            // returns to this screen.
                            PaymentDialog.show(new PendingAction(new ReturnAction(this), 0), Client.clanPrice);
                            return;
                        }
                        new Prompt().requestText(49, "Напишите имя клана", "");
                        return;
                    }
                    case 1: {
                        // Other members can read the about text on highlight but not edit it.
                        if (!isLeader && !isOfficer) {
                            return;
                        }
                        askText(183, "Напиши текст о клане", this.aboutText, Client.clanTextMaxLength);
                        return;
                    }
                    case 2: {
                        FileBrowser.reset();
                        State.current.filePath = "";
                        ScreenManager.instance.open(215);
                        return;
                    }
                    case 3: {
                        // Items 3 and 4 open the same screen 51. This flag chooses which list it
                        // shows.
                        State.current.showApplicants = false;
                        ScreenManager.instance.open(51);
                        return;
                    }
                    case 4: {
                        State.current.showApplicants = true;
                        ScreenManager.instance.open(51);
                        return;
                    }
                    case 6: {
                        // The amount ranges from 1 to the current gold. The value arrives in
                        // onNumberEntered under id 115.
                        askNumber(115, 1, Hero.defaultInstance.gold, "\u027c\u027d", "Сколько золота перевести в казну клана?");
                        return;
                    }
                    case 8: {
                        askConfirm(116, "Ты действительно хочешь покинуть клан?");
                        return;
                    }
                    case 9: {
                        ScreenManager.instance.open(80);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 80: {
                if (index != 0) {
                    String name = this.items[index];
                    // Marked clans carry the marker as their first character in the label. It is
                    // stripped so only the clan name is stored.
                    if (name.startsWith("\u0384")) {
                        name = name.substring(1);
                    }
                    State.current.selectedClan = name;
                    ScreenManager.instance.open(81);
                    return;
                }
                break;
            }
            case 94: {
                // Only rows flagged selectable open screen 95.
                if (this.entries[index][2].equals("true")) {
                    selectedEntryId = Integer.parseInt(this.entries[index][0]);
                    ScreenManager.instance.open(95);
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
    public final void onNumberEntered(int id, int value) {
        switch (id) {
            case 115: {
                // Kept until the confirmation with id 114 arrives, because onConfirm receives no
                // amount.
                transferAmount = value;
                askConfirm(114, "Перевести " + value + "\u027c\u027d в казну клана?");
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected final void onNumberCancelled(int id) {
        switch (id) {
            case 115: {
                // A cancelled amount entry returns to the clan menu.
                ScreenManager.instance.open(48);
                break;
            }
            default: {
                break;
            }
        }
    }
}
