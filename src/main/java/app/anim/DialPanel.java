/*
 * Lays out and drives a 16-cell selection dial: eight cells on a ring around a center point and
 * eight in a two-column grid to its right, each showing a label or icon and an optional count.
 * buildWidgets derives a cell size and ring radius from the top bar's clip area and stores each
 * cell's top-left corner in cellBounds, which both painting and the pointer lookup in cellAt read.
 * The selection moves by pointer through onScrollEnd and onScrolled, or by horizontal scroll
 * through the nextIndex and prevIndex tables. Each change goes through setSelected, which posts
 * integer event codes to game.topTask and game.topListener. The selected, pressed and moved fields
 * are shared between the input handlers and the painter.
 */
package app.anim;

import app.game.Pose;
import game.Motion;
import com.platform.core.Scheduler;
import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

public final class DialPanel extends BaseScreen implements WidgetListener
{

    /**
     * Walk order for scrollHorizontal, where nextIndex[i] is the cell after i. Following it from 0
     * gives 0,6,1,5,2,13,3,4, which reads the ring row by row with left before right. It continues
     * 7,9,11,14 and then 8,10,12,15, the grid's left and then right column, and returns to 0, so
     * one cycle covers all 16 cells.
     */
    private static int[] nextIndex =
    { 6, 5, 13, 4, 7, 2, 1, 9, 10, 11, 12, 14, 15, 3, 8, 0 };
    /**
     * Inverse of nextIndex: prevIndex[nextIndex[i]] == i for every i, so a step forward followed
     * by a step back lands on the same cell. For example, prevIndex[0] is 15 because nextIndex[15]
     * is 0.
     */
    private static int[] prevIndex =
    { 15, 6, 5, 13, 3, 1, 0, 4, 14, 7, 8, 9, 10, 2, 11, 12 };
    /**
     * When true, the selected cell is drawn with the pressed look. onHide sets it, the pause,
     * resume, hidden and reset handlers clear it, and onMoved recomputes it from the pointer.
     */
    private boolean pressed;
    private int selected;
    /**
     * Set by onScrollEnd when a flagged end lands off the selected cell. While it is true, onMoved
     * never marks the cell pressed and onScrolled on the selected cell does nothing.
     */
    private boolean moved;
    private String topText;
    private String bottomText;
    private String sideText;
    private boolean closeOnPress;

    private Sprite  normalImage;
    private Sprite  hoverImage;
    private Sprite  activeImage;

    private int     baseSize;
    /**
     * Side of every square cell in pixels. It stays -1 until buildWidgets runs, and at -1 dial
     * painting returns early and cellAt matches nothing.
     */
    private int     cellSize;
    private int     centerX;
    private int     centerY;
    /**
     * Top-left corner of each cell as {x, y}; each cell spans cellSize by cellSize from that
     * corner.
     */
    private int[][] cellBounds;
    private String[] cellLabels;
    private int[]   cellCounts;
    private Pose tooltip;

    public DialPanel(BattleScreen display, Object owner)
    {
        super(display, 300, 300, -1, -1, owner);
        pressed = false;
        selected = 0;
        moved = false;
        topText = "";
        bottomText = "";
        sideText = "";
        closeOnPress = false;

        normalImage = null;
        hoverImage = null;
        activeImage = null;

        // -1 marks the layout as not yet built.
        cellSize = -1;
        centerX = -1;
        centerY = -1;
        cellBounds = new int[16][2];
        cellLabels = new String[16];
        cellCounts = new int[16];
        tooltip = null;
    }

