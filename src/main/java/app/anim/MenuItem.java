/*
 * Builds and paints a vertically scrolling panel that stacks, from top to bottom, an optional
 * posed figure, an optional table icon, wrapped primary text, rows of section icons and optional
 * secondary text. The setters only store state. layoutItems turns that state into rows, text
 * layouts, section lines and a clamped scrollOffset, and it rebuilds the widget list. It runs from
 * enter, relayout, resize and the width and height callbacks. Painting of widget 0x65 then places
 * each part at the same heights totalHeight measures. The arrow widgets 0x0f and 0x10 read
 * canScrollUp and canScrollDown to decide whether to draw and whether a press starts holding
 * scroll.
 */
package app.anim;

import app.game.Pose;
import game.Motion;
import app.core.LineLayout;
import app.core.GlyphParser;
import app.game.ObjectTable;

import java.util.Vector;
import javax.graphics.render.Painter;

public final class MenuItem extends BaseScreen implements WidgetListener {
  private String text;
  private LineLayout primaryLayout;
  private LineLayout secondaryLayout;
  private int[][] rows;
  private boolean canScrollUp;
  private boolean canScrollDown;
  private int scrollOffset;
  private boolean truncated;
  
  /**
   * Starts with no content, icon or sections, so every measure returns 0 until a setter runs; text
   * stays null, which layoutItems reads as an empty string.
   */
  public MenuItem(BattleScreen app, Object owner) {
    super(app, -1, -1, 7, 7, null);
    rows = null;
    scrollOffset = 0;
    truncated = false;
    content = null;
    hasIcon = false;
    iconIndex = -1;
    iconSet = -1;
    hasSections = false;
    sectionEntries = null;
    sectionLines = null;
  }
  private Vector sectionLines;
  private boolean hasIcon;
  private int iconIndex;
  private int iconSet;
  private boolean hasSections;
  private int[][] sectionEntries;
  /**
   * Like the other setters, this does not relayout; the change shows only after the next
   * layoutItems.
   */
  protected final void setContent(Pose content) {
    this.content = content;
  }
  private Pose content;
  protected final void clearContent() {
    this.content = null;
  }

  protected final void setIcon(int iconIndex, int iconSet) {
    this.hasIcon = true;
    this.iconIndex = iconIndex;
    this.iconSet = iconSet;
  }

  protected final void clearIcon() {
    this.hasIcon = false;
    this.iconIndex = -1;
    this.iconSet = -1;
  }

  /**
   * A null or empty array counts as clearing. The array is kept by reference, and each entry is
   * read as {index, set} for ObjectTable.
   */
  protected final void setSections(int[][] sections) {
    if (sections != null && sections.length > 0) {
      hasSections = true;
      sectionEntries = sections;
    } else {
      clearSections();
    }
  }

  /**
   * Dropping sectionLines as well makes totalHeight and painting skip sections at once, before any
   * relayout.
   */
  protected final void clearSections() {
    hasSections = false;
    sectionEntries = null;
    sectionLines = null;
  }

  protected final void setText(String text) {
    this.text = text;
  }

  @Override
  public final void enter() {
    relayout(true);
  }

  /**
   * scrollOffset goes back to 0 before layoutItems, so a tall panel reopens at its top rather than
   * at the old position.
   */
  public final void relayout(boolean updateState) {
    super.enter();
    game.topScreen = this;
    canScrollUp = false;
    canScrollDown = false;
    scrollOffset = 0;
    game.refreshWithFlag(updateState);
    layoutItems(updateState);
    game.flushPending();
  }

  /**
   * Must match the paint order: the taller of the stacked content and icon or the primary text,
   * then the bottom of the last section line, then the secondary text.
   */
  private int totalHeight() {
    int height = contentHeight();

    // Add sections height if configured
    if (hasSections && this.sectionLines != null) {
      Vector lastLine = (Vector) this.sectionLines.elementAt(this.sectionLines.size() - 1);
      int[] lineData = (int[]) lastLine.elementAt(0);
      int lineHeight = lineData[1] + lineData[2];
      height = height + lineHeight;
    }

    // Add secondary text height if present
    MenuItem other = this;
    if (secondaryLayout != null) {
      int secondaryHeight = lineSpan(other.secondaryLayout.lineCount(), other.game);
      height = height + secondaryHeight;
    }

    return height;
  }

