/*
 * Shows a menu whose rows come from the server. Building the list sends one request, then adds a
 * header and the returned names when the reply matches. A single status string is kept, and it is
 * shown both after loading and on each press.
 */
package app.clan;

import app.GameController;
import app.PacketWriter;
import app.anim.MenuScreen;

import java.util.Vector;

public final class SubordinatesMenu extends MenuScreen {

  /**
   * Static, so every instance shares it. It holds the last server text, or the error text.
   */
  private static String message = "";

  public SubordinatesMenu(int screenCmd, int initialScreen, String[] items) {
    super(43, 36, items);
  }

  @Override
  protected final void onPointerPressed(int itemId, int pos) {
    sendInput(message);
  }

  @Override
  protected final Vector buildItems(int menuId) {
    Vector items = super.buildItems(menuId);

    GameController.loadingScreen.show(true);

    PacketWriter request = new PacketWriter();

    // Set to the error text before the request, so any failed or unmatched reply leaves it in
    // place.
    message = "Произошла ошибка!";

    // Row count before the server rows are added; the catch truncates back to it.
    int baseSize = items.size();

    try {

      request.writeInt(4200000);

      GameController.receive(request);

      int packetID;

      if ((packetID = request.input.readInt()) == 4200001) {
        message = request.input.readUTF();

        items.addElement("Подопечные:");

        int n = request.input.readInt();
        for (int i = 0; i < n; i++)
          items.addElement(request.input.readUTF());
      }

    } catch (Exception err) {
      err.printStackTrace();
      // Drops rows added before the failure, so the header never shows with a partial list.
      items.setSize(baseSize);
      message = "Произошла ошибка!";
    }

    GameController.loadingScreen.hide();

    sendInput(message);

    return items;
  }

}