    /**
     * The arrays are kept, not copied. labels must be non-null with at least 16 entries; a null
     * entry draws BattleScreen.slotIcons[i] instead of text. counts may be null. startIndex is clamped to
     * 0..15.
     */
    protected final void configure(String[] labels, int[] counts, int startIndex, String title,
            String hint, String subtitle, boolean closeOnPress, Pose tooltip)
    {
        // title, hint and subtitle must be non-null because painting calls length() on them. A
        // non-empty one is drawn prefixed with game.topTask.getLabel().
        this.cellLabels = labels;
        cellCounts = counts;
        selected = startIndex;
        topText = title;
        bottomText = hint;
        sideText = subtitle;
        this.closeOnPress = closeOnPress;
        this.tooltip = tooltip;
        // The clamp runs after storing the index, so a startIndex of 20 becomes 15 and -3 becomes
        // 0.
        if (selected < 0)
            selected = 0;
        if (selected > 15)
            selected = 15;
    }

    @Override
    public final void enter()
    {
        super.enter();
        baseSize = ToothSkin.toothBorderWidth;
        game.prepareTop();
        // Passing true forces the events out even though selected already equals the index, so the
        // task and listener learn the starting cell.
        setSelected(selected, true);
        game.refreshLayout();
        buildWidgets();
        game.flushPending();
    }

    /**
     * Clamps cell to 0..15, then posts code 2 with the boxed index to whichever of topTask and
     * topListener is non-null, and marks the top bar dirty. When the cell is unchanged and onEnter
     * is false nothing happens, so repeated pointer events on one cell post nothing.
     */
    private void setSelected(int cell, boolean onEnter)
    {
        if (cell < 0)
            cell = 0;
        if (cell > 15)
            cell = 15;
        if (selected != cell || onEnter)
        {
            selected = cell;
            if (selected >= 0)
            {
                if (game.topTask != null)
                    game.postEvent(game.topTask, 2, Integer.valueOf(selected));
                if (game.topListener != null)
                    game.postEvent(game.topListener, 2, Integer.valueOf(selected));
            }
            game.topBar.dirty = true;
        }
    }

    /**
     * Returns the smaller of (h - 15) / 4 and the long-arithmetic ring fit; long math keeps 353553
     * * h from overflowing int for sizes above about 6000. For example, h = 300 gives 71 and 76,
     * so the result is 71.
     */
    private static int fitCellsByWidth(int availHeight)
    {
        int side1 = availHeight;
        int side2 = (side1 - 15) / 4;
        int side3 = (int) ((353553L * side1 - 3000000L) / 1353553L);
        return Math.min(side3, side2);
    }

    /**
     * Long arithmetic as above. For example, a size of 300 gives (106065900 - 5121318) / 2060659 =
     * 48.
     */
    private static int fitCellsByHeight(int availHeight)
    {
        int side1 = availHeight;
        return (int) ((353553L * side1 - 5121318L) / 2060659L);
    }

    /**
     * Sized so that 0.707106 * radius is at least cellSize + 3, which spaces a diagonal ring cell
     * at least cellSize + 3 from its axis neighbours, leaving a gap of 3 or more pixels. For
     * example, cellSize 48 gives 51000000 / 707106 = 72, plus 1 is 73, and 707106 * 73 / 1000000 =
     * 51 = 48 + 3.
     */
    private static int ringRadius(int cellSize)
    {
        int side1 = cellSize;
        return (int) ((side1 + 3) * 1000000L / 707106L + 1L);
    }