  /**
   * Content and icon are stacked, and the text is measured beside them, so the taller of the two
   * sets the height.
   */
  private int contentHeight() {
    // measureSecondary measures the primary text layout, so this is the content-plus-icon stack
    // against the primary text, e.g. max(86 + 90, 40) = 176.
    int iconHeight = measureIcon();
    int secondaryHeight = measureSecondary();
    int contentHeight = measureContent();
    return Math.max(iconHeight + contentHeight, secondaryHeight);
  }

  /**
   * Below the anchor takes at least the backdrop height minus 56, and above it takes at least 56,
   * plus 6 spacing; with a backdrop 80 high and extents 40 above and 10 below this gives
   * max(24,10) + max(56,40) + 6 = 86.
   */
  private int measureContent() {
    if (content == null) {
        return 0;
    }

    Pose content = this.content;
    byte prevState = Motion.IDLE;
    int[] extents = content.getExtents((byte) 0, prevState, true);
    int maxHeight = Math.max(BattleScreen.backgroundIcon.getHeight() - 56, extents[3]);
    int totalHeight = (maxHeight + Math.max(56, extents[2])) + 6;
    return totalHeight;
  }

  /**
   * Sums extents 0 and 1, each at least 26, plus 6; painting uses extents[0] to place the figure
   * in x, so this is the horizontal span, stored as the third value of its row.
   */
  private int measureContentSmall() {
    if (content == null) {
      return 0;
    } else {
      Pose content = this.content;
      byte state = Motion.IDLE;
      int[] bounds = content.getExtents((byte) 0, state, true);
      return Math.max(26, bounds[0]) + Math.max(26, bounds[1]) + 6;
    }
  }

  private int measureIcon() {
    if (!hasIcon) {
      return 0;
    } else {
      // The icon uses the same vertical formula as measureContent, so both share the backdrop's
      // 56-pixel anchor.
      int[] bounds = ObjectTable.getBounds(iconSet, iconIndex, 0);
      return Math.max(BattleScreen.backgroundIcon.getHeight() - 56, bounds[3]) + Math.max(56, bounds[2]) + 6;
    }
  }

  private int measureIconSmall() {
    if (!hasIcon) {
      return 0;
    } else {
      int[] bounds = ObjectTable.getBounds(iconSet, iconIndex, 0);
      return Math.max(26, bounds[0]) + Math.max(26, bounds[1]) + 6;
    }
  }

  private int measureSecondary() {
    if (primaryLayout == null) {
      return 0;
    } else {
      int a = primaryLayout.lineCount();
      return lineSpan(a, game);
    }
  }

  /**
   * Counts line gaps only between lines: 3 lines with cellHeight 12 and level 2 give 36 + 4 = 40,
   * and 0 lines give 0.
   */
  protected static int lineSpan(int count, BattleScreen app) {
    return count * app.owner.cellHeight + (count > 0 ? count - 1 : 0) * app.level;
  }

  /**
   * Keeps the wrap width at least 1 even when the clip width is 22 or less.
   */
  private int wrapWidth() {
    return Math.max(1, game.bottomBar.clipWidth - 22);
  }

  @Override
  protected final void buildWidgets() {
    layoutItems(true);
  }

  /**
   * Grows the array by one and shifts the new row's first two values by the previous row's end, so
   * rows hold running offsets. For example, {0,86} then {0,90} becomes {86,176}. The caller's
   * array is changed in place.
   */
  private void addRow(int[] row) {
    if (rows == null) {
      // An empty start means the first row is stored unshifted.
      rows = new int[0][0];
    }
    int[][] newRows = new int[rows.length + 1][];
    System.arraycopy(rows, 0, newRows, 0, rows.length);
    rows = newRows;
    if (rows.length >= 2) {
      row[0] += rows[rows.length - 2][1];
      row[1] += rows[rows.length - 2][1];
    }
    rows[rows.length - 1] = row;
  }

