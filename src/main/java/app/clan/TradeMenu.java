/*
 * Runs a trade with another player over three list screens: the deal, a picker for your own items,
 * and the list of open deals. Each list is paired with numeric inputs and yes/no prompts. For each
 * list screen, buildItems fills a parallel vector (optionList, itemList or dealList) whose
 * positions match the rows, and the pointer handlers look a row up by position in it. Actions that
 * change the deal send one request through GameController.receive, pass the reply's events to
 * EventQueue, then reopen the deal menu so it rebuilds. Call startDeal first, because it sets
 * dealId, partnerId and returnScreen, which all handlers read. Agreement is blocked for 3000 ms
 * after the opponent's connectedSince.
 */
package app.clan;

import app.EventQueue;
import app.GameController;
import app.MessageOverlay;
import app.PacketWriter;
import app.anim.MenuController;
import app.anim.MenuScreen;
import app.core.GameUtils;
import app.core.MathUtil;
import app.core.Pair;
import app.game.Hero;
import app.game.MobType;
import app.game.battle.BattleMatch;
import app.game.battle.BattleSide;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Окно сделки (обмена) с другим игроком.
 */
public final class TradeMenu extends MenuScreen {

  /**
   * Single shared instance; the constructor is private.
   */
  public static final TradeMenu INSTANCE = new TradeMenu();

  /**
   * Screen and prompt ids that the switch handlers dispatch on. 239, 243 and 245 are the list
   * screens handed to the constructor.
   */
  private static final int ID_DEAL_MENU = 239;

  private static final int ID_GOLD_INPUT = 240;

  private static final int ID_ASK_CANCEL_DEAL = 241;

  private static final int ID_ASK_REMOVE_ITEM = 242;

  private static final int ID_SELL_ITEM_MENU = 243;

  private static final int ID_ITEM_COUNT_INPUT = 244;

  private static final int ID_DEAL_LIST = 245;

  private static final int ID_WAIT_DEALER_MENU = 250;

  /**
   * Marker objects stored in optionList and compared by reference, so a row's action is found
   * without comparing text. ITEM_PICK and RECEIVE_ITEM_PICK are wrapped in a Pair together with
   * the item.
   */
  private static final Object HEADER_OFFER = new Object();

  private static final Object ACTION_SELL = new Object();

  private static final Object ACTION_ADD_ITEM = new Object();

  private static final Object ITEM_PICK = new Object();

  private static final Object ACTION_CONFIRM = new Object();

  private static final Object ACTION_CANCEL = new Object();

  private static final Object HEADER_RECEIVE = new Object();

  private static final Object ACTION_GOLD = new Object();

  private static final Object RECEIVE_ITEM_PICK = new Object();

  /**
   * Deal number looked up with findEntryBySlot. While it is negative, building the deal menu first
   * tries to resolve it from partnerId.
   */
  private int dealId = -1;

  /**
   * ID второго участника сделки.
   */
  private int partnerId = -1;

  /**
   * Screen opened when the trade closes; also the deal menu's default index. If negative, hideMenu
   * calls tickPending instead.
   */
  private int returnScreen = -1;

  /**
   * ID предмета
   */
  private int itemId2 = -1;

  /**
   * One BattleMatch per deal-list row, in row order.
   */
  private Vector dealList = new Vector();

  /**
   * One marker per deal-menu row, added in the same order as the row texts.
   */
  private Vector optionList = new Vector();

  /**
   * Only the items that passed the sell filter, so a picker row position indexes this list
   * directly.
   */
  private Vector itemList = new Vector();

  /**
   * Guard countdown in whole seconds at the last rebuild. onItemReady compares against it to
   * rebuild only when the shown number changes.
   */
  private int waitSeconds = 0;

  private TradeMenu() {
    super(new int[] { ID_DEAL_MENU, ID_SELL_ITEM_MENU, ID_DEAL_LIST }, -2, "");
  }