    @Override
    protected final void buildWidgets()
    {
        // fitCellsByWidth is given the clip height and fitCellsByHeight the clip width; the
        // smaller result wins.
        int cellByWidth = fitCellsByWidth(game.topBar.clipHeight);
        int cellByHeight = fitCellsByHeight(game.topBar.clipWidth);
        cellSize = Math.min(cellByWidth, cellByHeight);
        // Odd sizes drop by one so cellSize / 2 is exact, and sizes of 1 or less become 2. A 300
        // by 300 clip gives min(71, 48) = 48.
        if (cellSize % 2 == 1)
            cellSize--;
        if (cellSize <= 1)
            cellSize = 2;

        int radius = ringRadius(cellSize);
        // The ring's diameter plus one cell, 6 pixels of gaps and two grid columns. With cellSize
        // 48 and radius 73 this is 146 + 48 + 6 + 96 = 296 wide and 194 high.
        int innerSize = radius + radius + cellSize
                + 0x6 + 2 * cellSize;
        int innerHeight = radius + radius + cellSize;
        // Centers the block in the clip area. For 300 by 300 this gives panelX 2 and panelY 53, so
        // centerX is 99 and centerY is 150.
        int panelX = game.topBar.clipWidth / 2 - innerSize / 2;
        int panelY = game.topBar.clipHeight / 2 - innerHeight / 2;

        centerX = panelX + radius + cellSize / 2;
        centerY = panelY + radius + cellSize / 2;

        // Cells 0-6 and 13 sit on a ring around the center (707106 / 1000000 ~ cos 45deg);
        // the others form a two-column grid to the right of the ring.
        cellBounds[0][0] = centerX - cellSize / 2;
        cellBounds[0][1] = centerY - radius - cellSize / 2;
        // Diagonal offset from the worked example: 707106 * 73 / 1000000 = 51, which puts cell 1
        // at (126, 75).
        cellBounds[1][0] = (int) (centerX + 707106L * radius / 1000000L - cellSize / 2);
        cellBounds[1][1] = (int) (centerY - 707106L * radius / 1000000L - cellSize / 2);
        cellBounds[2][0] = centerX + radius - cellSize / 2;
        cellBounds[2][1] = centerY - cellSize / 2;
        cellBounds[3][0] = (int) (centerX + 707106L * radius / 1000000L - cellSize / 2);
        cellBounds[3][1] = (int) (centerY + 707106L * radius / 1000000L - cellSize / 2);
        cellBounds[4][0] = centerX - cellSize / 2;
        cellBounds[4][1] = centerY + radius - cellSize / 2;
        cellBounds[5][0] = centerX - radius - cellSize / 2;
        cellBounds[5][1] = centerY - cellSize / 2;
        cellBounds[6][0] = (int) (centerX - 707106L * radius / 1000000L - cellSize / 2);
        cellBounds[6][1] = (int) (centerY - 707106L * radius / 1000000L - cellSize / 2);
        // The grid's first column starts 3 pixels right of ring cell 2 and the second column
        // starts cellSize + 3 further right. Rows sit at centerY - 2*cellSize - 4, centerY -
        // cellSize - 1, centerY + 1 and centerY + cellSize + 4. In the example, the columns are at
        // 199 and 250, the rows at 50, 101, 151 and 203, and the right edge is 298, inside 300.
        cellBounds[7][0] = centerX + radius + cellSize / 2 + 3;
        cellBounds[7][1] = centerY - cellSize - cellSize - 3 - 1;
        cellBounds[8][0] = centerX + radius + cellSize / 2 + 3 + cellSize + 3;
        cellBounds[8][1] = centerY - cellSize - cellSize - 3 - 1;
        cellBounds[9][0] = centerX + radius + cellSize / 2 + 3;
        cellBounds[9][1] = centerY - cellSize - 1;
        cellBounds[10][0] = centerX + radius + cellSize / 2 + 3 + cellSize + 3;
        cellBounds[10][1] = centerY - cellSize - 1;
        cellBounds[11][0] = centerX + radius + cellSize / 2 + 3;
        cellBounds[11][1] = centerY + 1;
        cellBounds[12][0] = centerX + radius + cellSize / 2 + 3 + cellSize + 3;
        cellBounds[12][1] = centerY + 1;
        cellBounds[13][0] = (int) (centerX - 707106L * radius / 1000000L - cellSize / 2);
        cellBounds[13][1] = (int) (centerY + 707106L * radius / 1000000L - cellSize / 2);
        cellBounds[14][0] = centerX + radius + cellSize / 2 + 3;
        cellBounds[14][1] = centerY + 1 + cellSize + 3;
        cellBounds[15][0] = centerX + radius + cellSize / 2 + 3 + cellSize + 3;
        cellBounds[15][1] = centerY + 1 + cellSize + 3;

        // The widget list is cleared and refilled on every layout pass, with the top bar added
        // last and owned by this panel.
        widgets.clearWidgets();
        BattleScreen.addButtons(closeOnPress, widgets, this, game.ownerHp,
                game.opponentHp, game.owner, game.speed);
        widgets.addWidget(game.topBar);
        game.topBar.setOwner(this);
    }

