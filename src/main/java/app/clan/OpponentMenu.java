/*
 * A menu that fetches a list of battles from the server, shows it under a heading row, and acts on
 * the chosen battle. buildItems fills Config.Session.battles while a loading screen is shown. The
 * press and drag handlers then index that array with itemIndex - 1, since row 0 is the heading.
 */
package app.clan;

import app.GameController;
import app.PacketWriter;

import app.anim.Config;
import app.anim.ItemInfo;
import app.anim.MenuScreen;

import app.game.Pose;

import app2.NetworkFacade;

import java.util.Vector;

public final class OpponentMenu extends MenuScreen {
    public OpponentMenu(int screenId, int layout, String[] items) {
        super(64, 36, items);
    }

    @Override
    protected final void onPointerPressed(int screenId, int itemIndex) {
        hideHelp();
        // Row 0 is the heading or the single fallback row, so it shows a fixed hint instead of a
        // battle.
        if (itemIndex == 0) {
            this.sendInput("\u0427\u0442\u043e\u0431\u044b \u043f\u043e\u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u0431\u043e\u0439, \u0432\u044b\u0431\u0435\u0440\u0438 \u0435\u0433\u043e \u0438\u0437 \u0441\u043f\u0438\u0441\u043a\u0430");
        } else {
            // Row n maps to battles[n - 1]: that battle's title is sent as input and its pose is
            // applied.
            this.sendInput(Config.Session.battles[itemIndex - 1].title);
            this.applyPose(Config.Session.battles[itemIndex - 1].payload);
        }
    }

    @Override
    protected final Vector buildItems(int screenId) {
        Vector items = super.buildItems(screenId);
        GameController.loadingScreen.show(true);
        PacketWriter pw = new PacketWriter();
        try {
            // Sends request code 4623000; the reply is then read from the same writer's input.
            pw.writeInt(4623000);
            GameController.receive(pw);
            int type = pw.input.readInt();
            // Any reply code other than 4623001 or 4624001 adds only one fixed row and leaves the
            // stored battles untouched.
            if (type != 4623001 && type != 4624001) {
                items.addElement("\u041d\u0430\u0437\u0430\u0434");
            } else {
                Config.Session.battles = new ItemInfo[pw.input.readInt()];
                for (int i = 0; i < Config.Session.battles.length; ++i) {
                    // Each battle in the reply is two UTF strings, a pose, an int rank, then two
                    // more UTF strings, read in that order.
                    Config.Session.battles[i] = new ItemInfo(pw.input.readUTF(), pw.input.readUTF(), 0, new Pose(pw.input));
                    Config.Session.battles[i].rank = pw.input.readInt();
                    Config.Session.battles[i].hint = pw.input.readUTF();
                    Config.Session.battles[i].tooltip = pw.input.readUTF();
                }
                items.addElement("\u0411\u043e\u0438:");
                for (int i = 0; i < Config.Session.battles.length; ++i) {
                    items.addElement(Config.Session.battles[i].name + " " + Config.Session.battles[i].hint);
                }
            }
        } catch (Exception e) {
            // A read failure is only printed: rows added so far remain, and the loading screen is
            // still hidden below.
            e.printStackTrace();
        }
        GameController.loadingScreen.hide();
        return items;
    }

    @Override
    protected final void onPointerDragged(int screenId, int itemIndex) {
        // Row 0 has no battle; other rows pass that battle's tooltip string to
        // NetworkFacade.login.
        if (itemIndex > 0) {
            NetworkFacade.login(Config.Session.battles[itemIndex - 1].tooltip);
        }
    }
}