  @Override
  protected final void onPointerPressed(int itemId, int pos) {

    // Only shows a hint for the row at pos; nothing is sent to the server here.
    switch (itemId) {

    case ID_DEAL_MENU: {
      // If the deal is gone, it returns without a hint.
      BattleMatch battle = Hero.defaultInstance.findEntryBySlot(dealId);
      if (battle == null) return;
      BattleSide side = battle.sideById(Hero.defaultInstance.id);
      BattleSide opponent = battle.opponentOf(Hero.defaultInstance.id);

      // pos indexes optionList, which stays in step with the rows of the last build.
      Object code = optionList.elementAt(pos);

      if (code == HEADER_OFFER) {
        sendInput(GameUtils.replacePercent("Твои предложения\nдля %", opponent.teamName));
        return;

      } else if (code == ACTION_SELL) {
        sellGold(side.score, battle);
        return;

      } else if (code == ACTION_ADD_ITEM) {
        sendInput("Нажми, чтобы добавить вещи к обмену");
        return;

      } else if (code == HEADER_RECEIVE) {
        sendInput(GameUtils.replacePercent("%\nдаст взамен", opponent.teamName));
        return;

      } else if (code == ACTION_GOLD) {
        sendInput(GameUtils.replaceCharAll("Ты получишь $\u027c\u027d", '$', new String[] { "" + opponent.score }));
        return;

      } else if (code == ACTION_CONFIRM) {
        sendInput(side.ready
            ? "Ты согласился на обмен на этих условиях.\nНажми, чтобы убрать согласие."
            : "Нажми, чтобы подтвердить обмен на этих условиях");
        return;

      } else if (code == ACTION_CANCEL) {
        sendInput("Нажми, чтобы полностью закрыть сделку");
        return;
      }


      // Item rows of either side carry the MobType in second, and it applies itself to this menu.
      if (code instanceof Pair) {
        Pair pair;
        (((MobType) (pair = (Pair) code).second)).applyTo(this);
        return;
      }
    }
      break;

    case ID_DEAL_LIST: {
      // dealList has the same order as the rows, so pos picks the matching deal.
      BattleMatch enc2 = (BattleMatch) dealList.elementAt(pos);
      sendInput(GameUtils.replacePercent("Нажми для редактирования сделки с %",
        enc2.opponentOf(Hero.defaultInstance.id).teamName));
      return;
    }

    case ID_SELL_ITEM_MENU: {
      // itemList holds only the filtered items, matching the picker rows.
      MobType itm = (MobType) itemList.elementAt(pos);
      itm.applyTo(this);
      return;
    }

    default:
      super.onPointerPressed(itemId, pos);
      break;
    }
  }

  @Override
  protected final int getDefaultIndex(int menuId) {

    switch (menuId) {

    case ID_DEAL_MENU:
      return returnScreen;

    case ID_SELL_ITEM_MENU:
      return ID_DEAL_MENU;

    case ID_DEAL_LIST:
    case ID_WAIT_DEALER_MENU:

      // Returns -2 while the overlay forces a redraw, otherwise screen 36.
      if (MessageOverlay.instance.forceRedraw) {
        return -2;
      }

      return 36;
    }

    return super.getDefaultIndex(menuId);
  }

