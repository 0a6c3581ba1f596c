/*
 * Base menu screen that pushes one kind of screen at a time through
 * MenuController.instance.screens and routes that screen's callbacks to overridable hook methods.
 * Each show or load method sets mode and itemId, makes this the controller's current screen and
 * clears or sets follow-up state, which clearScreen later replays to the host. Most callbacks
 * first check a timed input lock and then call a hook with itemId. Entries hidden by subclasses
 * are kept as sorted raw indices, removed from the list shown by loadItems and mapped back by
 * toRawIndex. loadProgress captures every field into a ScreenState, and restoreState writes them
 * back.
 */
package app.anim;

import app.GameController;
import app.MessageOverlay;
import app.core.GameUtils;
import app.core.IntHandler;
import app.core.MathUtil;
import app.game.Pose;

import java.io.IOException;
import java.util.Vector;

public class MenuScreen extends EventAdapter implements IntHandler {
   /**
    * Sentinel for buildItems: loadItems compares the result by identity and returns without
    * pushing any screen when this exact vector comes back.
    */
   public static final Vector EMPTY = new Vector();
   /**
    * Source entries for the default buildItems, which copies them on each load.
    */
   protected Vector items;
   private int[] ids;
   /**
    * Returned by getDefaultIndex: -2 makes showMenu tick the pending queue, zero or more opens
    * that menu, and other negative values do nothing.
    */
   private int defaultIndex;
   /**
    * Optional raw-index labels that onPointerPressed sends as text input. Only restoreState
    * assigns it in this class, and null disables the lookup.
    */
   protected Vector labels;
   /**
    * Set by showChoice. onTextInput sends this instead of an empty string.
    */
   private String defaultText;
   /**
    * Absolute end time of the input lock in milliseconds, or -1 for no lock. startGame resets it
    * to -1 once the time has passed.
    */
   private long deadline = -1L;
   /**
    * Cleared by showScores. Once false, onFocusChange drops events flagged as automatic.
    */
   private boolean interactive = true;
   private String pendingText = null;
   private boolean hasCursor = false;
   private int cursor = -1;
   private int cursorValue = -1;
   private boolean pendingFlag = false;
   private int[][] pendingIds = null;
   /**
    * Chooses the hook that dispatch calls: 1 dragged, 2 text, 3 released, 4 double click, 5
    * toggle, 6 open, 7 blur.
    */
   private int mode = 1;
   protected int itemId;
   private Vector selections;
   /**
    * Number of entries that the last loadItems removed, so closeShop can give the count before
    * hiding.
    */
   private int hiddenCount = 0;
   protected String[] itemNames = new String[0];
   private boolean pendingSet = false;
   private Pose pendingAction = null;
   /**
    * Menu that onDoubleClick opens for a screen with id 1000000. -2 and other negative values make
    * it tick the pending queue instead.
    */
   private int backTarget = -2;

   public MenuScreen(int id, int defaultIndex, String[] names) {
      this.defaultText = null;
      this.itemId = -1;
      this.ids = new int[]{id};
      this.items = GameUtils.toVector(names);
      this.defaultIndex = defaultIndex;
      this.hideMenu();
   }

   public MenuScreen(int id, int defaultIndex, String text) {
      this.defaultText = null;
      this.itemId = -1;
      this.ids = new int[]{id};
      Vector parsed = GameUtils.splitPipes(text);
      this.defaultIndex = defaultIndex;
      this.items = parsed;
      this.hideMenu();
   }

   /**
    * defaultIndex is fixed at -2, so leaving a menu built this way ticks the pending queue rather
    * than opening another menu.
    */
   public MenuScreen(int[] ids, int index, String text) {
      this.defaultText = null;
      this.itemId = -1;
      this.ids = ids;
      Vector parsed = GameUtils.splitPipes(text);
      this.defaultIndex = -2;
      this.items = parsed;
      this.hideMenu();
   }

   /**
    * Every constructor calls this, so selections is never null after construction.
    */
   private void hideMenu() {
      this.selections = new Vector();
   }

