/*
 * Snapshot of a MenuScreen's fields together with its host binding, made by
 * MenuScreen.loadProgress. Its fields are public and match the screen's fields. Selections, labels
 * and itemNames go through the GameUtils helpers, while pendingIds and pendingAction are kept as
 * the same references. commit writes the snapshot back into the screen that made it.
 */
package app.anim;

import app.core.GameUtils;
import app.game.Pose;

import java.util.Vector;

public final class ScreenState {
   public ElementBinding host;
   public MenuScreen screen;
   public int mode;
   public int itemId;
   public Vector selections;
   public int defaultIndex;
   public Vector labels;
   public int hiddenCount = 0;
   public String[] itemNames = new String[0];
   public String hint = null;
   public long deadline = -1L;
   public boolean enabled = true;
   public String pendingText = null;
   public boolean hasCursor = false;
   public int cursor = -1;
   public int cursorValue = -1;
   /**
    * Holds the screen's pendingFlag, the flag for regions. The field named pendingFlag below holds
    * the screen's pendingSet, the flag for the pose.
    */
   public boolean pending = false;
   public int[][] pendingIds = null;
   public boolean pendingFlag = false;
   public Pose pendingAction = null;
   public int backTarget = -2;

   public ScreenState(ElementBinding host, MenuScreen screen, int mode, int itemId, Vector selections, int defaultIndex, Vector labels, String[] itemNames, int hiddenCount, String hint, long deadline, boolean enabled, String pendingText, boolean hasCursor, int cursor, int cursorValue, boolean pending, int[][] pendingIds, boolean pendingFlag, Pose pendingAction, int backTarget) {
      this.host = host;
      this.screen = screen;
      this.mode = mode;
      this.itemId = itemId;
      this.selections = GameUtils.copyVector(selections);
      this.defaultIndex = defaultIndex;
      this.labels = GameUtils.copyVector(labels);
      this.itemNames = GameUtils.copyArray(itemNames);
      this.hiddenCount = hiddenCount;
      this.hint = hint;
      this.deadline = deadline;
      this.enabled = enabled;
      this.pendingText = pendingText;
      this.hasCursor = hasCursor;
      this.cursor = cursor;
      this.cursorValue = cursorValue;
      this.pending = pending;
      this.pendingIds = pendingIds;
      this.pendingFlag = pendingFlag;
      this.pendingAction = pendingAction;
      this.backTarget = backTarget;
   }

   /**
    * Restores into the stored screen and makes it the controller's current screen, whatever screen
    * is current at the time.
    */
   public final void commit() {
      this.screen.restoreState(this);
   }
}