  @Override
  protected final Vector buildItems(final int itemId) {

    switch (itemId) {

    case ID_DEAL_MENU: {

      if (dealId < 0) {
        // Сделка не задана: ищем её по второму участнику, иначе запрашиваем у сервера
        BattleMatch battle;
        // A local deal with this partner is used if one exists. Otherwise request 4360010 is sent
        // with the partner id. Only reply 4360011 sets dealId; other replies and exceptions show a
        // hint and leave dealId negative.
        if ((battle = Hero.defaultInstance.findEntry(partnerId)) == null) {
          GameController.loadingScreen.show(true);

          GameController.loadingScreen.show(true);

          PacketWriter send0184 = new PacketWriter();

          try {
            send0184.writeInt(4360010);

            final DataOutputStream dos;

            (dos = send0184.output).writeInt(partnerId);

            GameController.receive(send0184);

            int packetID;

            final DataInputStream dis;

            if ((packetID = (dis = send0184.input).readInt()) == 4360011) {
              dealId = dis.readInt();

              EventQueue.instance.readEvents(dis);
            } else if (packetID == 4360017) {
              showHint("Автоотказ от торговли!");

            } else {
              showHint("Сделка невозможна");
            }

          } catch (Exception err) {
            err.printStackTrace();
            showHint("Сделка невозможна");
          }

          GameController.loadingScreen.hide();

        } else {
          dealId = battle.matchNumber;
        }

      }

      // Запоминаем выбранный пункт, чтобы восстановить выделение после перестроения списка
      final int selected = showHelp();
      Object target = null;

      // The range check guards against a list that shrank. The marker object, not the position, is
      // kept, so the selection follows the same action when rows shift. For example, after an item
      // is added to your side, "Добавить вещь" moves down one row and the index follows it.
      if (selected >= 0 && selected < optionList.size()) {
        target = optionList.elementAt(selected);
      }

      Vector items = new Vector();

      // Cleared before adding rows so that marker positions match the new rows exactly.
      optionList.removeAllElements();

      BattleMatch battle;

      if ((battle = Hero.defaultInstance.findEntryBySlot(dealId)) != null) {
        int index = selected;

        // Overlay seconds are cacheTimeout minus (now − startedAt + duration), in ms, rounded up.
        // For example, 5500 ms left shows 6.
        MessageOverlay.instance.show((int) MathUtil.ceilDiv(GameController.cacheTimeout
            - (System.currentTimeMillis() - battle.startedAt + battle.duration), 1000L), -1);

        BattleSide side = battle.sideById(Hero.defaultInstance.id);
        BattleSide opponent = battle.opponentOf(Hero.defaultInstance.id);

        // Opening the deal clears the opponent's mark, which the deal list shows as a prefix on
        // the name.
        opponent.marked = false;

        items.addElement("Ты отдашь:");
        optionList.addElement(HEADER_OFFER);
        if (target == HEADER_OFFER) {
          index = items.size() - 1;
        }

        items.addElement(GameUtils.replacePercents("Золото %\u027c\u027d", new String[] { "" + side.score }));
        optionList.addElement(ACTION_SELL);
        if (target == ACTION_SELL) {
          index = items.size() - 1;
        }

        // Pairs are new objects on every rebuild, so the old selection is matched by item uid
        // rather than by reference.
        for (int i = 0; i < side.units.length; i++) {
          MobType itm = side.units[i];
          items.addElement(itm.getDisplayName());

          optionList.addElement(new Pair(ITEM_PICK, itm));
          if (target instanceof Pair && ((Pair) target).first == ITEM_PICK
              && ((MobType) ((Pair) target).second).uid == itm.uid) {
            index = items.size() - 1;
          }
        }

        items.addElement("Добавить вещь");
        optionList.addElement(ACTION_ADD_ITEM);
        if (target == ACTION_ADD_ITEM) {
          index = items.size() - 1;
        }

        items.addElement("Ты получишь:");
        optionList.addElement(HEADER_RECEIVE);
        if (target == HEADER_RECEIVE) {
          index = items.size() - 1;
        }

        items.addElement(GameUtils.replacePercents("Золото %\u027c\u027d", new String[] { "" + opponent.score }));
        optionList.addElement(ACTION_GOLD);
        if (target == ACTION_GOLD) {
          index = items.size() - 1;
        }

        for (int i = 0; i < opponent.units.length; i++) {
          MobType it = opponent.units[i];
          items.addElement(it.getDisplayName());

          optionList.addElement(new Pair(RECEIVE_ITEM_PICK, it));
          if (target instanceof Pair && ((Pair) target).first == RECEIVE_ITEM_PICK
              && ((MobType) ((Pair) target).second).uid == it.uid) {
            index = items.size() - 1;
          }
        }

        // Guard time left is 3000 ms after the opponent's connectedSince, floored at 0 and rounded
        // up. For example, 1200 ms elapsed leaves 1800 ms, which gives 2.
        int t = (int) MathUtil.ceilDiv(Math.max(0L, 3000L - (System.currentTimeMillis() - opponent.connectedSince)),
          1000L);

        waitSeconds = t;

        // Shows "Согласился" once you have agreed; otherwise the countdown in parentheses while
        // the guard runs.
        items.addElement(
            ((side.ready ? "Согласился" : ((t > 0 ? "(" + t + ")" : "")) + "Согласен?")));
        optionList.addElement(ACTION_CONFIRM);
        if (target == ACTION_CONFIRM) {
          index = items.size() - 1;
        }

        items.addElement("Отказаться");
        optionList.addElement(ACTION_CANCEL);
        if (target == ACTION_CANCEL) {
          index = items.size() - 1;
        }

        // If the old marker was not found, index keeps the previous position.
        saveSelection(index);

      } else {
        // The deal no longer exists, so the screen shows no rows and is closed.
        items = EMPTY;
        hideMenu();
      }


      return items;
    }

    case ID_DEAL_LIST: {
      dealList.removeAllElements();
      Vector items = new Vector();

      // Rows follow the order of Hero entries, and the same order is copied into dealList.
      for (int i = 0; i < Hero.defaultInstance.entries.size(); i++) {
        BattleMatch encAux = (BattleMatch) Hero.defaultInstance.entries.elementAt(i);
        dealList.addElement(encAux);
        BattleSide enemy = encAux.opponentOf(Hero.defaultInstance.id);
        items.addElement((enemy.marked ? "\u036a\u036b" : "") + enemy.teamName);
      }

      return items;
    }

    case ID_SELL_ITEM_MENU: {
      itemList.removeAllElements();

      Vector items = new Vector();

      BattleMatch battle = Hero.defaultInstance.findEntryBySlot(dealId);

      int i = 0;

      for (; i < Hero.defaultInstance.buffs.size(); i++) {
        MobType item = (MobType) Hero.defaultInstance.buffs.elementAt(i);

        MobType itm = item;

        // t is 1 only when the deal is finished, which lets market-locked items through the filter
        // below.
        int t = battle != null && battle.finished ? 1 : 0;

        MobType itm1 = item;

        // Skips an item unless it is sellable, marketable and stable, and either not market-locked
        // or the deal is finished. Of those, only category 0 is listed.
        if (!(!item.unsellable && itm.marketable
            && itm1.stable && (!itm1.marketLocked || t != 0)))
          continue;

        if (item.category == 0) {

          itemList.addElement(item);
          items.addElement(item.getDisplayName());

        }

      }

      return items;
    }
    }

    return super.buildItems(itemId);
  }