   /**
    * Returns the ids array as given, not a copy, so a caller's changes reach this screen.
    */
   protected final int[] previousLevel() {
      return this.ids;
   }

   protected static void showHint(String message) {
      MessageOverlay.instance.showMessageFor(message, 3000);
   }

   protected static void showNotice(String message) {
      MessageOverlay.instance.showMessageFor(message, 3000);
   }

   /**
    * Empties the hidden indices, so the next list that is shown hides nothing unless addSelection
    * is called again.
    */
   protected final void openShop() {
      this.selections.removeAllElements();
   }

   // Keeps the hidden indices sorted and free of duplicates.
   protected final void addSelection(int index) {
      for(int i = 0; i < this.selections.size(); ++i) {
         int value;
         if ((value = ((Integer)this.selections.elementAt(i)).intValue()) == index) {
            return;
         }

         if (value > index) {
            this.selections.insertElementAt(index, i);
            return;
         }
      }

      this.selections.addElement(index);
   }

   /**
    * Entry point for numeric results. The value is read according to mode, for example as a yes/no
    * in mode 5 where 0 means accepted. Unlike most callbacks it does not check the input lock, and
    * unknown modes do nothing.
    */
   public final void dispatch(int value) throws IOException {
      switch(this.mode) {
      case 1:
         this.onPointerDragged(this.itemId, value);
         break;
      case 2:
         this.onItemText(this.itemId, true, String.valueOf(value));
         break;
      case 3:
         this.onPointerReleased(this.itemId, value);
         break;
      case 4:
         this.onDoubleClick();
         break;
      case 5:
         this.onItemToggle(this.itemId, value == 0);
         break;
      case 6:
         this.onItemOpen(this.itemId);
         break;
      case 7:
         this.onBlur();
      }

   }

   /**
    * Example: five entries built with two hidden leaves itemNames at three, and this returns 3 + 2
    * = 5. The values come from the last loadItems that showed a list.
    */
   public final int closeShop() {
      return this.itemNames.length + this.hiddenCount;
   }

   public static void saveProgress() {
      MenuController controller;
      (controller = MenuController.instance).screens.tickPending();
   }

   public static void sendCommand(int cursor, int value) {
      MenuController.instance.screens.onItemMove(cursor, value);
   }

   /**
    * Null regions are ignored, so clearScreen can forward pendingIds without checking it.
    */
   public static void applyRegions(int[][] regions) {
      if (regions == null) {
         return;
      }
      MenuController.instance.screens.applyRegions(regions);
   }

   public static void applyPose(Pose pose) {
      if (pose == null) {
         return;
      }
      MenuController.instance.screens.applyPose(pose);
   }

   /**
    * Mode 6 makes dispatch call onItemOpen. nextLevel runs before pendingText is set, so the text
    * is kept while the other pending flags are cleared.
    */
   public final void openWithRegions(int id, String text, int[][] regions) {
      this.mode = 6;
      this.itemId = 96;
      MenuController.instance.current = this;
      this.nextLevel();
      this.pendingText = text;
      MenuController.instance.screens.pushGridScreen(GameController.eventCount, GameController.eventLevel, regions, this, Integer.valueOf(this.itemId));
   }

   /**
    * Id 1000000 is the case that onDoubleClick handles by going to backTarget.
    */
   public final void showWithBack(int target, String text) {
      this.backTarget = target;
      this.showText(1000000, text);
   }

   public final void showText(int id, String text) {
      this.showTextDetailed(id, text, false, (Pose)null, false, -1, -1, false, (int[][])null);
   }

   /**
    * Clears the cursor and the other pending state so that clearScreen only replays the text. The
    * screen is queued with queueAction rather than pushed straight away.
    */
   private void showTextDetailed(int id, String text, boolean flag, Pose pose, boolean cursorFlag, int cursorIndex, int cursorVal, boolean regionsFlag, int[][] regions) {
      this.mode = 4;
      this.itemId = id;
      MenuController.instance.current = this;
      this.nextLevel();
      this.pendingText = text;
      this.pendingSet = false;
      this.pendingAction = null;
      this.hasCursor = false;
      this.cursor = -1;
      this.cursorValue = -1;
      this.pendingFlag = false;
      this.pendingIds = null;
      MenuController.instance.screens.queueAction(this, Integer.valueOf(this.itemId));
   }