    @Override
    public final void resize(int width, int height)
    {
        super.resize(width, height);
        // Re-derives the cell size and every cell position from the new clip size.
        buildWidgets();
    }

    @Override
    public final int getItemSpan(int tool)
    {
        // Uses two thirds of tool as the height and the view width as the width, then returns 2 *
        // radius + cellSize, the same as innerHeight in buildWidgets. For example, tool 450 and
        // view width 300 give cellSize 48, radius 73 and a span of 194.
        int xThumb = tool << 1;
        xThumb /= 3;
        int avail = getViewWidth();
        int cellByWidth = fitCellsByWidth(xThumb);
        int cellByHeight = fitCellsByHeight(avail);
        int cellSize = Math.min(cellByWidth, cellByHeight);
        if (cellSize % 2 == 1)
            cellSize--;
        int side3 = cellSize;
        int side4 = ringRadius(side3);
        return 2 * side4 + side3;
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        // A pause drops any pressed look.
        pressed = false;
    }

    @Override
    public final void onShow()
    {
        super.onShow();
        // With closeOnPress set, showing posts code 4 through onFocusChanged(false) instead of
        // code 5.
        if (closeOnPress)
        {
            onFocusChanged(false);
            return;
        }
        if (game.topTask != null)
            game.postEvent(game.topTask, 5, null);
        if (game.topListener != null)
            game.postEvent(game.topListener, 5, null);
    }

    @Override
    public final void onFocusChanged(boolean hasFocus)
    {
        // Posts code 4 with no payload to whichever targets exist, whatever hasFocus is.
        super.onFocusChanged(hasFocus);
        if (game.topTask != null)
            game.postEvent(game.topTask, 4, null);
        if (game.topListener != null)
            game.postEvent(game.topListener, 4, null);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        // Clears the pressed look and posts code 3 with the selected index.
        pressed = false;
        game.topBar.dirty = true;
        if (selected >= 0)
        {
            if (game.topTask != null)
                game.postEvent(game.topTask, 3, Integer.valueOf(selected));
            if (game.topListener != null)
                game.postEvent(game.topListener, 3, Integer.valueOf(selected));
        }
    }

    @Override
    public final void onHide()
    {
        super.onHide();
        // Marks the selected cell pressed and requests a repaint. onScrolled pairs this with
        // onResume.
        pressed = true;
        game.topBar.dirty = true;
    }

    @Override
    public final void scrollHorizontal(int amount)
    {
        super.scrollHorizontal(amount);
        // A zero amount returns before the top bar is marked dirty.
        if (amount == 0)
            return;
        // Each unit is one step: from 0, an amount of 2 visits 6 then 1, and -1 gives 15.
        // nextIndex has no fixed point, so every step changes the cell and posts code 2.
        while (amount > 0)
        {
            amount--;
            int target = nextIndex[selected];
            setSelected(target, false);
        }
        while (amount < 0)
        {
            amount++;
            int target = prevIndex[selected];
            setSelected(target, false);
        }
        game.topBar.dirty = true;
    }

    @Override
    public final void update(boolean paint)
    {
        super.update(paint);
    }

    @Override
    public final void onPaintForeground(Widget widget, Painter painter)
    {
    }

