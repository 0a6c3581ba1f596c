/*
 * A scrollable vertical menu drawn inside a battle screen. It keeps row labels with parallel ids,
 * a selected row, and three Interpolators that animate the highlight position, the list's vertical
 * offset and a side-to-side marquee for a selected label too wide to fit. setEntries must run
 * before enter, which measures the labels, picks the first selection and scroll, and builds the
 * widgets. After that, update advances the animations every frame and the Widget callbacks feed
 * drags, taps and held arrows back into the same scroll state. Selection, confirmation and focus
 * changes are posted to game.topTask and game.topListener as events 6, 7 and 8.
 */
package app.anim;

import app.GameController;
import app.core.GameUtils;
import javax.graphics.render.Painter;

/**
 * Widget callbacks switch on event.priority: 13 and 14 are the up and down arrow widgets built in
 * buildWidgets, and 100 is the widget the rows are painted into.
 */
public final class ListMenu extends BaseScreen implements WidgetListener {
  /**
   * items, ids and itemWidths are parallel by row index; ids must be at least as long as items,
   * because ids[selectedIndex] is read whenever a row is selected or confirmed.
   */
  private String[] items;
  private int[] ids;
  private int[] itemWidths;
  private String hint;
  /**
   * A negative value makes enter select row 0, or no row when the list is empty.
   */
  private int initialIndex;
  private boolean upArrowVisible;
  private boolean downArrowVisible;
  /**
   * Horizontal offset of the selected label, running from 0 down to -(labelWidth - clipWidth);
   * scrollUp true means it is heading toward the negative end.
   */
  private Interpolator itemScroll;
  private boolean scrollUp;
  /**
   * listScroll.value is the offset actually drawn, and scrollY is the target it eases toward in
   * update; both are negative when the whole list fits and is centred.
   */
  private Interpolator listScroll;
  private int scrollY;
  private int selectedIndex;
  /**
   * Animated top of the highlight in content coordinates, where -1 means no highlight.
   */
  private Interpolator selectionScroll;
  /**
   * Accumulates frame time while an arrow is held; each full 7 units becomes one pixel of scroll.
   */
  private int repeatTimer;
  private boolean holdingDown;
  private boolean holdingUp;
  /**
   * Set by the last row paint when any label draw returned true; update then keeps the list
   * redrawing while the game is active and focused.
   */
  private boolean hasFocusedItem;

  public ListMenu(BattleScreen display, Object source) {
    super(display, 600, 300, -1, -1, source);
    this.itemScroll = new Interpolator();
    this.listScroll = new Interpolator();
    this.selectionScroll = new Interpolator();
    this.repeatTimer = 0;
    this.holdingDown = false;
    this.holdingUp = false;
    this.hasFocusedItem = false;
  }

  /**
   * Only stores the data; widths, selection and scroll are derived later in enter, so this must be
   * called first. An empty hintText hides the left button label.
   */
  protected final void setEntries(String[] entries, int[] entryIds, String hintText, int defaultIdx) {
    this.initialIndex = defaultIdx;
    this.items = entries;
    this.ids = entryIds;
    this.hint = hintText;
  }

  /**
   * Resets scroll and arrow state, then selects before layout so that scrollToSelection can read
   * the fresh game.topBar.clipHeight. The scroll and the highlight jump straight to their targets
   * instead of animating on entry.
   */
  @Override
  public final void enter() {
    super.enter();
    game.prepareTop();
    this.upArrowVisible = false;
    this.downArrowVisible = false;
    this.holdingDown = false;
    this.holdingUp = false;
    this.listScroll.value = 0;
    this.scrollY = 0;

    // select initial item
    this.selectIndex(this.initialIndex >= 0 ? this.initialIndex : (this.items.length > 0 ? 0 : -1));

    // precompute item widths
    this.itemWidths = new int[this.items.length];

    // A label whose measurement throws keeps width 0 and is reported, while the other labels are
    // still measured.
    for (int idx = 0; idx < this.items.length; idx++) {
      try {
        this.itemWidths[idx] = game.owner.textWidth(this.items[idx]);
      } catch (Exception ex) {
        GameController.reportError("Error in calc line width in menu", true, false, ex);
      }
    }

    // This must precede scrollToSelection and clampScrollY, which depend on the topBar clip size.
    game.refreshLayout();
    this.scrollToSelection();
    // Copying the target straight into listScroll skips the ease-in that update would otherwise
    // play.
    this.listScroll.value = this.scrollY;

    // The highlight is snapped in the same way, either to the selected row's offset or to -1 when
    // nothing is selected.
    if (selectedIndex < 0) {
      selectionScroll.value = -1;
    } else {
      selectionScroll.value = this.itemOffset(this.selectedIndex);
    }
    
    buildWidgets();
    game.flushPending();
  }