   /**
    * itemId is fixed at 172, and mode 4 makes dispatch call onDoubleClick.
    */
   public final void showDialog(int id, String text) {
      this.mode = 4;
      this.itemId = 172;
      MenuController.instance.current = this;
      this.nextLevel();
      this.pendingText = text;
      MenuController.instance.screens.pushScreen(this, true, Integer.valueOf(this.itemId));
   }

   /**
    * Mode 3 sends a dispatched value to onPointerReleased. The empty string is passed where
    * showAmountPrompt passes its unit.
    */
   public final void showNumberInput(int id, int initial, int min, int max, String text) {
      this.mode = 3;
      this.itemId = id;
      MenuController.instance.current = this;
      this.nextLevel();
      this.pendingText = text;
      MenuController.instance.screens.pushNumberScreen(min, max, initial, "", this, Integer.valueOf(this.itemId));
   }

   public final void showPicker(int id, int min, int max, String text) {
      this.showNumberInput(id, 0, min, max, text);
   }

   /**
    * The range always starts at 0, and value is shown after the number.
    */
   public final void showInputPrompt(int id, int max, int initial, String value, String text) {
      this.mode = 3;
      this.itemId = id;
      MenuController.instance.current = this;
      this.nextLevel();
      this.pendingText = text;
      MenuController.instance.screens.pushNumberScreen(0, max, initial, value, this, Integer.valueOf(this.itemId));
   }

   /**
    * Number entry from min to max that starts at min and shows unit after the value. The typed
    * value goes to onItemDone, a confirmed one to onPointerReleased, a cancel to onBack.
    */
   public final void showAmountPrompt(int id, int min, int max, String unit, String text) {
      this.mode = 3;
      this.itemId = id;
      MenuController.instance.current = this;
      this.nextLevel();
      this.pendingText = text;
      MenuController.instance.screens.pushNumberScreen(min, max, min, unit, this, Integer.valueOf(this.itemId));
   }

   public final void showPrompt(int id, String defaultValue, String title) {
      this.showChoice(id, defaultValue, title, 0);
   }

   /**
    * nextLevel is not called here, so pending state from an earlier screen stays set. Mode 2 makes
    * dispatch pass a number to onItemText as its decimal string.
    */
   public final void showChoice(int id, String defaultValue, String title, int inputType) {
      this.mode = 2;
      this.itemId = id;
      MenuController.instance.current = this;
      this.defaultText = defaultValue;
      id = this.itemId;
      MenuController controller;
      (controller = MenuController.instance).screens.pushTextScreen(title, inputType, this, Integer.valueOf(id));
   }

   /**
    * Sends the message tagged with the current itemId, not with an id of its own.
    */
   public final void saveRecord(int code, String title, String body, int extra) {
      MenuController controller = MenuController.instance;
      MenuController.sendMessage(title, body, this.itemId, code, extra);
   }

   /**
    * itemId is fixed at 234. Mode 5 makes dispatch call onItemToggle, with accepted true only when
    * the value is 0.
    */
   public final void showConfirm(int id, String text, String firstLabel, String secondLabel) {
      this.mode = 5;
      this.itemId = 234;
      id = this.itemId;
      MenuController.instance.current = this;
      this.nextLevel();
      this.pendingText = text;
      MenuController.instance.screens.pushMessageScreen(this, firstLabel, secondLabel, Integer.valueOf(id));
   }

   public final void showList(int id, String text) {
      this.mode = 5;
      this.itemId = id;
      MenuController.instance.current = this;
      this.nextLevel();
      this.pendingText = text;
      MenuController.instance.screens.pushMessageScreen(this, Integer.valueOf(this.itemId));
   }