    @Override
    public final void onPaintBackground(Widget widget, Painter painter)
    {
        // Priority 100 is the dial itself; any other priority is a button whose label is drawn
        // here.
        switch (widget.priority)
        {
        default:
            // game.topTask must be non-null whenever any of the three texts is non-empty.
            BattleScreen.drawButtonLabel(widget, painter,
                    topText.length() > 0 ? game.topTask.getLabel() + topText : "",
                    bottomText.length() > 0 ? game.topTask.getLabel() + bottomText : "",
                    sideText.length() > 0 ? game.topTask.getLabel() + sideText : "",
                    game.owner, game.speed);
            break;

        case 100:
            // Nothing is drawn before the first layout.
            if (cellSize < 0)
                return;
            // Mode 1 draws cached cell images; otherwise cells are painted directly.
            if (Scheduler.getInstance().getMode() == 1)
                if (normalImage == null || normalImage.getWidth() != cellSize
                        || normalImage.getHeight() != cellSize)
                {
                    // The sprites are rebuilt only when normalImage is missing or its size differs
                    // from cellSize. All three are rebuilt together, so they always share one
                    // size.
                    normalImage = Sprite.createBlank(cellSize, cellSize);
                    drawPlainCell(normalImage.createPainter(), 0, 0);
                    hoverImage = Sprite.createBlank(cellSize, cellSize);
                    drawLightCell(hoverImage.createPainter(), 0, 0);
                    activeImage = Sprite.createBlank(cellSize, cellSize);
                    drawFrame(activeImage.createPainter(), 0, 0);
                }
            if (tooltip != null)
            {
                // drawY shifts by bounds[2] minus the mean of bounds[2] and bounds[3]; for
                // example, -60 and 0 give centerY - 30. The background icon is drawn first, so the
                // pose appears on top of it.
                int[] bounds = tooltip.getExtents((byte) 0, Motion.IDLE, true);
                int drawX = centerX;
                int drawY = centerY + bounds[2] - (bounds[3] + bounds[2]) / 2;
                painter.drawAligned(BattleScreen.backgroundIcon, drawX - 37, drawY - 56, 0);
                tooltip.draw(painter, drawX, drawY, (byte) 0, Motion.IDLE, 0L, false);
            }
            // For each cell the state look is drawn first, then the centered label or icon, then
            // the count.
            for (int i = 0; i < 16; i++)
            {
                int[] cell = cellBounds[i];
                if (Scheduler.getInstance().getMode() == 1)
                    painter.drawAligned(
                            selected == i ? (pressed ? activeImage : hoverImage)
                                    : normalImage,
                            cell[0], cell[1], 0);
                else
                {
                    // 0 is the plain look, 1 is selected and 2 is selected and pressed.
                    int flags = selected == i ? (pressed ? 2 : 1) : 0;
                    switch (flags)
                    {
                    default:
                        break;

                    case 0:
                        drawPlainCell(painter, cell[0], cell[1]);
                        break;

                    case 1:
                        drawLightCell(painter, cell[0], cell[1]);
                        break;

                    case 2:
                        drawFrame(painter, cell[0], cell[1]);
                        break;
                    }
                }
                String text;
                // cellLabels[i] == null selects the icon, so BattleScreen.slotIcons needs an entry for
                // every cell that has no label.
                if ((text = cellLabels[i]) == null)
                {
                    Sprite img;
                    painter.drawAligned(img = BattleScreen.slotIcons[i], cell[0] + cellSize / 2 - img.getWidth() / 2,
                            cell[1] + cellSize / 2 - img.getHeight() / 2, 0);
                }
                else
                {
                    // Centered on the cell: a cell at x 126 with cellSize 48 and text width 20
                    // draws at x 140.
                    int textW = game.owner.textWidth(text);
                    game.owner.draw(painter, text, cell[0] + cellSize / 2 - textW / 2,
                            cell[1] + cellSize / 2 - game.owner.cellHeight / 2);
                }

                int i5;
                // A positive count is drawn right-aligned in the bottom-right corner with a
                // 1-pixel inset, in the opponent font, and -1 draws "-". Zero and other negatives
                // draw nothing. For example, a count 10 pixels wide in a cell at x 126 starts at
                // 126 + 48 - 10 - 1 = 163.
                if (cellCounts != null)
                    if ((i5 = cellCounts[i]) > 0)
                    {
                        int width = game.opponent.textWidth(i5 + "");
                        game.opponent.draw(painter, i5 + "", cell[0] + cellSize - width - 1,
                                cell[1] + cellSize - game.opponent.cellHeight - 1);
                    }
                    else if (i5 == -1)
                    {
                        int width = game.opponent.textWidth("-");
                        game.opponent.draw(painter, "-", cell[0] + cellSize - width - 1,
                                cell[1] + cellSize - game.opponent.cellHeight - 1);
                    }
            }

        }
    }