  /**
   * Replaces the rows while the menu is live. defaultIdx is clamped into [0, length - 1], so 9
   * with 5 rows becomes 4, and 0 with no rows becomes -1. The scroll is clamped but not moved to
   * reveal the selection.
   */
  public final void setItemsAndSelect(String[] entries, int[] entryIds, int defaultIdx) {
    this.items = entries;
    this.ids = entryIds;
    
    if (defaultIdx < 0) {
      defaultIdx = 0;
    }
    
    if (defaultIdx >= this.items.length) {
      defaultIdx = this.items.length - 1;
    }

    // When the index is unchanged, no event 6 is posted and the marquee keeps its position.
    if (selectedIndex != defaultIdx) {
      this.selectIndex(defaultIdx);
    }

    this.itemWidths = new int[this.items.length];

    for (int idx = 0; idx < this.items.length; idx++) {
      try {
        this.itemWidths[idx] = game.owner.textWidth(this.items[idx]);
      } catch (Exception ex) {
        GameController.reportError("Error in calc line width in menu", true, false, ex);
      }
    }

    // Once layout is done, the marquee, scroll and arrows are clamped against the new widths and
    // clip size.
    game.layoutAll(false, true, false);
    this.limitItemScroll();
    this.clampScrollY();
    this.updateArrows();
    this.placeArrowWidgets();
  }

  /**
   * Height of a run of rows with game.level-pixel separators between them: 3 rows, panel 20, level
   * 2 gives 60 + 4 = 64.
   */
  private int totalHeight(int visible) {
    return visible * game.getPanelHeight() + (visible > 1 ? (visible - 1) * game.level : 0);
  }

  /**
   * Top of a row in content space. itemOffset(1) is the row pitch, so with panel 20 and level 2,
   * row 3 starts at 66.
   */
  private int itemOffset(int index) {
    return index * (game.getPanelHeight() + game.level);
  }

  /**
   * Rebuilding the widgets drops the old arrow widgets, so they are created again and re-placed
   * here; scroll is clamped first because the clip size may have changed.
   */
  @Override
  protected final void buildWidgets() {
    this.limitItemScroll();
    this.clampScrollY();
    widgets.clearWidgets();
    widgets.addWidget(game.topBar);
    widgets.addWidget(new Widget(this, BattleScreen.defaultStyle, 13, 0, false, false));
    widgets.addWidget(new Widget(this, BattleScreen.defaultStyle, 14, 0, false, false));
    this.updateArrows();
    this.placeArrowWidgets();
    // The first argument tells addButtons whether the hint is empty.
    BattleScreen.addButtons(this.hint.length() <= 0, widgets, this, game.ownerHp, game.opponentHp, game.owner, game.speed);
    game.topBar.setOwner(this);
  }

  /**
   * Keeps the marquee from running past the end of a label after the width changes. With label 150
   * and clip 104, labelWidth is 100 and the offset floors at -50; the direction flips back toward
   * 0.
   */
  private void limitItemScroll() {
    if (selectedIndex >= 0) {
      final int labelWidth = viewportHeight() - 4;

      if (itemWidths[selectedIndex] > labelWidth && itemScroll.value < -(itemWidths[selectedIndex] - labelWidth)) {
        itemScroll.value = -(itemWidths[selectedIndex] - labelWidth);
        scrollUp = false;
      }
    }
  }

  /**
   * When the list fits, the negative offset centres it: clip 100 and total 64 give -18. Otherwise
   * the offset is clamped to [0, total - clip]. Both branches snap listScroll as well.
   */
  private void clampScrollY() {
    int totalH = this.totalHeight(this.items.length);

    if (game.topBar.clipHeight >= totalH) {
      scrollY = -((game.topBar.clipHeight - totalH) / 2);
      listScroll.value = scrollY;
      return;
    }

    if (scrollY > totalH - game.topBar.clipHeight) {
      scrollY = totalH - game.topBar.clipHeight;
      listScroll.value = scrollY;
    }

    if (scrollY < 0) {
      scrollY = 0;
      listScroll.value = scrollY;
    }
  }

