/*
 * Acts on the clan member picked in menu 87, whose id arrives through Config.session.memberId. A
 * drag on entry 0, 1 or 2 opens confirm dialog 146, 147 or 148, and onItemToggle runs the matching
 * request when that dialog answers. Kick (146) and leave (148) both send 7920000 with a target id,
 * while promote (147) sends 7930000. A reply of 7920002 or 7930002 shows a failure message, and
 * each confirmed path then reopens menu 36 or 87.
 */
package app.clan;

import app.GameController;
import app.MessageOverlay;
import app.PacketWriter;
import app.anim.Config;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.game.Player;

import java.util.Vector;

public final class ClanMemberMenu extends MenuScreen {
    public ClanMemberMenu(int id, int parentId, String title) {
        // The arguments are not passed on; the screen is fixed as menu 88 under parent 87.
        super(88, 87, title);
    }

    @Override
    protected final void onPointerPressed(int menuId, int index) {
        switch(index) {
            case 0:
                // A press only echoes the entry's label text; the actions themselves start from
                // onPointerDragged.
                this.sendInput("Выгнать из отряда");
                return;
            case 1:
                this.sendInput("Сделать лидером отряда");
                return;
            case 2:
                this.sendInput("Покинуть отряд");
            default:
        }
    }

    @Override
    protected final Vector buildItems(int menuId) {
        this.openShop();
        // the kick and promote entries are hidden unless kind is 1 and another member is picked
        if (Player.defaultInstance.kind != 1 || Config.session.memberId == Player.defaultInstance.id) {
            this.addSelection(0);
            this.addSelection(1);
        }
        return super.buildItems(menuId);
    }

    @Override
    protected final void onItemToggle(int dialogId, boolean confirmed) {
        // Holds the member set when an entry in menu 87 was dragged.
        int memberId = Config.session.memberId;
        int response;
        switch(dialogId) {
            case 146:
            case 148:
                if (dialogId == 148) {
                    // Leaving sends the same request as kicking, with the player's own id as the
                    // target.
                    memberId = Player.defaultInstance.id;
                }

                if (confirmed) {
                    GameController.loadingScreen.show(true);
                    PacketWriter packet = new PacketWriter();

                    try {
                        packet.writeInt(7920000);
                        packet.output.writeInt(memberId);
                        GameController.receive(packet);
                        // When the target was the player's own id, as with leaving, a 7920001
                        // reply also sets the local kind to 2 and phase to -1.
                        if ((response = packet.input.readInt()) == 7920001) {
                            if (memberId == Player.defaultInstance.id) {
                                Player.defaultInstance.kind = 2;
                                Player.defaultInstance.phase = -1;
                            }
                        } else if (response == 7920002) {
                            // Replies other than 7920001 and 7920002 produce no message.
                            MessageOverlay.instance.showMessageFor("Провал!", 3000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    GameController.loadingScreen.hide();
                    // Menu 36 opens after any confirmed kick or leave, whether it succeeded,
                    // failed or threw.
                    MenuController.instance.openMenu(36);
                    return;
                }

                // Declining returns to the clan list, menu 87.
                MenuController.instance.openMenu(87);
                return;
            case 147:
                // A request naming the player's own id is never sent here; declining or picking
                // oneself falls through to default, which opens no menu.
                if (confirmed && memberId != Player.defaultInstance.id) {
                    GameController.loadingScreen.show(true);
                    PacketWriter packet = new PacketWriter();

                    try {
                        packet.writeInt(7930000);
                        packet.output.writeInt(memberId);
                        GameController.receive(packet);
                        // Success is silent; only 7930002 produces the failure message.
                        if ((response = packet.input.readInt()) == 7930002) {
                            MessageOverlay.instance.showMessageFor("Провал!", 3000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    GameController.loadingScreen.hide();
                    MenuController.instance.openMenu(87);
                    return;
                }

            default:
        }
    }

    @Override
    protected final void onPointerDragged(int menuId, int index) {
        switch(index) {
            case 0:
                // The dialog ids chosen here are the cases onItemToggle switches on.
                this.showList(146, "Выгнать из отряда?");
                return;
            case 1:
                this.showList(147, "Сделать лидером отряда?");
                return;
            case 2:
                this.showList(148, "Покинуть отряд?");
            default:
        }
    }
}