    /**
     * Pressed look: a full fill, then an inner fill inset by the press border. Math.max(1, ...)
     * keeps the inner fill at least 1 pixel when the borders exceed half the cell, and the
     * textured frame is drawn last.
     */
    private void drawFrame(Painter painter, int x, int y)
    {
        painter.setColor(263172);
        painter.fillRect(x, y, cellSize, cellSize);
        painter.setColor(2119968);
        painter.fillRect(x + ToothSkin.toothBorderPressWidth, y
                + ToothSkin.toothBorderPressWidth, Math.max(1, cellSize
                - (ToothSkin.toothBorderPressWidth << 1)), Math.max(1, cellSize
                - (ToothSkin.toothBorderPressWidth << 1)));
        Widget.drawFrame(painter, x, y, cellSize, cellSize,
                ToothSkin.toothCornerPressTexture, ToothSkin.toothBorderPressTexture,
                ToothSkin.toothCornerPressWidth, ToothSkin.toothCornerPressHeight,
                ToothSkin.toothBorderPressWidth, ToothSkin.toothBorderPressWidth,
                ToothSkin.toothBorderPressWidth, ToothSkin.toothBorderPressHeight);
    }

    /**
     * Selected look, built in the same order as drawFrame but with the select border and textures.
     */
    private void drawLightCell(Painter painter, int x, int y)
    {
        painter.setColor(263172);
        painter.fillRect(x, y, cellSize, cellSize);
        painter.setColor(4539700);
        painter.fillRect(x + ToothSkin.toothBorderSelectWidth, y
                + ToothSkin.toothBorderSelectWidth,
                Math.max(1, cellSize - (ToothSkin.toothBorderSelectWidth << 1)),
                Math.max(1, cellSize - (ToothSkin.toothBorderSelectWidth << 1)));
        Widget.drawFrame(painter, x, y, cellSize, cellSize,
                ToothSkin.toothCornerSelectTexture, ToothSkin.toothBorderSelectTexture,
                ToothSkin.toothCornerSelectWidth, ToothSkin.toothCornerSelectHeight,
                ToothSkin.toothBorderSelectWidth, ToothSkin.toothBorderSelectWidth,
                ToothSkin.toothBorderSelectWidth, ToothSkin.toothBorderSelectHeight);
    }

    /**
     * Plain look: a full fill and the default frame, with no inner fill.
     */
    private void drawPlainCell(Painter painter, int x, int y)
    {
        painter.setColor(263172);
        painter.fillRect(x, y, cellSize, cellSize);
        Widget.drawFrame(painter, x, y, cellSize, cellSize,
                ToothSkin.toothCornerTexture, ToothSkin.toothBorderTexture,
                ToothSkin.toothCornerWidth, ToothSkin.toothCornerHeight,
                ToothSkin.toothBorderWidth, ToothSkin.toothBorderWidth,
                ToothSkin.toothBorderWidth, ToothSkin.toothBorderHeight);
    }