  /**
   * Used for drags and held arrows. It moves listScroll immediately and makes scrollY equal to it,
   * so update's easing does not pull the list back. Nothing happens when all rows fit.
   */
  private void scrollBy(int delta) {
    int totalH;
    if ((totalH = this.totalHeight(this.items.length)) > game.topBar.clipHeight) {
      int origY = listScroll.value;
      listScroll.value += delta;

      if (listScroll.value < 0) {
        listScroll.value = 0;
      }

      if (listScroll.value > totalH - game.topBar.clipHeight) {
        listScroll.value = totalH - game.topBar.clipHeight;
      }

      scrollY = listScroll.value;

      // Redraws and arrow updates happen only when clamping left a real change.
      if (origY != listScroll.value) {
        game.topBar.dirty = true;
        this.updateArrows();
      }
    }
  }

  /**
   * Up shows once the list is scrolled past its top, and down while content remains below the
   * clip; neither shows when the list fits.
   */
  private void updateArrows() {
    int totalH = this.totalHeight(this.items.length);
    upArrowVisible = false;
    downArrowVisible = false;

    if (totalH > game.topBar.clipHeight) {
      if (listScroll.value > 0) {
        upArrowVisible = true;
      }

      if (totalH - listScroll.value > game.topBar.clipHeight) {
        downArrowVisible = true;
      }
    }
  }

  /**
   * Both arrows span the clip width and use the up icon's height. Their y positions come from
   * topBar.drawY and clipHeight, offset by 8.
   */
  private void placeArrowWidgets() {
    Widget upWidget;
    
    if ((upWidget = widgets.findWidgetById(13)) != null) {
      upWidget.layout(game.ownerHp, game.opponentHp, 3, 0, 4, game.topBar.drawY - 8, 0, game.topBar.clipWidth, 0, BattleScreen.arrowUpIcon.getHeight());
    }

    Widget downWidget;
    
    if ((downWidget = widgets.findWidgetById(14)) != null) {
      downWidget.layout(game.ownerHp, game.opponentHp, 3, 0, 4, game.topBar.drawY + game.topBar.clipHeight - (BattleScreen.arrowUpIcon.getHeight() - 8), 0, game.topBar.clipWidth, 0, BattleScreen.arrowUpIcon.getHeight());
    }
  }

  /**
   * Returns the clip width, which serves as the row width for drawing and for the marquee test.
   */
  private int viewportHeight() {
    return game.topBar.clipWidth;
  }

  /**
   * An out-of-range index wraps to row 0 (4 with 4 rows gives 0), a negative index becomes -1, and
   * an empty list always gives -1. A new selection restarts the marquee from offset 0.
   */
  private void selectIndex(int index) {
    if (index >= items.length) {
      index = 0;
    }

    if (index < 0) {
      index = -1;
    }

    if (items.length <= 0) {
      index = -1;
    }

    selectedIndex = index;
    itemScroll.value = 0;
    scrollUp = true;

    if (selectedIndex >= 0) {
      if (game.topTask != null) {
        game.postEvent(game.topTask, 6, new Integer(ids[selectedIndex]));
      }

      if (game.topListener != null) {
        game.postEvent(game.topListener, 6, new Integer(ids[selectedIndex]));
      }
    }
  }

  /**
   * Sets only the target scrollY, so that update eases listScroll to it. A row of margin is kept
   * above and below. With pitch 22, clip 100 and offset 0, selecting row 5 (110 to 130) gives
   * min(total - 100, 52).
   */
  private void scrollToSelection() {
    final int itemSpan = game.getPanelHeight();
    int totalH = this.totalHeight(this.items.length);

    if (game.topBar.clipHeight >= totalH) {
      scrollY = -((game.topBar.clipHeight - totalH) / 2);
    } else {
      if (selectedIndex < 0) {
        return;
      }

      int startY;
      int endY = (startY = itemOffset(selectedIndex)) + itemSpan;

      if (startY - itemOffset(1) < listScroll.value) {
        scrollY = Math.max(0, startY - itemOffset(1));
      }

      // When both conditions hold, this later bottom adjustment wins.
      if (endY + itemOffset(1) > listScroll.value + game.topBar.clipHeight) {
        scrollY = Math.min(totalH - game.topBar.clipHeight, endY + itemOffset(1) - game.topBar.clipHeight);
      }
    }

    game.topBar.dirty = true;
  }