  private void sellGold(long max, BattleMatch battle) {
    // Tax is the offer times the percentage from getOutcomeCode, rounded up. For example, 1000 at
    // 3 gives 30.
    sendInput(GameUtils.replaceCharAll("Ты отдашь $\u027c\u027d и налог $\u027c\u027d ($%)", '$', new String[] { "" + max,
        "" + MathUtil.ceilDiv(max * battle.getOutcomeCode(), 100L),
        "" + battle.getOutcomeCode() }));
  }

  /**
   * Previews the amount and tax for a gold input value, and returns if the deal is gone.
   */
  @Override
  public final void onItemDone(int itemId, int value) {
    switch (itemId) {
    case ID_GOLD_INPUT:
      BattleMatch battle = Hero.defaultInstance.findEntryBySlot(dealId);
      if (battle == null) return;

      sellGold(value, battle);
      break;
    }
  }

  @Override
  public final void onPointerReleased(int itemId, int value) {

    switch (itemId) {

    case ID_GOLD_INPUT: {
      BattleMatch battle;
      BattleSide sideA;

      // The request is skipped when the value equals the gold already offered. It is also sent
      // when the deal or your side cannot be found.
      if ((sideA = (battle = Hero.defaultInstance.findEntryBySlot(dealId)) == null ? null
          : battle.sideById(Hero.defaultInstance.id)) == null
          || sideA.score != ((long) value)) {
        GameController.loadingScreen.show(true);

        PacketWriter send0140 = new PacketWriter();

        try {
          send0140.writeInt(4360020);

          final DataOutputStream dos;

          (dos = send0140.output).writeInt(dealId);

          // The amount is sent as a long after the deal number. The reply's events are applied
          // only for reply 4360021.
          dos.writeLong(((long) value));

          GameController.receive(send0140);

          int packetID;

          final DataInputStream dis;

          if ((packetID = (dis = send0140.input).readInt()) == 4360021) {
            EventQueue.instance.readEvents(dis);
          }

        } catch (Exception err) {
          err.printStackTrace();
        }

        GameController.loadingScreen.hide();

      }

      // Reopened whether or not the request succeeded, so the list rebuilds from the current data.
      MenuController.instance.openMenu(ID_DEAL_MENU);
    }
      break;

    case ID_ITEM_COUNT_INPUT:
      sellItem(value);
      return;
    }
  }