   /**
    * Unlike showTextDetailed, this keeps the cursor arguments and arms hasCursor, so clearScreen
    * later sends sendCommand(cursorIndex, cursorVal).
    */
   public final void showDetailed(int id, String text, boolean flag, Pose pose, boolean cursorFlag, int cursorIndex, int cursorVal, boolean regionsFlag, int[][] regions) {
      this.mode = 5;
      this.itemId = id;
      MenuController.instance.current = this;
      this.nextLevel();
      this.pendingText = text;
      this.pendingSet = false;
      this.pendingAction = null;
      this.hasCursor = cursorFlag;
      this.cursor = cursorIndex;
      this.cursorValue = cursorVal;
      this.pendingFlag = false;
      this.pendingIds = null;
      MenuController.instance.screens.pushMessageScreen(this, Integer.valueOf(this.itemId));
   }

   /**
    * The starting selection is the one remembered for this id in the session map, or 0. Mode 7
    * makes dispatch call onBlur.
    */
   public final void showItems(int id, String[] names, int[] values, boolean flag, Pose pose) {
      Integer stored = (Integer)Config.Session.menuSelections.get(id);
      int selected = 0;
      if (stored != null) {
         selected = stored;
      }

      this.mode = 7;
      this.itemId = id;
      MenuController.instance.current = this;
      int menuId = this.itemId;
      MenuController controller;
      (controller = MenuController.instance).screens.pushDialScreen(names, values, selected, "ˊˋЧинить надетые", this.getNavLabel(this.itemId), "ʒʓOK", flag, pose, this, Integer.valueOf(menuId));
   }

   /**
    * Only the flags are reset. The old cursor, cursorValue and pendingAction values stay, but
    * clearScreen uses them only when their flag is set.
    */
   private void nextLevel() {
      this.pendingText = null;
      this.pendingSet = false;
      this.hasCursor = false;
      this.pendingFlag = false;
      this.pendingIds = null;
   }

   /**
    * Replays pending text, pose, cursor and regions in that order. The flags are not cleared, so
    * each onClick, onLongPress, onHide or onKeyDown replays them again until a show method resets
    * them.
    */
   private void clearScreen() {
      if (this.pendingText != null) {
         MenuController.instance.screens.onTextInput(this.pendingText);
      }

      if (this.pendingSet) {
         applyPose(this.pendingAction);
      }

      if (this.hasCursor) {
         sendCommand(this.cursor, this.cursorValue);
      }

      if (this.pendingFlag) {
         applyRegions(this.pendingIds);
      }

   }

   protected void showMenu() {
      int target;
      if ((target = this.getDefaultIndex(this.itemId)) == -2) {
         MenuController.instance.screens.tickPending();
      } else {
         if (target >= 0) {
            MenuController.instance.openMenu(target);
         }

      }
   }

   /**
    * Subclasses override this and may call addSelection here, because loadItems clears the
    * selections just before. Returning EMPTY stops loadItems, and null takes its empty-list
    * branch.
    */
   protected Vector buildItems(int id) {
      Vector list = new Vector();

      for(int i = 0; i < this.items.size(); ++i) {
         list.addElement(this.items.elementAt(i));
      }

      return list;
   }

   /**
    * The host's state comes from saveState, so commit can restore both the screen and the host.
    */
   public final ScreenState loadProgress() {
      return new ScreenState(MenuController.instance.screens.saveState(), this, this.mode, this.itemId, this.selections, this.defaultIndex, this.labels, this.itemNames, this.hiddenCount, this.defaultText, this.deadline, this.interactive, this.pendingText, this.hasCursor, this.cursor, this.cursorValue, this.pendingFlag, this.pendingIds, this.pendingSet, this.pendingAction, this.backTarget);
   }