  private void selectAndReveal(int index) {
    this.selectIndex(index);
    this.scrollToSelection();
  }

  @Override
  public final void resize(int w, int h) {
    super.resize(w, h);
    this.buildWidgets();
  }

  /**
   * Height requested for the list: two thirds of the span, capped at 6 rows. A span of 300 gives
   * 200; with 10 rows, panel 20 and level 2, the result is min(200, 130) = 130.
   */
  @Override
  public final int getItemSpan(int totalSpan) {
    return Math.min((totalSpan << 1) / 3, totalHeight(Math.min(6, items.length)));
  }

  @Override
  public final void update(boolean isFocused) {
    super.update(isFocused);

    // handle held-down scroll repeat
    if (holdingDown || holdingUp) {
      repeatTimer = (int) (repeatTimer + GameUtils.frameDelta);

      // The remainder is kept, so 16 accumulated gives 2 pixels and leaves 2; onMoved seeds 7 so
      // the first step happens at once.
      if (repeatTimer >= 7) {
        int ticks = repeatTimer / 7;
        repeatTimer %= 7;

        if (holdingDown) {
          this.scrollBy(ticks);
        }

        if (holdingUp) {
          this.scrollBy(-ticks);
        }

        game.topBar.dirty = true;
      }
    }

    // interpolate selection highlight position
    int targetSelY = selectedIndex >= 0 ? this.itemOffset(selectedIndex) : -1;

    // Moves the highlight toward the selected row. It animates unless game.active is set, and -1
    // means no row.
    if (selectionScroll.step(targetSelY, !game.active, 140L)) {
      game.topBar.dirty = true;
    }

    // interpolate list scroll position
    if (listScroll.step(scrollY, !game.active, 140L)) {
      game.topBar.dirty = true;
      this.updateArrows();
    }

    // marquee scroll for long selected item text, always animated
    int lineWidth;

    // The marquee runs only when the selected label is wider than the clip; it swings between the
    // two ends, reversing each time it reaches its target.
    if (selectedIndex >= 0 && itemWidths[selectedIndex] > (lineWidth = viewportHeight())) {
      int target = scrollUp ? -(itemWidths[selectedIndex] - lineWidth) : 0;
      itemScroll.step(target, true, 2500L);

      if (itemScroll.value == target) {
        scrollUp = !scrollUp;
      }

      game.topBar.dirty = true;
    }

    // Repaints every frame while the game is active, focused and the last paint reported a label.
    if (game.active && isFocused && hasFocusedItem) {
      game.topBar.dirty = true;
    }
  }

  /**
   * Clears the held-arrow state so the repeat does not resume after a pause.
   */
  @Override
  public final void onPause() {
    super.onPause();
    holdingUp = false;
    holdingDown = false;
  }

  /**
   * Calls onHide after super.onShow, so showing the menu also posts event 7 with the current id.
   */
  @Override
  public final void onShow() {
    super.onShow();
    this.onHide();
  }

  /**
   * Posts event 8 with the new focus state to the task and the listener.
   */
  @Override
  public final void onFocusChanged(boolean gained) {
    super.onFocusChanged(gained);
    
    if (game.topTask != null) {
      game.postEvent(game.topTask, 8, gained ? Boolean.TRUE : Boolean.FALSE);
    }

    if (game.topListener != null) {
      game.postEvent(game.topListener, 8, gained ? Boolean.TRUE : Boolean.FALSE);
    }
  }

  /**
   * Moves the selection by amount with wraparound: 5 rows, index 0, amount -1 gives -1 % 5 = -1,
   * and adding 5 makes it 4.
   */
  @Override
  public final void scrollHorizontal(int amount) {
    super.scrollHorizontal(amount);

    if (items.length > 0) {
      selectedIndex += amount;
      selectedIndex %= items.length;

      if (selectedIndex < 0) {
        selectedIndex += items.length;
      }

      this.selectAndReveal(selectedIndex);
    }
  }

  /**
   * Posts event 7 with the selected id, as a confirmation; nothing is posted when no row is
   * selected.
   */
  @Override
  public final void onHide() {
    super.onHide();

    if (selectedIndex >= 0) {
      if (game.topTask != null) {
        game.postEvent(game.topTask, 7, new Integer(ids[selectedIndex]));
      }

      if (game.topListener != null) {
        game.postEvent(game.topListener, 7, new Integer(ids[selectedIndex]));
      }
    }
  }