  @Override
  protected final void onBack(int itemId) {

    // Gold input and item picker go back to the deal; the count input goes back to the picker.
    switch (itemId) {

    case ID_GOLD_INPUT:
    case ID_SELL_ITEM_MENU:
      MenuController.instance.openMenu(ID_DEAL_MENU);
      break;

    case ID_ITEM_COUNT_INPUT:
      MenuController.instance.openMenu(ID_SELL_ITEM_MENU);
      return;
    }
  }

  @Override
  protected final void onItemReady(int itemId) {
    switch (itemId) {
    case ID_DEAL_MENU:

      BattleMatch battle;
      if ((battle = Hero.defaultInstance.findEntryBySlot(dealId)) == null) return;

      // Uses the same formula as buildItems, so the two values are directly comparable.
      BattleSide sideA = battle.opponentOf(Hero.defaultInstance.id);

      int t;

      // Обновляем список, когда меняется отсчёт защитного интервала
      if ((t = (int) MathUtil.ceilDiv(Math.max(0L, 3000L - (System.currentTimeMillis() - sideA.connectedSince)),
        1000L)) != waitSeconds)
        loadItems(ID_DEAL_MENU, true);

      break;
    }
  }

  /**
   * Runs the action of the deal row, picker row or deal-list row at position value.
   */
  @Override
  protected final void onPointerDragged(int itemId, int value) throws IOException {

    switch (itemId) {

    case ID_DEAL_MENU: {
      BattleMatch battle = Hero.defaultInstance.findEntryBySlot(dealId);
      if (battle == null) return;
      BattleSide side = battle.sideById(Hero.defaultInstance.id);
      BattleSide opponent = battle.opponentOf(Hero.defaultInstance.id);
      Object code = optionList.elementAt(value);

      if (code == ACTION_SELL) { /// предложить золото

        // Caps the offer so that offer plus tax fits in the gold. For 1030 at 3%: 103000 / 103 =
        // 1000, tax 30, total 1030.
        int limit = (int) (Hero.defaultInstance.gold * 100L
            / (100 + battle.getOutcomeCode()));

        // The input starts at the current offer and is limited to the range 0 to limit.
        showNumberInput(ID_GOLD_INPUT, (int) (side.score),
          0, limit, "");
        return;

      } else if (code == ACTION_ADD_ITEM) { /// добавить вещь

        // A retryCount of 0 or less means no item cap. Otherwise adding is refused once your side
        // already holds that many items.
        if (GameController.retryCount > 0 && side.units.length >= GameController.retryCount) {
          showHint(GameUtils.replacePercent("Не больше %\nвещей в сделке", ("" + GameController.retryCount)));
          return;
        }

        MenuController.instance.openMenu(ID_SELL_ITEM_MENU);
        return;

      } else if (code == ACTION_CONFIRM) { /// согласие

        int t;
        if ((t = (int) MathUtil
            .ceilDiv(Math.max(0L, 3000L - (System.currentTimeMillis() - opponent.connectedSince)), 1000L)) > 0) {
          showHint(GameUtils.replaceCharAll("Защитный интервал\nеще % сек", '%', new String[] { "" + t }));

        } else {
          GameController.loadingScreen.show(true);

          PacketWriter send0182 = new PacketWriter();

          try {
            send0182.writeInt(4360040);
            final DataOutputStream dos;

            (dos = send0182.output).writeInt(dealId);

            // Sends the opposite of your current ready flag, so each activation toggles your
            // agreement.
            dos.writeBoolean(!side.ready);

            GameController.receive(send0182);

            int packetID;

            final DataInputStream dis;

            if ((packetID = (dis = send0182.input).readInt()) == 4360041) {
              EventQueue.instance.readEvents(dis);

              // For reply 4360041, a true flag after the events means the trade ended. The text
              // that follows is shown with a way back to returnScreen.
              if (dis.readBoolean()) {
                showWithBack(returnScreen, dis.readUTF());
              }

            } else if (packetID == 4360043) {
              EventQueue.instance.readEvents(dis);

            } else if (packetID == 4360045) {
              // Reply 4360045 carries a long. The seconds shown are 3000 minus that value, floored
              // at 0 and rounded up.
              long until = dis.readLong();
              showHint(GameUtils.replaceCharAll("Защитный интервал\nеще % сек", '%',
                new String[] {
                    "" + ((int) MathUtil.ceilDiv(Math.max(0L, (3000L - until)), 1000L)) }));
            }

          } finally {
            GameController.loadingScreen.hide();
          }

          // Shows the confirm hint again, now with the updated ready state. An IOException skips
          // this line, because the try has only a finally.
          onPointerPressed(itemId, value);
        }

      } else if (code == ACTION_CANCEL) { /// отказаться от сделки

        showList(ID_ASK_CANCEL_DEAL, "Уверен, что хочешь полностью отклонить сделку?");

        return;

      } else {

        Pair pair;
        // Only your own item rows open the remove prompt; rows for items you receive do nothing
        // here.
        if (code instanceof Pair && (pair = (Pair) code).first == ITEM_PICK) {
          MobType item = (MobType) pair.second;
          // Kept for the yes/no handler, which sends this uid.
          itemId2 = item.uid;

          showList(ID_ASK_REMOVE_ITEM, GameUtils.replacePercent("Убрать %?", item.getDisplayName()));
        }
      }

    }
      break;

    case ID_SELL_ITEM_MENU: {
      MobType item = (MobType) itemList.elementAt(value);

      itemId2 = item.uid;
      // Several pieces ask for a count from 1 to count; a single piece is sold at once.
      if (item.count > 1) {
        showNumberInput(ID_ITEM_COUNT_INPUT, 1, 1, item.count,
          "Сколько штук продать?");
        return;
      }

      sellItem(1);
      return;
    }

    case ID_DEAL_LIST: {
      BattleMatch enc2 = (BattleMatch) dealList.elementAt(value);
      // No partner is passed and the deal-list screen is the return target, so closing the deal
      // comes back here.
      startDeal(enc2.matchNumber, -1, ID_DEAL_LIST);
    }
      return;
    }
  }