   /**
    * Some field names differ in ScreenState: hint fills defaultText, enabled fills interactive,
    * pending fills pendingFlag, and pendingFlag fills pendingSet.
    */
   protected final void restoreState(ScreenState state) {
      this.mode = state.mode;
      this.itemId = state.itemId;
      this.selections = state.selections;
      this.defaultIndex = state.defaultIndex;
      this.labels = state.labels;
      this.hiddenCount = state.hiddenCount;
      this.itemNames = state.itemNames;
      this.defaultText = state.hint;
      this.deadline = state.deadline;
      this.interactive = state.enabled;
      this.pendingText = state.pendingText;
      this.hasCursor = state.hasCursor;
      this.cursor = state.cursor;
      this.cursorValue = state.cursorValue;
      this.pendingFlag = state.pending;
      this.pendingIds = state.pendingIds;
      this.pendingSet = state.pendingFlag;
      this.pendingAction = state.pendingAction;
      this.backTarget = state.backTarget;
      // The current screen is set before the host is restored, so callbacks raised during the
      // host's restoreState reach the saved screen.
      MenuController.instance.current = state.screen;
      MenuController.instance.screens.restoreState(state.host);
   }

   protected final void loadItems(int id, boolean refresh) {
      this.mode = 1;
      this.itemId = id;
      MenuController.instance.current = this;
      MenuScreen screen = this;
      // Cleared before buildItems so that hidden indices come only from the build that is about to
      // run.
      this.selections.removeAllElements();
      Vector list;
      if ((list = screen.buildItems(id)) == EMPTY) {
         return;
      }

      // A list is shown only if it has more entries than hidden indices. Otherwise the else branch
      // shows the empty-list text.
      if (list != null && list.size() - this.selections.size() > 0) {
         int removed = 0;

         // Goes from high to low so that removing an entry does not shift the indices still to be
         // checked. Example: four entries with [1,3] hidden removes 3 and then 1, leaving entries
         // 0 and 2 and a hiddenCount of 2.
         for(id = list.size() - 1; id >= 0; --id) {
            if (this.selections.contains(id)) {
               list.removeElementAt(id);
               ++removed;
            }
         }

         String[] names = new String[list.size()];
         this.itemNames = new String[list.size()];

         for(id = 0; id < list.size(); ++id) {
            names[id] = list.elementAt(id).toString();
            this.itemNames[id] = list.elementAt(id).toString();
         }

         this.hiddenCount = removed;
         // The values shown are just 0 to n-1, and toRawIndex turns them back into raw indices.
         int[] indices = new int[names.length];

         for(id = 0; id < indices.length; ++id) {
            indices[id] = id;
         }

         String navLabel = this.getNavLabel(screen.itemId);
         Integer stored = (Integer)Config.Session.menuSelections.get(screen.itemId);
         // With refresh set, the host first tries to update the form that is already open, and a
         // new form is pushed only when handleFormInput returns false.
         if (refresh) {
            if (!MenuController.instance.screens.handleFormInput(names, indices, stored == null ? -1 : stored)) {
               MenuController.instance.screens.pushFormScreen(names, indices, navLabel, stored == null ? -1 : stored, this, Integer.valueOf(this.itemId));
            }
         } else {
            MenuController.instance.screens.pushFormScreen(names, indices, navLabel, stored == null ? -1 : stored, this, Integer.valueOf(this.itemId));
         }
      } else {
         // The empty-list text uses id 1000000, so a double click on it opens this default menu or
         // ticks the pending queue.
         screen.backTarget = screen.getDefaultIndex(id);
         screen.showText(1000000, "Список пуст");
      }
   }

   protected int getDefaultIndex(int id) {
      return this.defaultIndex;
   }

   /**
    * -2 and indices of zero or more each get their own back label. Any other value gives an empty
    * label.
    */
   private String getNavLabel(int id) {
      String label = "";
      int target;
      if ((target = this.getDefaultIndex(id)) == -2) {
         label = "В игру";
      }

      if (target >= 0) {
         label = "Назад";
      }

      return label;
   }

   protected void onOption(int id) {
   }