  @Override
  public final void onPaintForeground(Widget event, Painter g) {
  }

  /**
   * Priority 100 draws the rows visible in the current scroll, priorities 13 and 14 draw the
   * arrows, and any other priority draws the button labels.
   */
  @Override
  public final void onPaintBackground(Widget event, Painter g) {
    switch (event.priority) {
      case 100: {
        int lineWidth = viewportHeight();
        final int itemStep = game.getPanelHeight();
        final int rowSpan = itemOffset(1);

        // visible range
        final int first = Math.max(0, listScroll.value / rowSpan);
        // With pitch 22, offset 30 and clip 100, rows 1 to 5 are drawn. A negative centring offset
        // floors first at 0.
        final int last = Math.min(items.length - 1, (listScroll.value + game.topBar.clipHeight) / rowSpan);

        final int labelWidth = lineWidth - 4;

        // draw item separators
        int drawY = -listScroll.value + first * rowSpan;
        // Separators go below every visible row except the last, and only when game.level is
        // positive.
        if (game.level > 0) {
        for (int idx = first; idx <= last; idx++) {
          if (idx < items.length - 1) {
            g.setColor(1580832);
            g.fillRect(0, drawY + itemStep, lineWidth, game.level);
          }

          drawY += rowSpan;
        }
        }

        // draw selection highlight
        if (selectionScroll.value >= 0) {
          g.setColor(5263440);
          g.fillRect(0, selectionScroll.value - listScroll.value, lineWidth, itemStep);
        }

        // draw item labels
        drawY = -listScroll.value + first * rowSpan;
        boolean drewAny = false;

        for (int idx = first; idx <= last; idx++) {
          int textWidth = itemWidths[idx];
          int textY = drawY + game.mode2;

          if (idx == selectedIndex) {
            // Only the selected label follows the marquee offset; when it fits, it is centred
            // within labelWidth.
            int scrollOffset = textWidth > labelWidth ? itemScroll.value : (labelWidth - textWidth) / 2;
            if (game.owner.draw(g, items[idx], 2 + scrollOffset, textY)) {
              drewAny = true;
            }
          } else {
            int centerOffset = textWidth > labelWidth ? 0 : (labelWidth - textWidth) / 2;
            // Other rows are centred when they fit and left-aligned at x = 2 otherwise, and they
            // are drawn through drawWrapped bounded by the clip width.
            if (game.owner.drawWrapped(g, items[idx], 2 + centerOffset, textY, lineWidth, '\u0259')) {
              drewAny = true;
            }
          }

          drawY += rowSpan;
        }

        hasFocusedItem = drewAny;
        break;
      }
      case 13: {
        if (upArrowVisible) {
          g.drawAligned(BattleScreen.arrowUpIcon, (event.width - BattleScreen.arrowUpIcon.getWidth()) / 2, 0, 0);
        }

        break;
      }
      case 14: {
        if (downArrowVisible) {
          // The down arrow reuses the up icon, drawn through drawTransformed with transform 1.
          g.drawTransformed(BattleScreen.arrowUpIcon, 0, 0, BattleScreen.arrowUpIcon.getWidth(), BattleScreen.arrowUpIcon.getHeight(), 1, (event.width - BattleScreen.arrowUpIcon.getWidth()) / 2, 0);
        }

        break;
      }
      // The advance literal is non-empty, so the first and third labels are always the topTask
      // label plus it; the left label is empty when the hint is.
      default: {
        String advLabel = "Далее";
        String leftText = this.hint;
        BattleScreen.drawButtonLabel(event, g, advLabel.length() > 0 ? game.topTask.getLabel() + advLabel : "",
          leftText.length() > 0 ? game.topTask.getLabel() + leftText : "",
          advLabel.length() > 0 ? game.topTask.getLabel() + advLabel : "",
          game.owner, game.speed);
        break;
      }
    }
  }

  /**
   * Priorities 10 and 12 go to onShow, which also posts event 7, and 11 reports focus lost.
   */
  @Override
  public final void onChanged(Widget event) {
    switch (event.priority) {
      case 10:
      case 12:
        this.onShow();
        break;
      case 11:
        this.onFocusChanged(false);
        break;
    }
  }

  /**
   * A drag on the list scrolls it against the pointer's vertical movement, with no easing.
   */
  @Override
  public final void onBoundsChanged(Widget event, int deltaX, int deltaY, int dw, int dh) {
    switch (event.priority) {
      case 100:
        if (deltaY != 0) {
          this.scrollBy(-deltaY);
        }

        break;
    }
  }

