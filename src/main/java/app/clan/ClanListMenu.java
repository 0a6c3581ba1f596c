/*
 * Shows the clan list fetched from the server and routes picks from it. buildItems sends request
 * 7940000 and, on reply 7940001, reads a count and then that many ItemInfo records into
 * Config.session.infos, which both pointer handlers index by row. A press shows the entry's title
 * and applies its payload; a drag stores the entry's rank as session.memberId and opens menu 88.
 */
package app.clan;

import app.GameController;
import app.MessageOverlay;
import app.PacketWriter;
import app.anim.Config;
import app.anim.ItemInfo;
import app.anim.MenuController;
import app.anim.MenuScreen;

import java.util.Vector;

public final class ClanListMenu extends MenuScreen {
    public ClanListMenu(int id, int parentId, String[] items) {
        // The id and parentId arguments are not passed on; the screen is always menu 87 under
        // parent 36.
        super(87, 36, items);
    }

    @Override
    protected final void onPointerPressed(int menuId, int index) {
        this.sendInput(Config.session.infos[index].title);
        this.applyPose(Config.session.infos[index].payload);
    }

    @Override
    protected final Vector buildItems(int menuId) {
        Vector items = super.buildItems(menuId);
        GameController.loadingScreen.show(true);
        PacketWriter packet = new PacketWriter();

        try {
            packet.writeInt(7940000);
            GameController.receive(packet);
            int response;
            // Any other reply leaves infos as it was, and the list keeps only the inherited items.
            if ((response = packet.input.readInt()) == 7940001) {
                Config.session.infos = new ItemInfo[packet.input.readInt()];

                for(int i = 0; i < Config.session.infos.length; ++i) {
                    Config.session.infos[i] = new ItemInfo(packet.input);
                }

                for(int i = 0; i < Config.session.infos.length; ++i) {
                    // A record with typeId 3 and name Wolves appears as (3)Wolves.
                    items.addElement("(" + Integer.toString(Config.session.infos[i].typeId) + ")" + Config.session.infos[i].name);
                }
            }
        } catch (Exception e) {
            // Errors are printed and swallowed; the loading screen is still hidden below.
            e.printStackTrace();
        }

        GameController.loadingScreen.hide();
        return items;
    }

    @Override
    protected final int getDefaultIndex(int menuId) {
        // Returns -2 instead of the inherited default while the message overlay has forceRedraw
        // set.
        if (MessageOverlay.instance.forceRedraw) {
            return -2;
        }

        return super.getDefaultIndex(menuId);
    }

    @Override
    protected final void onPointerDragged(int menuId, int index) {
        Config session = Config.session;
        // rank is stored as the member id that ClanMemberMenu compares with the player's id.
        session.memberId = session.infos[index].rank;
        MenuController.instance.openMenu(88);
    }
}