  /**
   * Sends 4360030 with the deal, item uid and count. Exceptions are only printed, and the deal
   * menu is reopened in every case.
   */
  private void sellItem(int count) {
    GameController.loadingScreen.show(true);
    PacketWriter send0186 = new PacketWriter();

    try {
      send0186.writeInt(4360030);
      final DataOutputStream dos;

      (dos = send0186.output).writeInt(dealId);

      dos.writeInt(itemId2);

      dos.writeInt(count);

      GameController.receive(send0186);

      int packetID;

      final DataInputStream dis;

      if ((packetID = (dis = send0186.input).readInt()) == 4360031) {
        EventQueue.instance.readEvents(dis);
      }

    } catch (Exception err) {
      err.printStackTrace();
    } finally {
      GameController.loadingScreen.hide();
    }

    MenuController.instance.openMenu(ID_DEAL_MENU);
  }

  @Override
  protected final void onItemToggle(int cmdId, boolean confirm) throws IOException {
    switch (cmdId) {

    case ID_ASK_CANCEL_DEAL:
      if (confirm) {
        GameController.loadingScreen.show(true);
        PacketWriter send0148 = new PacketWriter();

        try {
          send0148.writeInt(4360050);

          final DataOutputStream dos;

          (dos = send0148.output).writeInt(dealId);

          GameController.receive(send0148);

          int packetID;

          final DataInputStream dis;

          if ((packetID = (dis = send0148.input).readInt()) == 4360051) {
            EventQueue.instance.readEvents(dis);
          }

        } finally {
          GameController.loadingScreen.hide();
        }

        // After cancelling, the trade screen is left instead of rebuilt.
        hideMenu();
        return;
      }

      // A "no" to cancelling goes back to the deal unchanged.
      MenuController.instance.openMenu(ID_DEAL_MENU);
      break;

    case ID_ASK_REMOVE_ITEM:
      if (confirm) {
        GameController.loadingScreen.show(true);
        PacketWriter send0186 = new PacketWriter();

        try {
          send0186.writeInt(4360030);
          final DataOutputStream dos;
          (dos = send0186.output).writeInt(dealId);
          dos.writeInt(itemId2);

          // The remove prompt sends the same 4360030 request as selling, with count 0 for the
          // chosen uid.
          dos.writeInt(0);

          GameController.receive(send0186);
          int packetID;

          final DataInputStream dis;
          if ((packetID = (dis = send0186.input).readInt()) == 4360031) {
            EventQueue.instance.readEvents(dis);
          }

        } finally {
          GameController.loadingScreen.hide();
        }

      }

      MenuController.instance.openMenu(ID_DEAL_MENU);

      return;
    }
  }