  private void layoutItems(boolean updateState) {
    // With neither content nor icon, rows stays null and the primary text is laid out with null.
    rows = null;

    // Add content row if present
    if (content != null) {
       addRow(new int[] { 0, measureContent(), measureContentSmall(), 0, 0 });
    }

    // Add icon row if present
    if (hasIcon) {
        addRow(new int[] { 0, measureIcon(), measureIconSmall(), 0, 0 });
    }

    // Split the text at the marker sequence into a primary and a secondary part
    String fullText = text == null ? "" : text;
    // The primary part stops one character before the two-character marker and the secondary part
    // starts right after it; "Hi" plus a space plus the marker plus "there" yields "Hi" and
    // "there".
    int splitIndex = fullText.indexOf("\u1000\u1001");
    String primaryText = fullText;
    String secondaryPart = null;
    if (splitIndex >= 0) {
      primaryText = fullText.substring(0, splitIndex - 1);
      secondaryPart = fullText.substring(splitIndex + 2);
    }

    // Layout primary text
    primaryLayout = new LineLayout();
    GlyphParser primaryTokens = new GlyphParser();
    primaryTokens.parse(primaryText, game.owner);
    // Only the primary text is given the content and icon rows; the secondary layout gets null.
    primaryLayout.layoutInArea(primaryTokens, wrapWidth(), game.level, game.owner, rows, 0);

    // Layout secondary text if present
    secondaryLayout = null;
    if (secondaryPart != null) {
      secondaryLayout = new LineLayout();
      GlyphParser secondaryTokens = new GlyphParser();
      secondaryTokens.parse(secondaryPart, game.owner);
      secondaryLayout.layoutInArea(secondaryTokens, wrapWidth(), game.level, game.owner, null, 0);
    }

    // Layout sections if present
    sectionLines = null;
    if (hasSections) {
      // Each line is a Vector: a header {width, height, y offset, height above baseline},
      // followed by one {index, set} pair per entry
      sectionLines = new Vector<>();
      // The first line and its header exist before the loop, so an entry always has a line to
      // join.
      Vector currentLine = new Vector<>();
      sectionLines.addElement(currentLine);

      int[] layoutInfo = new int[4];
      currentLine.addElement(layoutInfo);

      int maxHeightAboveLine = 0;
      int lineWidth = 0;
      int lineTextHeight = 0;
      int lineIconHeight = 0;

      for (int sectionIdx = 0; sectionIdx < sectionEntries.length; sectionIdx++) {
        int entryIndex = sectionEntries[sectionIdx][0];
        int entrySet = sectionEntries[sectionIdx][1];
        int[] entryBounds = ObjectTable.getBounds(entrySet, entryIndex, 0);
        // Entry width is the two horizontal extents, each at least 26, and every entry after the
        // first on a line pays a 3-pixel gap.
        int entryWidth = Math.max(26, entryBounds[0]) + Math.max(26, entryBounds[1]);
        int elementWidth = entryWidth + (lineWidth > 0 ? 3 : 0);
        int entryAbove = Math.max(56, entryBounds[2]);
        int entryBelow = Math.max(BattleScreen.backgroundIcon.getHeight() - 56, entryBounds[3]);

        // A line breaks only when it already holds something, so an entry wider than the clip gets
        // a line of its own and no line is ever empty. With clip 100 and 60-wide entries, the
        // second needs 123 and starts a new line.
        if (lineWidth + elementWidth > game.bottomBar.clipWidth && lineWidth > 0) {
          // Save current line and start new one
          layoutInfo[0] = lineWidth;
          layoutInfo[1] = lineTextHeight + lineIconHeight;
          layoutInfo[2] = maxHeightAboveLine;
          layoutInfo[3] = lineTextHeight;

          lineWidth = 0;
          maxHeightAboveLine += lineTextHeight + lineIconHeight;
          lineTextHeight = 0;
          lineIconHeight = 0;
          // The new line's first entry drops the 3-pixel gap counted above.
          elementWidth = entryWidth;

          currentLine = new Vector<>();
          sectionLines.addElement(currentLine);
          layoutInfo = new int[4];
          currentLine.addElement(layoutInfo);
        }

        lineWidth = lineWidth + elementWidth;
        lineTextHeight = Math.max(lineTextHeight, entryAbove);
        lineIconHeight = Math.max(lineIconHeight, entryBelow);

        int[] elementData = new int[] { entryIndex, entrySet };
        currentLine.addElement(elementData);
      }

      // Add remaining section line
      if (lineWidth > 0) {
        // setSections guarantees at least one entry, so this always fills the last line's header.
        layoutInfo[0] = lineWidth;
        layoutInfo[1] = lineTextHeight + lineIconHeight;
        layoutInfo[2] = maxHeightAboveLine;
        layoutInfo[3] = lineTextHeight;
      }
    }

    // Content scrolling and viewport validation
    game.refreshWithFlag(updateState);
    // Measured after the refresh and after every part is rebuilt, since totalHeight reads
    // primaryLayout, secondaryLayout and sectionLines.
    int totalHeight = totalHeight();
    // A panel that fits is centered by a negative offset: clip 200 and height 120 give 100 − 60 =
    // 40, so scrollOffset −40 draws everything 40 lower.
    if (game.bottomBar.clipHeight >= totalHeight) {
        int availableHeight = game.bottomBar.clipHeight;
        int centerOffset = availableHeight / 2 - totalHeight / 2;
        scrollOffset = -centerOffset;
    } else {
        // A taller panel keeps its offset within 0 to height − clip; height 300, clip 200 and
        // offset 150 clamp to 100.
        if (scrollOffset > totalHeight - game.bottomBar.clipHeight) {
            scrollOffset = totalHeight - game.bottomBar.clipHeight;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    // The ids 0x0f and 0x10 are the ones updateArrows looks up and the paint and touch callbacks
    // switch on.
    widgets.clearWidgets();
    widgets.addWidget(game.bottomBar);
    widgets.addWidget(new Widget(this, BattleScreen.defaultStyle, 0x0f, 0, false, false));
    widgets.addWidget(new Widget(this, BattleScreen.defaultStyle, 0x10, 0, false, false));
    // The flags must use the freshly clamped offset before the arrows are placed and painted.
    updateScrollFlags();
    updateArrows();
    game.bottomBar.setOwner(this);
  }

  /**
   * Does nothing while the panel fits, which keeps the centering offset. Otherwise it clamps to 0
   * through height − clip, and it repaints and refreshes flags only when the offset actually
   * moved.
   */
  private void scrollBy(int deltaY) {
    int totalHeight = totalHeight();
    if (totalHeight > game.bottomBar.clipHeight) {
      int oldOffset = scrollOffset;
      scrollOffset = scrollOffset + deltaY;
      if (scrollOffset < 0) {
        scrollOffset = 0;
      }
      if (scrollOffset > totalHeight - game.bottomBar.clipHeight) {
        scrollOffset = totalHeight - game.bottomBar.clipHeight;
      }
      if (oldOffset != scrollOffset) {
        game.bottomBar.dirty = true;
        updateScrollFlags();
      }
    }
  }

  /**
   * With height 300 and clip 200, offset 100 allows up but not down, because 300 − 100 is not more
   * than 200.
   */
  private void updateScrollFlags() {
    int totalHeight = totalHeight();
    canScrollUp = false;
    canScrollDown = false;
    if (totalHeight > game.bottomBar.clipHeight) {
      if (scrollOffset > 0) {
        canScrollUp = true;
      }
      if (totalHeight - scrollOffset > game.bottomBar.clipHeight) {
        canScrollDown = true;
      }
    }
  }

  /**
   * The up arrow sits 8 above the bar's drawY. The down arrow ends 8 below its bottom edge: drawY
   * 50, clip 200 and an arrow 12 high put it at 246. Both use the up image's height.
   */
  private void updateArrows() {
    Widget upWidget = widgets.findWidgetById(0x0f);
    if (upWidget != null) {
      int arrowHeight = BattleScreen.arrowUpIcon.getHeight();
      upWidget.layout(game.ownerHp, game.opponentHp, 3, 0, 4,
          game.bottomBar.drawY - 8, 0, game.bottomBar.clipWidth, 0, arrowHeight);
    }

    Widget downWidget = widgets.findWidgetById(0x10);
    if (downWidget != null) {
      int arrowHeight = BattleScreen.arrowUpIcon.getHeight();
      int arrowY = game.bottomBar.drawY + game.bottomBar.clipHeight - (arrowHeight - 8);
      downWidget.layout(game.ownerHp, game.opponentHp, 3, 0, 4,
          arrowY, 0, game.bottomBar.clipWidth, 0, arrowHeight);
    }
  }

  @Override
  public final void resize(int width, int height) {
    super.resize(width, height);
    this.layoutItems(true);
  }

  @Override
  public final int getItemSpan(int index) {
    // The whole panel counts as one span whatever the index.
    return totalHeight();
  }

  @Override
  public final void update(boolean updateState) {
    super.update(updateState);
    // While the last paint left text cut off, each active update marks the bar dirty so it is
    // painted again.
    if (game.active && updateState && truncated) {
      game.bottomBar.dirty = true;
    }
  }

  @Override
  public final void onPause() {
    // Stops any held scroll in both directions so it cannot continue while paused.
    super.onPause();
    stopScrollDown();
    stopScrollUp();
  }

  @Override
  public final void scrollVertical(int delta) {
    // The bar is marked dirty even when scrollBy clamped the move to nothing.
    super.scrollVertical(delta);
    scrollBy(delta);
    game.bottomBar.dirty = true;
  }

  @Override
  public final void onPaintForeground(Widget what, Painter bg) {
  }

  @Override
  public final void onPaintBackground(Widget what, Painter bg) {
    // Widget 0x65 paints parts in the same order and at the same heights that totalHeight sums.
    switch (what.priority) {
      case 0x0f: // Scroll up arrow
        if (canScrollUp) {
          int centerX = what.clipWidth / 2 - BattleScreen.arrowUpIcon.getWidth() / 2;
          bg.drawAligned(BattleScreen.arrowUpIcon, centerX, 0, 0);
        }
        break;
      case 0x10: // Scroll down arrow
        if (canScrollDown) {
          int centerX = what.clipWidth / 2 - BattleScreen.arrowUpIcon.getWidth() / 2;
          // The down arrow reuses the up image, drawn with transform code 1.
          bg.drawTransformed(BattleScreen.arrowUpIcon, 0, 0,
              BattleScreen.arrowUpIcon.getWidth(), BattleScreen.arrowUpIcon.getHeight(),
              1, centerX, 0);
        }
        break;
      case 0x65: // Content drawing widget
        int contentYOffset = 0;

        // Draw main content
        if (content != null) {
          Pose content = this.content;
          byte prevState = Motion.IDLE;
          int[] extents = content.getExtents((byte) 0, prevState, true);

          int contentCenterX = what.clipWidth / 2;
          // A first row whose last value is 1 centers the figure; otherwise it sits 14 plus its
          // left extent, at least 26, from the edge.
          int contentX = rows.length > 0 && rows[0][4] == 1 ? contentCenterX :
              14 + Math.max(26, extents[0]);
          // The baseline is the part above the anchor, at least 56, plus 3 and minus the scroll;
          // the backdrop is then drawn 37 left and 56 above that point.
          int contentY = Math.max(56, extents[2]) + 3 - scrollOffset;

          // Backdrop image behind the content
          bg.drawAligned(BattleScreen.backgroundIcon, contentX - 37, contentY - 56, 0);
          this.content.draw(bg, contentX, contentY, (byte) 0, Motion.IDLE, 0L, true);

          // The icon is stacked below the figure by exactly the figure's measured height.
          contentYOffset += measureContent();
        }

        // Draw icon if present
        if (hasIcon) {
          int[] iconBounds = ObjectTable.getBounds(iconSet, iconIndex, 0);
          int iconCenterX = what.clipWidth / 2;
          int iconX = rows.length > 0 && rows[0][4] == 1 ? iconCenterX :
              14 + Math.max(26, iconBounds[0]);
          int iconY = Math.max(56, iconBounds[2]) + 3 - scrollOffset + contentYOffset;

          int iconSet = this.iconSet;
          int iconIndex = this.iconIndex;
          int tileIndex = 0;
          int anim = 0;
          int x = iconX;
          int y = iconY;
          bg.drawAligned(BattleScreen.backgroundIcon, x - 37, y - 56, 0);
          ObjectTable.draw(bg, x, y, iconSet, iconIndex, tileIndex, 0, anim);
        }

        // Draw primary text
        truncated = primaryLayout.drawLinesIn(bg, 0, 0,
            what.clipWidth, what.clipHeight, -scrollOffset, 0,
            game.owner, rows, 0);

        // Draw sections if present
        contentYOffset = contentHeight();
        // Sections start below the stacked content and icon or the primary text, as in totalHeight.
        if (hasSections && sectionLines != null) {
          // First pass: draw backdrops
          paintSections(what, bg, contentYOffset, 0);

          // Second pass: draw entries
          paintSections(what, bg, contentYOffset, 1);

          // Calculate new y offset
          Vector lastLine = (Vector) sectionLines.elementAt(sectionLines.size() - 1);
          // Advances past the section block by the last line's offset plus height, as totalHeight
          // does.
          int[] lineData = (int[]) lastLine.elementAt(0);
          int lineHeight = lineData[2] + lineData[1];
          contentYOffset += lineHeight;
        }

        // Draw secondary text if present
        if (secondaryLayout != null) {
          // The secondary text starts below the content stack or primary text and the sections,
          // and it only sets truncated, never clears the flag from the primary draw.
          boolean truncatedHere = secondaryLayout.drawLinesIn(bg, 0, 0,
              what.clipWidth, what.clipHeight, -scrollOffset + contentYOffset, 0,
              game.owner, null, 0);

          if (truncatedHere) {
            truncated = true;
          }

        }
        break;
    }
  }

  /**
   * Each line is centered using (clip width − line width) / 2. Each entry is anchored at its left
   * extent and then advanced by its width plus 3. With clip 200 and line width 115 the line starts
   * at 42, and an entry with extents 30 and 26 anchors at 72. The next entry starts at 101. Pass 0
   * draws backdrops, pass 1 draws entries, and other passes draw nothing.
   */
  private void paintSections(Widget what, Painter bg,
      int verticalOffset, int renderPass) {
    for (int lineIdx = 0; lineIdx < sectionLines.size(); lineIdx++) {
      Vector sectionLine = (Vector) sectionLines.elementAt(lineIdx);
      int[] lineData = (int[]) sectionLine.elementAt(0);
      int lineWidth = lineData[0];
      int lineOffsetX = (what.clipWidth - lineWidth) / 2;
      int baseY = -scrollOffset + verticalOffset + lineData[2] + lineData[3];

      for (int elementIdx = 1; elementIdx < sectionLine.size(); elementIdx++) {
        int[] sectionData = (int[]) sectionLine.elementAt(elementIdx);
        int sectionCharIndex = sectionData[0];
        int sectionFontIndex = sectionData[1];

        int[] bounds = ObjectTable.getBounds(sectionFontIndex, sectionCharIndex, 0);
        int iconWidth = Math.max(26, bounds[0]);

        switch (renderPass) {
          case 0: // Draw backdrop
            bg.drawAligned(BattleScreen.backgroundIcon, (lineOffsetX + iconWidth) - 37,
                baseY - 56, 0);
            break;
          case 1: // Draw entry
        	  ObjectTable.draw(bg, lineOffsetX + iconWidth, baseY,
        			  sectionFontIndex, sectionCharIndex, 0, 0, 0);
            break;
        }

        lineOffsetX += iconWidth + Math.max(26, bounds[1]) + 3;
      }
    }
  }

  @Override
  public final void onChanged(Widget what) {
  }

  @Override
  public final void onSizeChanged(Widget what, int oldWidth, int deltaWidth) {
    // Scrolls by the negated deltaWidth and marks the bar dirty even if scrollBy clamps the change
    // away.
    switch (what.priority) {
      case 0x65:
        if (deltaWidth != 0) {
          scrollBy(-deltaWidth);
          game.bottomBar.dirty = true;
        }
        break;
    }
  }

  @Override
  public final void onBoundsChanged(Widget what, int newScrollX, int deltaScrollX, int maxScrollX, int minScrollX) {
    // scrollBy repaints only if the offset actually changes.
    switch (what.priority) {
      case 0x65:
        if (deltaScrollX != 0) {
          scrollBy(-deltaScrollX);
        }
        break;
    }
  }

  @Override
  public final void onMoved(Widget what, int newX, int newY) {
    // Hold-scroll starts only in a direction that has more to show, so an arrow over the panel's
    // edge does nothing.
    switch (what.priority) {
      case 0x0f: // Scroll up arrow: potential hold to scroll
        if (canScrollUp) {
          startScrollUp();
        }
        break;
      case 0x10: // Scroll down arrow: potential hold to scroll
        if (canScrollDown) {
          startScrollDown();
        }
        break;
    }
  }

  @Override
  public final void onShown(Widget what) {
  }

  @Override
  public final void onHidden(Widget what) {
    // Stops only while that direction is still possible; the scroll state is otherwise left as is.
    switch (what.priority) {
      case 0x0f:
        if (canScrollUp) {
          stopScrollUp();
        }
        break;
      case 0x10:
        if (canScrollDown) {
          stopScrollDown();
        }
        break;
    }
  }

  @Override
  public final void onInsetsChanged(Widget what, int screenHeight, int insetY) {
  }

  @Override
  public final void onYChanged(Widget what, int newHeight) {
    // The arrows follow the bar's drawY and clip size, so they are placed again here.
    switch (what.priority) {
      case 0x65:
        updateArrows();
        break;
    }
  }

  @Override
  public final void onDetached(Widget what) {
    // Layout refreshes first so updateArrows reads the bar's new position.
    switch (what.priority) {
      case 0x65:
        game.refreshLayout();
        updateArrows();
        break;
    }
  }

  @Override
  public final void onScrolled(Widget what, int newWidth, int newHeight) {
  }

  @Override
  public final void onWidthChanged(Widget what, int newWidth) {
    // A nonzero value rebuilds everything, since wrapping and section lines depend on the clip
    // width.
    switch (what.priority) {
      case 0x65:
        if (newWidth != 0) {
          this.layoutItems(true);
        }
        break;
    }
  }

  @Override
  public final void onHeightChanged(Widget what, int newWidth) {
    // Handled like a width change: a full relayout reclamps the scroll against the new clip
    // height.
    switch (what.priority) {
      case 0x65:
        if (newWidth != 0) {
          this.layoutItems(true);
        }
        break;
    }
  }

  @Override
  public final void onXSettled(Widget what) {
    switch (what.priority) {
      case 0x65:
        updateArrows();
        break;
    }
  }

  @Override
  public final void onYSettled(Widget what) {
  }

  @Override
  public final void onScrollEnd(Widget what, int newY, int previousWidth, boolean scrollFromTop) {
  }

  
}