   /**
    * Returns the remembered selection for the current itemId, or -1 if none has been stored.
    */
   protected final int showHelp() {
      Integer stored;
      if ((stored = (Integer)Config.Session.menuSelections.get(this.itemId)) == null) {
         return -1;
      } else {
         return stored;
      }
   }

   protected final void saveSelection(int index) {
      storeSelection(this.itemId, index);
   }

   /**
    * The session map is keyed only by id, so screens that share an id share one remembered
    * selection.
    */
   public static void storeSelection(int id, int index) {
      Config.Session.menuSelections.put(id, index);
   }

   /**
    * Receives a raw index, from onScroll through toRawIndex. An index past the end of labels is
    * ignored.
    */
   protected void onPointerPressed(int id, int index) {
      if (this.labels != null && index < this.labels.size()) {
         sendInput(this.labels.elementAt(index).toString());
      }

   }

   protected void onPointerReleased(int id, int value) {
   }

   protected void onBack(int id) {
   }

   protected void onItemDone(int id, int value) {
   }

   protected void onPointerDragged(int id, int index) throws IOException {
   }

   protected void onItemToggle(int id, boolean accepted) throws IOException {
   }

   protected void onItemText(int id, boolean accepted, String text) throws IOException {
   }

   protected void onItemOpen(int id) {
   }

   protected void onItemMove(int id, int value) {
   }

   protected void onPointerMoved(int id, int index) {
   }

   protected void onItemFocus(int id) {
   }

   protected void onItemEnter(int id) {
   }

   protected void onItemReady(int id) {
   }

   @Override
   public final void onShow() {
      this.onItemReady(this.itemId);
   }

   /**
    * Indices that are not Integer become -1. An unchanged value is also passed to onItemEnter as
    * -1.
    */
   @Override
   public final void onDataChange(Object current, Object previous) {
      super.onDataChange(current, previous);
      int value = -1;
      if (current != null && current instanceof Integer) {
         value = (Integer)current;
      }

      int other = -1;
      if (previous != null && previous instanceof Integer) {
         other = (Integer)previous;
      }

      if (value == other) {
         value = -1;
      }

      this.onItemEnter(value);
   }

   /**
    * Stores the index as shown, not the raw index, then refreshes the layout and calls the hook
    * with the raw index.
    */
   @Override
   public final void onScroll(int index) {
      Config.Session.menuSelections.put(this.itemId, index);
      MenuController.instance.screens.refreshLayout();
      this.onPointerPressed(this.itemId, this.toRawIndex(index));
   }

   /**
    * Errors from the hook are reported and shown as a 3000 ms message instead of being thrown.
    */
   @Override
   public final void onResize(int index) {
      if (this.startGame()) {
         return;
      }

      try {
         this.onPointerDragged(this.itemId, this.toRawIndex(index));
      } catch (Exception e) {
         GameController.reportError("Error in menu select list", true, true, e);
         MessageOverlay.instance.showMessageFor("Произошла ошибка!", 3000);
      }

   }

   @Override
   public final void onExit() {
      if (this.startGame()) {
         return;
      }

      this.showMenu();
   }

   @Override
   public final void onDragStart() {
      if (this.startGame()) {
         return;
      }

      this.onBack(this.itemId);
   }

   /**
    * Does not check the input lock. Pending state is flushed before onItemDone runs.
    */
   @Override
   public final void onKeyDown(int value) {
      this.clearScreen();
      this.onItemDone(this.itemId, value);
   }

   @Override
   public final void onKeyUp(int value) {
      if (this.startGame()) {
         return;
      }

      this.onPointerReleased(this.itemId, value);
   }

   @Override
   public void onTextInput(String text) {
      MenuController.instance.screens.onTextInput(text.length() == 0 && this.defaultText != null ? this.defaultText : text);
   }

   @Override
   public final void onTitleChange(String text) {
      if (this.startGame()) {
         return;
      }

      try {
         this.onItemText(this.itemId, true, text);
      } catch (Exception e) {
         GameController.reportError("Error in menu select text", true, false, e);
         MessageOverlay.instance.showMessageFor("Произошла ошибка!", 3000);
      }

   }