  @Override
  protected final void onItemEnter(final int itemId) {
    super.onItemEnter(itemId);
    switch (itemId) {

    case ID_SELL_ITEM_MENU:
      itemList.removeAllElements();
      break;

    case ID_DEAL_LIST:
      dealList.removeAllElements();
      break;

    case ID_DEAL_MENU:
      optionList.removeAllElements();
      MessageOverlay.instance.hideCount();
      break;
    }
  }

  /**
   * Открыть сделку.
   *
   * @param battleId ID сделки; отрицательное значение — искать сделку по второму участнику.
   * @param partnerId ID второго участника сделки.
   * @param returnScreen экран, на который нужно вернуться после закрытия.
   */
  public final void startDeal(int battleId, int partnerId, int returnScreen) {
    this.returnScreen = returnScreen;
    dealId = battleId;
    this.partnerId = partnerId;
    // Opening the deal menu runs buildItems, which resolves dealId from partnerId when it is
    // negative.
    MenuController.instance.openMenu(ID_DEAL_MENU);
  }

  /**
   * Rebuilds the deal menu in place only when it is the current screen and shows the deal with
   * this number.
   */
  public final void getNavLabel(int itemId) {

    if (MenuController.instance.screens.isBusy2()) {
      switch (MenuController.instance.getCurrent().hideScores()) {
      case ID_DEAL_MENU:
        if (dealId == itemId) {
          loadItems(ID_DEAL_MENU, true);

        }

        break;
      }

    }

  }

  /**
   * Closes the trade when the deal menu is showing the deal with this number.
   */
  public final void toRawIndex(int itemId) {

    if (MenuController.instance.screens.isBusy2()) {
      switch (MenuController.instance.getCurrent().hideScores()) {
      case ID_DEAL_MENU:
        if (dealId == itemId) hideMenu();

        break;
      }

    }

  }

  /**
   * Закрыть экран торговли.
   */
  private void hideMenu() {
    if (returnScreen >= 0) {
      MenuController.instance.openMenu(returnScreen);
    } else {
      MenuController.instance.screens.tickPending();
    }
  }

}
