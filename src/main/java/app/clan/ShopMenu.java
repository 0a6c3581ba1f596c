/*
 * Lists stages in one of two layouts, chosen by Config.Session.raceChangeMode. In that mode each
 * stage gives one row for the player's hunger value. Choosing a row shows a confirmation priced at
 * costStep, or a crystal prompt when the player has fewer crystals. Otherwise each stage gives two
 * rows, variants 0 and 1, and choosing one stores the stage and variant in GameController and
 * opens HeroSetupMenu. buildItems fills row text and labels as parallel vectors, and both pointer
 * handlers map a row back to its stage in the same way.
 */
package app.clan;

import app.GameController;
import app.EventQueue;
import app.MessageOverlay;
import app.PacketWriter;

import app.anim.Config;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.anim.PendingCleanup;

import app.core.DeferredIntCall;

import app.game.Player;
import app.game.Stage;

import java.io.IOException;
import java.util.Vector;

public final class ShopMenu extends MenuScreen {
    /**
     * The superclass always gets screen id 2 and layout 1; only the items come from the caller.
     */
    public ShopMenu(int screenId, int layout, String[] items) {
        super(2, 1, items);
    }

    @Override
    protected final Vector buildItems(int screenId) {
        Vector items = super.buildItems(screenId);
        // labels is rebuilt on each call with one entry per stage row, which onPointerPressed
        // reads by row index.
        this.labels = new Vector();
        openShop();
        Stage st;
        if (Config.Session.raceChangeMode) {
            for (int i = 0; i < Stage.all.length; i++) {
                st = Stage.all[i];
                // One row per stage, using the name and label at the player's hunger index.
                items.addElement(st.names[Player.defaultInstance.hunger]);
                this.labels.addElement(st.labels[Player.defaultInstance.hunger]);
                // A stage that is not looping has its row marked with addSelection.
                if (!st.looping) this.addSelection(items.size() - 1);
            }
        } else {
            for (int i = 0; i < Stage.all.length; i++) {
                st = Stage.all[i];
                // Two rows per stage, variant 0 then variant 1, so stage k fills labels 2k and
                // 2k+1.
                items.addElement(st.names[0]);
                items.addElement(st.names[1]);
                this.labels.addElement(st.labels[0]);
                this.labels.addElement(st.labels[1]);
                if (!st.looping) {
                    // Both rows of a non-looping stage are marked, addressed from the current end
                    // of the list.
                    this.addSelection(items.size() - 2);
                    this.addSelection(items.size() - 1);
                }
            }
        }
        return items;
    }

    // In the two-column list each stage has two cells: the cell index / 2
    // picks the stage and its parity picks the variant.
    @Override
    protected final void onPointerPressed(int screenId, int itemIndex) {
        // The label is read at the row index directly; only the pose needs the stage mapping. For
        // example, row 5 in the two-row layout is stage 2, variant 1.
        String title = this.labels.elementAt(itemIndex).toString();
        this.sendInput(title);
        if (Config.Session.raceChangeMode) {
            this.applyPose(Stage.all[itemIndex].buildPose(Player.defaultInstance.hunger));
        } else {
            this.applyPose(Stage.all[itemIndex / 2].buildPose(itemIndex % 2));
        }
    }

    @Override
    protected final int getDefaultIndex(int screenId) {
        if (Config.Session.raceChangeMode) {
            // This mode always reports 37, the same menu id onItemToggle opens.
            return 37;
        }
        return super.getDefaultIndex(screenId);
    }

    @Override
    protected final void onItemToggle(int screenId, boolean selected) throws IOException {
        switch(screenId) {
            // Screen 108 is the confirmation opened from onPointerDragged; on confirm the crystal
            // count is checked again before the request is sent.
            case 108:
                if (selected) {
                    if (Player.defaultInstance.crystals >= GameController.costStep) {
                        GameController.loadingScreen.show(true);
                        PacketWriter pw = new PacketWriter();
                        pw.writeInt(1457200);
                        // The request carries GameController.coins, which onPointerDragged set to
                        // the chosen stage index.
                        pw.output.writeInt(GameController.coins);
                        GameController.receive(pw);
                        try {
                            // Reply 1457201 hands the rest of the reply to EventQueue; 1457202
                            // shows a fixed message for 2000 ms; any other code is ignored.
                            switch(pw.input.readInt()) {
                                case 1457201:
                                    EventQueue.instance.readEvents(pw.input);
                                    break;
                                case 1457202:
                                    MessageOverlay.instance.showMessageFor("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 2000);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        GameController.loadingScreen.hide();
                    } else {
                        // With too few crystals the crystal prompt opens and the method returns
                        // without opening menu 37.
                        ShopScreen.promptCrystals(new DeferredIntCall(new PendingCleanup(this), 0), GameController.costStep);
                        return;
                    }
                }
                // Reached on a decline and after the request, whether or not the reply was read.
                MenuController.instance.openMenu(37);
                break;
            default:
        }
    }

    @Override
    protected final void onPointerDragged(int screenId, int itemIndex) {
        // group is the stage index and sel the variant, mapped the same way as in
        // onPointerPressed.
        int group;
        int sel;
        if (Config.Session.raceChangeMode) {
            group = itemIndex;
            sel = Player.defaultInstance.hunger;
        } else {
            group = itemIndex / 2;
            sel = itemIndex % 2;
        }
        if (Config.Session.raceChangeMode) {
            // Choosing the stage equal to the player's race only shows a message.
            if (group == Player.defaultInstance.race) {
                MessageOverlay.instance.showMessageFor("\u042d\u0442\u043e \u0442\u0432\u043e\u044f \u0440\u0430\u0441\u0430", 4000);
            } else {
                // coins holds the chosen stage index for the request that onItemToggle builds for
                // screen 108.
                GameController.coins = group;
                if (Player.defaultInstance.crystals >= GameController.costStep) {
                    // Opens confirmation screen 108 with a prompt that includes costStep.
                    this.showList(108, "\u0426\u0435\u043d\u0430 " + Integer.toString(GameController.costStep) + "\u027e\u027f. \u0421\u043c\u0435\u043d\u0438\u0442\u044c \u0440\u0430\u0441\u0443 \u0433\u0435\u0440\u043e\u044f?");
                } else {
                    ShopScreen.promptCrystals(new DeferredIntCall(new PendingCleanup(this), 0), GameController.costStep);
                }
            }
        } else {
            // Outside that mode the stage goes into coins and the variant into pendingActions
            // before HeroSetupMenu opens.
            GameController.coins = group;
            GameController.pendingActions = sel;
            new HeroSetupMenu().show();
        }
    }
}