   @Override
   public final void onDragEnd() {
      if (this.startGame()) {
         return;
      }

      try {
         this.onItemText(this.itemId, false, "");
      } catch (Exception e) {
         GameController.reportError("Error in menu declane text", true, false, e);
         MessageOverlay.instance.showMessageFor("Произошла ошибка!", 3000);
      }

   }

   /**
    * Events flagged as automatic are dropped after showScores has turned interactive off.
    */
   @Override
   public final void onFocusChange(boolean accepted, boolean automatic) {
      if (this.startGame()) {
         return;
      }

      if (automatic && !this.interactive) {
         return;
      }

      try {
         this.onItemToggle(this.itemId, accepted);
      } catch (Exception e) {
         GameController.reportError("Error in menu select yes no", true, false, e);
         MessageOverlay.instance.showMessageFor("Произошла ошибка!", 3000);
      }

   }

   @Override
   public final void onClick() {
      this.clearScreen();
   }

   /**
    * Id 1000000 is handled here, going to backTarget when it is zero or more and ticking the
    * pending queue otherwise. Every other id goes to onOption.
    */
   @Override
   public final void onDoubleClick() {
      if (this.startGame()) {
         return;
      }

      int id;
      switch(id = this.itemId) {
      case 1000000:
         if (this.backTarget >= 0) {
            id = this.backTarget;
            MenuController.instance.openMenu(id);
         } else {
            saveProgress();
         }
         break;
      default:
         this.onOption(id);
      }
   }

   @Override
   public final void onLongPress() {
      this.clearScreen();
   }

   @Override
   public final void onHide() {
      this.clearScreen();
   }

   @Override
   public final void onFocus() {
      if (this.startGame()) {
         return;
      }

      this.onItemOpen(this.itemId);
   }

   @Override
   public final void onBlur() {
      if (this.startGame()) {
         return;
      }

      this.showMenu();
   }

   @Override
   public final void onEnter() {
      if (this.startGame()) {
         return;
      }

      this.onItemFocus(this.itemId);
   }

   /**
    * Unlike onScroll, the shown index is passed on without converting it to a raw index.
    */
   @Override
   public final void onValue(int index) {
      Config.Session.menuSelections.put(this.itemId, index);
      MenuController.instance.screens.refreshLayout();
      this.onPointerMoved(this.itemId, index);
   }

   @Override
   public final void onSelect(int value) {
      if (this.startGame()) {
         return;
      }

      this.onItemMove(this.itemId, value);
   }

   @Override
   public void handle(int value) {
   }

   public final void showScores() {
      this.interactive = false;
   }

   /**
    * Stores an absolute time, so a delay of zero or less makes the lock expire at the next check.
    */
   public final void startTimer(long delay) {
      this.deadline = System.currentTimeMillis() + delay;
   }

   // True while the input lock set by startTimer is still running.
   private boolean startGame() {
      if (this.deadline < 0L) {
         return false;
      } else if (System.currentTimeMillis() >= this.deadline) {
         this.deadline = -1L;
         return false;
      } else {
         return true;
      }
   }

   public final int hideScores() {
      return this.itemId;
   }

   /**
    * startGame runs first so that an expired lock is reset to -1 and gives an empty label.
    * Example: 2500 ms left shows "(2)".
    */
   @Override
   public final String getLabel() {
      this.startGame();

      return this.deadline <= 0L ? "" : new StringBuilder("(").append(MathUtil.floorDiv(this.deadline - System.currentTimeMillis(), 1000L)).append(")").toString();
   }

   // Maps an index of the shown list back to the index before hidden entries were removed.
   private int toRawIndex(int index) {
      for(int i = 0; i < this.selections.size(); ++i) {
         if (index >= (Integer)this.selections.elementAt(i)) {
            ++index;
         }
      }

      return index;
   }

   public static void sendInput(String text) {
      MenuController.instance.screens.onTextInput(text);
   }

   public static void hideHelp() {
      MenuController.instance.screens.sendStop();
   }
}