  /**
   * Pressing a visible arrow starts the held repeat; repeatTimer is seeded to 7 so that the next
   * update scrolls at once.
   */
  @Override
  public final void onMoved(Widget event, int x, int y) {
    switch (event.priority) {
      case 14:
        if (downArrowVisible && !holdingDown) {
          holdingDown = true;
          repeatTimer = 7;
        }

        break;
      case 13:
        if (upArrowVisible && !holdingUp) {
          holdingUp = true;
          repeatTimer = 7;
        }

        break;
    }
  }

  @Override
  public final void onShown(Widget event) {
  }

  /**
   * Releasing a held arrow snaps the target to a row boundary, which the list then eases to.
   */
  @Override
  public final void onHidden(Widget event) {
    switch (event.priority) {
      case 14: {
        int totalH;
        if (downArrowVisible && (totalH = this.totalHeight(this.items.length)) > game.topBar.clipHeight && holdingDown) {
          // A partly visible bottom row is brought fully into view. With pitch 22, panel 20, clip
          // 100 and offset 35: 135 / 22 = 6, totalHeight(7) = 152, so the target becomes 52.
          scrollY = totalHeight((listScroll.value + game.topBar.clipHeight) / this.itemOffset(1) + 1) - game.topBar.clipHeight;
        }

        holdingDown = false;
        break;
      }
      case 13: {
        int totalH;
        if (upArrowVisible && (totalH = this.totalHeight(this.items.length)) > game.topBar.clipHeight && holdingUp) {
          // The top edge is aligned to the start of the row under it: offset 35 gives row 1, so
          // the target becomes 22.
          scrollY = this.itemOffset(listScroll.value / this.itemOffset(1));
        }

        holdingUp = false;
        break;
      }
    }
  }

  @Override
  public final void onInsetsChanged(Widget event, int horizontal, int vertical) {
  }

  /**
   * A change in height on the list widget scrolls it the same way a drag does.
   */
  @Override
  public final void onSizeChanged(Widget event, int deltaW, int deltaH) {
    switch (event.priority) {
      case 100: {
        if (deltaH != 0) {
          this.scrollBy(-deltaH);
          game.topBar.dirty = true;
        }

        break;
      }
    }
  }

  /**
   * A tap selects the row under it, while a tap on the row already selected confirms that row.
   */
  @Override
  public final void onScrolled(Widget event, int x, int y) {
    switch (event.priority) {
      case 100: {
        int newY = y + listScroll.value;
        int targetIndex = newY / this.itemOffset(1);

        // totalHeight(k + 1) equals the bottom of row k, so taps in the separator gap are ignored.
        // With pitch 22 and panel 20, y 41 hits row 1 and y 43 does not.
        if (newY <= this.totalHeight(targetIndex + 1) && targetIndex >= 0 && targetIndex < items.length) {
          if (targetIndex == selectedIndex) {
            this.onHide();
            return;
          }

          this.selectAndReveal(targetIndex);
        }

        break;
      }
    }
  }

  @Override
  public final void onYChanged(Widget event, int y) {
    switch (event.priority) {
      case 100:
        this.placeArrowWidgets();
        break;
    }
  }

  /**
   * Layout is refreshed first so that the arrows are placed against the current topBar bounds.
   */
  @Override
  public final void onDetached(Widget event) {
    switch (event.priority) {
      case 100:
        game.refreshLayout();
        this.placeArrowWidgets();
        break;
    }
  }

  @Override
  public final void onHeightChanged(Widget event, int oldH) {
    switch (event.priority) {
      case 100:
        this.placeArrowWidgets();
        break;
    }
  }

  @Override
  public final void onXSettled(Widget event) {
    switch (event.priority) {
      case 100:
        this.placeArrowWidgets();
        break;
    }
  }

  @Override
  public final void onYSettled(Widget event) {
  }

  @Override
  public final void onWidthChanged(Widget event, int oldW) {
    switch (event.priority) {
      case 100:
        this.placeArrowWidgets();
        break;
    }
  }

  @Override
  public final void onScrollEnd(Widget widget, int x, int y, boolean vertical) {
  }

  /**
   * Clears the held-arrow flags along with the base scroll state.
   */
  @Override
  public final void resetScrollState() {
    super.resetScrollState();
    holdingDown = false;
    holdingUp = false;
  }
}
