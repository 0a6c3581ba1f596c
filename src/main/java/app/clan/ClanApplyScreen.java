/*
 * Builds and handles a clan menu with two views, keyed 51 and 81. View 51 lists applications or
 * friends, and view 81 shows a clan's summary, its members and an entry for applying. buildItems
 * sends a request through GameController.receive, stores the reply's entries in the shared
 * Config.session.applicants array and adds one text line per entry. The pointer handlers then
 * index that array by list position, so buildItems must have filled it for the same view first.
 * Confirmations come back through onItemToggle, which sends the action and then reopens view 51 or
 * 81 so its list is fetched again.
 */
package app.clan;

import app.GameController;
import app.PacketWriter;
import app.EventQueue;
import app.anim.Config;
import app.anim.ItemInfo;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.anim.PendingCleanup;
import app.core.DeferredIntCall;
import app.game.Player;

import java.util.Vector;

public final class ClanApplyScreen extends MenuScreen {
    /**
     * Set from the view 81 reply and shown when list item 1 is pressed; stays empty until a
     * successful reply arrives.
     */
    private String summaryText = "";

    public ClanApplyScreen(int dx, int dy, String[] source) {
        super(dx, dy, source);
    }

    @Override
    protected final Vector buildItems(int selId) {
        Vector items = super.buildItems(selId);
        switch (selId) {
        case 51:
            // The loading screen is hidden after the try/catch, so it is also hidden when a read
            // throws and the exception is caught.
            GameController.loadingScreen.show(true);
            PacketWriter dout = new PacketWriter();

            try {
                // The request code depends on showApplications; either matching success code is
                // accepted below.
                if (Config.session.showApplications) {
                    dout.writeInt(4470000);
                } else {
                    dout.writeInt(4440000);
                }

                GameController.receive(dout);
                int response = dout.input.readInt();
                if (response == 4440001 || response == 4470001) {
                    // The entry count comes from the reply; a count of zero leaves only the
                    // heading line.
                    Config.session.applicants = new ItemInfo[dout.input.readInt()];
                    int ix = 0;

                    while (ix < Config.session.applicants.length) {
                        Config.session.applicants[ix] = new ItemInfo(dout.input);
                        ++ix;
                    }

                    if (Config.session.showApplications) {
                        items.addElement("Заявки:");
                    } else {
                        items.addElement("Друзья:");
                    }

                    // The heading sits at index 0, so applicant k appears at list index k+1, which
                    // the handlers undo with iy - 1.
                    for (ix = 0; ix < Config.session.applicants.length; ++ix) {
                        items.addElement("(" + Integer.toString(Config.session.applicants[ix].typeId) + ")" + Config.session.applicants[ix].name);
                    }
                }

                // This reply adds only a "Назад" line and leaves the applicants array as it was.
                if (response == 4341002) {
                    items.addElement("Назад");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            GameController.loadingScreen.hide();
            break;
        case 81:
            this.openShop();
            if (Player.defaultInstance.dead) {
                this.addSelection(0);
            }

            // items is taken again from the base after openShop and addSelection have run.
            items = super.buildItems(selId);
            GameController.loadingScreen.show(true);
            dout = new PacketWriter();
            try {
                dout.output.writeInt(6500000);
                dout.output.writeUTF(Config.session.clanName);
                GameController.receive(dout);
                int response = dout.input.readInt();

                // The summary string, the count and the entries are read in this order, matching
                // the reply layout.
                if (response == 6500001) {
                    this.summaryText = dout.input.readUTF();
                    Config.session.applicants = new ItemInfo[dout.input.readInt()];

                    for (int ix = 0; ix < Config.session.applicants.length; ++ix) {
                        Config.session.applicants[ix] = new ItemInfo(dout.input);
                    }

                    items.addElement("\u027e\u027fДать заявку");
                    // With 3 applicants the list is: 0 the apply entry, 1 "Всего 3 человек:", and
                    // 2 to 4 the applicants; tapping index 4 shows applicants[2].
                    items.addElement("Всего " + Config.session.applicants.length + " человек:");
                    for (int ix = 0; ix < Config.session.applicants.length; ++ix) {
                        items.addElement("(" + Integer.toString(Config.session.applicants[ix].typeId) + ")" + Config.session.applicants[ix].name);
                    }
                } else {
                    // On any other reply code, prepareTop is called on the menu screens and no
                    // extra items are added.
                    MenuController.instance.screens.prepareTop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            GameController.loadingScreen.hide();
        }

        return items;
    }

    @Override
    protected final void onPointerPressed(int ix, int iy) {
        switch (ix) {
        case 51:
            this.hideHelp();
            // Index 0 is the heading; its help text depends on the view mode and, for
            // applications, on the player's rights.
            if (iy == 0) {
                if (Config.session.showApplications) {
                    // Holding either the interrogator or the treasurer right is enough to act on
                    // applications.
                    if (!ClanRights.isInterrogator
                            && !ClanRights.isTreasurer) {
                        this.sendInput("У тебя недостаточно прав, чтобы принимать заявки, ты можешь только смотреть кто просится в клан");
                        return;
                    }

                    this.sendInput("Для действий, выбери заявку из списка");
                } else {
                    this.sendInput("Для действий, выбери героя из списка");
                }

                return;
            }

            this.sendInput(Config.session.applicants[iy - 1].title);
            this.applyPose(Config.session.applicants[iy - 1].payload);
            return;
        case 81:
            this.hideHelp();
            if (iy == 0) {
                this.sendInput("Подай заявку на вступление в клан. Цена " + GameController.upgradeStep + "\u027e\u027f\r"
                        + "Преимущества клана:\n" + "- низкие налоги\n" + "- бонусы от цитадели\n"
                        + "- общий клановый приват\n" + "- призыв друга к себе\n" + "- помощь при нападении\n"
                        + "- клановая иконка");
            } else {
                if (iy == 1) {
                    this.sendInput(this.summaryText);
                    return;
                }

                // Index 1 is the member-count line, so applicants start at index 2.
                this.sendInput(Config.session.applicants[iy - 2].title);
                this.applyPose(Config.session.applicants[iy - 2].payload);
            }
        default:
        }
    }

    @Override
    protected final void onItemToggle(int selId, boolean isSelected) {
        switch (selId) {
        case 53:
            // Taking in the applicant picked in the list (Config.Session.playerId).
            if (isSelected) {
                // The action is sent only when confirmed, but menu 51 is reopened either way,
                // which rebuilds the list from a fresh request.
                GameController.sendAction(selId);
            }
            MenuController.instance.openMenu(51);
            return;
        case 113:
            if (isSelected) {
                GameController.loadingScreen.show(true);
                PacketWriter dout = new PacketWriter();

                try {
                    // The request carries the clan name; on the success code the rest of the reply
                    // is handed to EventQueue as events.
                    dout.writeInt(4430000);
                    dout.output.writeUTF(Config.session.clanName);
                    GameController.receive(dout);
                    if (dout.input.readInt() == 4430001) {
                        EventQueue.instance.readEvents(dout.input);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.showHint("Произошла ошибка!");
                }

                GameController.loadingScreen.hide();
            }

            // Reopening view 81 runs buildItems again, so the member list and summary are
            // refetched after applying.
            MenuController.instance.openMenu(81);
        default:
        }
    }

    @Override
    protected final void onPointerDragged(int ix, int iy) {
        switch (ix) {
        case 51:
            if (iy > 0) {
                // The chosen applicant's rank is stored in the static Config.Session.playerId
                // before any prompt, so the later case 53 action refers to this entry.
                Config.Session.playerId = Config.session.applicants[iy - 1].rank;
                if (Config.session.showApplications) {
                    // Without either right, nothing opens and the drag only records the selection.
                    if (!Config.session.showApplications || !ClanRights.isInterrogator
                            && !ClanRights.isTreasurer) {
                        break;
                    }

                    this.showList(53, "Принять этого героя в клан?");
                } else {
                    // In friend mode, selecting an entry opens menu 55 instead of a confirmation.
                    MenuController.instance.openMenu(55);
                }
            }
            break;
        case 81:
            if (iy == 0) {
                // The level check runs before the price check, so a player who lacks both sees
                // only the level hint.
                if (Player.defaultInstance.level < GameController.maxDrop) {
                    this.showHint("Нужно быть уровня " + GameController.maxDrop);
                    return;
                }

                if (Player.defaultInstance.crystals < GameController.upgradeStep) {
                    // The payment prompt is shown instead of the confirmation when crystals are
                    // below the price.
                    ShopScreen.promptCrystals(new DeferredIntCall(new PendingCleanup(this), 0), GameController.upgradeStep);
                    return;
                }

                // Confirming this list lands in onItemToggle case 113, which sends the
                // application.
                this.showList(113, "Уверен что хочешь подать заявку в клан " + Config.session.clanName
                        + "? Это будет стоить " + GameController.upgradeStep + "\u027e\u027f");
            }
        default:
        }
    }
}