    @Override
    public final void onChanged(Widget widget)
    {
        // Priority 10 leads to onShow, 11 to code 4 only, and 12 to code 4 and then onShow, which
        // posts code 4 again when closeOnPress is set. All other priorities are ignored.
        switch (widget.priority)
        {
        default:
            return;

        case 10:
            break;

        case 11:
            onFocusChanged(false);
            return;

        case 12:
            onFocusChanged(false);
            break;
        }
        onShow();
    }

    /**
     * Bounds, size, inset, axis and settle notifications are ignored; the layout changes only
     * through buildWidgets.
     */
    @Override
    public final void onBoundsChanged(Widget widget, int x, int y, int width,
            int height)
    {
    }

    @Override
    public final void onSizeChanged(Widget widget, int x, int y)
    {
    }

    @Override
    public final void onMoved(Widget widget, int x, int y)
    {
        switch (widget.priority)
        {
        default:
            break;

        case 100:
            // Recomputed on every move: pressed is true only over the selected cell while moved is
            // false, and leaving all cells (cellAt -1) clears it.
            int cell = cellAt(x, y);
            pressed = false;
            if (cell >= 0 && !moved && cell == selected)
                pressed = true;
            break;
        }
    }

    @Override
    public final void onShown(Widget widget)
    {
    }

    @Override
    public final void onHidden(Widget widget)
    {
        // Hiding the dial widget clears the pressed look.
        switch (widget.priority)
        {
        default:
            break;

        case 100:
            pressed = false;
            break;
        }
    }

    @Override
    public final void onInsetsChanged(Widget widget, int x, int y)
    {
    }

    @Override
    public final void onScrolled(Widget widget, int x, int y)
    {
        switch (widget.priority)
        {
        default:
            break;

        case 100:
            int cell;
            // Over a different cell this selects it. Over the selected cell with moved false it
            // runs onHide then onResume, which leaves pressed false and posts code 3. Points
            // outside every cell are ignored.
            if ((cell = cellAt(x, y)) >= 0)
                if (cell == selected)
                {
                    if (!moved)
                    {
                        onHide();
                        onResume();
                    }
                }
                else
                    setSelected(cell, false);
            break;
        }
    }

    @Override
    public final void onYChanged(Widget widget, int value)
    {
    }

    @Override
    public final void onDetached(Widget widget)
    {
    }

    @Override
    public final void onHeightChanged(Widget widget, int height)
    {
    }

    @Override
    public final void onXSettled(Widget widget)
    {
    }

    @Override
    public final void onYSettled(Widget widget)
    {
    }

    @Override
    public final void onWidthChanged(Widget widget, int width)
    {
    }

    @Override
    public final void onScrollEnd(Widget widget, int x, int y, boolean flag)
    {
        switch (widget.priority)
        {
        default:
            break;

        case 100:
            // While this widget's id is held, only flagged ends are handled.
            if (widgets.isHeldId(widget.priority) && !flag)
                return;
            int cell = cellAt(x, y);
            // A flagged end records whether it left the selected cell. For example, with 3
            // selected, a flagged end on cell 5 sets moved and selects 5, and a later onScrolled
            // on 5 does nothing until a flagged end lands on the selected cell again. An end
            // outside every cell also sets moved but keeps the selection.
            if (flag)
                moved = cell != selected;
            if (cell >= 0)
                setSelected(cell, false);
            break;
        }
    }

    /**
     * Returns the first cell in index order whose half-open square contains the point, so x ==
     * bounds[0] + cellSize falls outside that cell. It returns -1 when no cell contains the point,
     * which includes every point before layout, when cellSize is -1.
     */
    private int cellAt(int x, int y)
    {
        for (int i = 0; i < cellBounds.length; i++)
        {
            int[] bounds = cellBounds[i];
            if (x >= bounds[0] && x < bounds[0] + cellSize && y >= bounds[1]
                    && y < bounds[1] + cellSize)
                return i;
        }

        return -1;
    }

    @Override
    public final void resetScrollState()
    {
        super.resetScrollState();
        // A scroll reset drops any pressed look.
        pressed = false;
    }

}
