/*
 * Shows a scrollable map: GameController.collisionMap drawn at the negated scroll offset, a
 * blinking player marker at the cursor cell, and one marker per entry in cells. Four arrow widgets
 * both show and drive scrolling. setMap stores the content size and markers; enter centres the
 * view on the cursor, clamps it and builds the widgets. After that the view moves through arrow
 * presses (repeated by BaseScreen), drags reported by bounds changes on widget 100, and inertia
 * set in onInsetsChanged and run in update. Each real scroll change keeps the offset in bounds and
 * refreshes the can-scroll flags that gate arrow drawing and arrow presses. Widgets are told apart
 * by their priority field. Throughout, scrollX is paired with contentWidth and topBar.clipHeight,
 * and scrollY with contentHeight and clipWidth.
 */
package app.anim;

import app.AssetRegistry;
import app.GameController;
import app.core.GameUtils;
import javax.graphics.render.Painter;

public final class MapScreen extends BaseScreen implements WidgetListener
{
    /**
     * Set by updateScrollFlags. They decide whether each arrow is painted and whether pressing it
     * starts a scroll.
     */
    private boolean canScrollLeft, canScrollRight, canScrollUp, canScrollDown;
    /**
     * Content offset. It is negative when the content is smaller than the clip, which centres it
     * (see clampScroll).
     */
    private int scrollX, scrollY;
    /**
     * Inertia step interval: one step per scrollVelX units of accumulated 100*frameDelta, and 0
     * means no inertia. scrollVelX drives scrollByY and scrollVelY drives scrollByX.
     */
    private int scrollVelX = 0;
    /**
     * Remainder carried between frames toward the next inertia step.
     */
    private int scrollFracX = 0;
    private int scrollVelY = 0;
    private int scrollFracY = 0;
    private int cursorCol = -1;
    private int cursorRow = -1;
    /**
     * Marker cells, each read as {col, row}; the array is empty until setMap.
     */
    private int[][] cells = new int[0][];
    private int contentHeight;
    private int contentWidth;
    /**
     * Running time used only for the marker blink.
     */
    private long elapsed = 0L;
    private boolean blink = false;

    public MapScreen(BattleScreen display, Object data)
    {
        super(display, 7, 7, 7, 7, data);
    }

    /**
     * Content height comes from the map image width and content width from its height. enter reads
     * the cursor set here to centre the view.
     */
    protected final void setMap(int col, int row, int[][] cells)
    {
        this.contentHeight = GameController.collisionMap.getWidth();
        this.contentWidth = GameController.collisionMap.getHeight();
        this.cursorCol = col;
        this.cursorRow = row;
        this.cells = cells;
    }

    public final void enter()
    {
        super.enter();
        // prepareTop and refreshLayout run before the centring below, because the centring reads
        // the topBar clip sizes.
        this.game.prepareTop();
        this.canScrollLeft = false;
        this.canScrollRight = false;
        this.canScrollUp = false;
        this.canScrollDown = false;
        this.scrollVelX = 0;
        this.scrollVelY = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        if(this.game.topTask != null)
        {
            this.game.postEvent(this.game.topTask, 0, (Object) null);
        }
        if(this.game.topListener != null)
        {
            this.game.postEvent(this.game.topListener, 0, (Object) null);
        }
        this.game.refreshLayout();
        // centre the view on the cursor cell
        int colCenter = GameController.mapWidth + this.cursorCol * GameController.tileWidth;
        // Cursor pixel position is map origin plus cell times tile size; subtracting half the clip
        // puts it mid-view. E.g. mapHeight 16, row 5, tileHeight 32 and clipHeight 200 give
        // scrollX = 16 + 160 - 100 = 76.
        this.scrollX = GameController.mapHeight + this.cursorRow * GameController.tileHeight - (this.game.topBar.clipHeight / 2);
        this.scrollY = colCenter - (this.game.topBar.clipWidth / 2);
        // Clamped before the velocities are zeroed and widgets are built, so flags and arrows
        // match the final offset.
        this.clampScroll();
        this.scrollVelX = 0;
        this.scrollVelY = 0;
        buildWidgets();
        this.game.flushPending();
    }

    /**
     * Rebuilds the widget list with topBar first and then the four arrows. The buttons come laid
     * out from addButtons; scroll flags and arrow positions are worked out after them, from the
     * topBar geometry that the host's layout has already set.
     */
    protected final void buildWidgets()
    {
        // Clamp first, since layout may have changed the clip sizes since the last scroll, as on
        // resize.
        clampScroll();
        this.widgets.clearWidgets();
        this.widgets.addWidget(this.game.topBar);
        // Arrow ids 130 to 133. positionArrows, onPaintBackground, onMoved and onHidden all
        // dispatch on these ids.
        this.widgets.addWidget(new Widget(this, BattleScreen.defaultStyle, 130, 0, false, false));
        this.widgets.addWidget(new Widget(this, BattleScreen.defaultStyle, 131, 0, false, false));
        this.widgets.addWidget(new Widget(this, BattleScreen.defaultStyle, 132, 0, false, false));
        this.widgets.addWidget(new Widget(this, BattleScreen.defaultStyle, 133, 0, false, false));
        BattleScreen.addButtons(true, this.widgets, this, this.game.ownerHp, this.game.opponentHp, this.game.owner, this.game.speed);
        this.updateScrollFlags();
        this.positionArrows();
        this.game.topBar.setOwner(this);
    }

    private void scrollByX(int delta, boolean touchEvent)
    {
        // When the content fits the clip, the centred offset from clampScroll is kept; only the
        // velocity reset below still runs.
        if(this.contentWidth <= this.game.topBar.clipHeight)
        {
        }
        else
        {
            // Clamps to [0, contentWidth - clipHeight]. E.g. content 500, clip 200 and scrollX 290
            // with delta 20 give 300, the maximum.
            final int oldX = this.scrollX;
            this.scrollX += delta;
            if(this.scrollX < 0)
            {
                this.scrollX = 0;
            }
            if(this.scrollX > this.contentWidth - this.game.topBar.clipHeight)
            {
                this.scrollX = this.contentWidth - this.game.topBar.clipHeight;
            }
            // Only a real change marks the topBar for repaint and refreshes the flags, so pushing
            // against an edge does neither.
            if(oldX != this.scrollX)
            {
                this.game.topBar.dirty = true;
                this.updateScrollFlags();
            }
        }
        // A direct move on this axis cancels the inertia that feeds scrollByX, so only the direct
        // move applies.
        if(touchEvent)
        {
            this.scrollVelY = 0;
        }
    }

    /**
     * Same bounds and change test as scrollByX, on contentHeight against clipWidth.
     */
    private void scrollByY(int delta, boolean touchEvent)
    {
        if(this.contentHeight <= this.game.topBar.clipWidth)
        {
        }
        else
        {
            int oldY = this.scrollY;
            this.scrollY += delta;
            if(this.scrollY < 0)
            {
                this.scrollY = 0;
            }
            if(this.scrollY > this.contentHeight - this.game.topBar.clipWidth)
            {
                this.scrollY = this.contentHeight - this.game.topBar.clipWidth;
            }
            if(oldY != this.scrollY)
            {
                this.game.topBar.dirty = true;
                this.updateScrollFlags();
            }
        }
        // Cancels the inertia that feeds scrollByY.
        if(touchEvent)
        {
            this.scrollVelX = 0;
        }
    }

    /**
     * Clears all four, then sets each one only when content exceeds the clip on that axis and
     * there is room past the offset. E.g. content 500, clip 200 and scrollX 300 give left true and
     * right false, since 500 - 300 is not more than 200.
     */
    private void updateScrollFlags()
    {
        this.canScrollLeft = false;
        this.canScrollRight = false;
        this.canScrollUp = false;
        this.canScrollDown = false;
        if(this.contentWidth > this.game.topBar.clipHeight)
        {
            if(this.scrollX > 0)
            {
                this.canScrollLeft = true;
            }
            if(this.contentWidth - this.scrollX > this.game.topBar.clipHeight)
            {
                this.canScrollRight = true;
            }
        }
        if(this.contentHeight > this.game.topBar.clipWidth)
        {
            if(this.scrollY > 0)
            {
                this.canScrollUp = true;
            }
            if(this.contentHeight - this.scrollY > this.game.topBar.clipWidth)
            {
                this.canScrollDown = true;
            }
        }
    }

    /**
     * Each arrow is looked up by id and skipped if absent. Its placement comes from topBar
     * drawX/drawY, clip size and arrow icon height, so this reruns whenever widget 100 reports a
     * geometry change.
     */
    private void positionArrows()
    {
        Widget arrowUp;
        if((arrowUp = this.widgets.findWidgetById(130)) != null)
        {
            arrowUp.layout(this.game.ownerHp, this.game.opponentHp, 3, 0, 4, this.game.topBar.drawY - 8, 0, this.game.topBar.clipWidth, 0, BattleScreen.arrowUpIcon.getHeight());
        }
        Widget arrowDown;
        if((arrowDown = this.widgets.findWidgetById(131)) != null)
        {
            arrowDown.layout(this.game.ownerHp, this.game.opponentHp, 3, 0, 4, this.game.topBar.drawY + this.game.topBar.clipHeight - (BattleScreen.arrowUpIcon.getHeight() - 8), 0, this.game.topBar.clipWidth, 0
                                , BattleScreen.arrowUpIcon.getHeight());
        }
        Widget arrowLeft;
        if((arrowLeft = this.widgets.findWidgetById(132)) != null)
        {
            arrowLeft.layout(this.game.ownerHp, this.game.opponentHp, 0, this.game.topBar.drawX - 8, 3, this.game.topBar.drawY + (this.game.topBar.clipHeight / 2) - (this.game.opponentHp / 2), 0, BattleScreen.arrowUpIcon
                                .getHeight(), 0, this.game.topBar.clipHeight);
        }
        Widget arrowRight;
        if((arrowRight = this.widgets.findWidgetById(133)) != null)
        {
            arrowRight.layout(this.game.ownerHp, this.game.opponentHp, 0, this.game.topBar.drawX + this.game.topBar.clipWidth - (BattleScreen.arrowUpIcon.getHeight() - 8), 3, this.game.topBar.drawY + (this.game.topBar.clipHeight / 2) - (this.game.opponentHp / 2), 0,
                                 BattleScreen.arrowUpIcon.getHeight(), 0, this.game.topBar.clipHeight);
        }
    }

    /**
     * When the clip is at least the content size, the offset becomes minus half the spare space,
     * which centres the content: clip 300 and content 200 give -50. Otherwise the offset is
     * clamped into [0, content - clip].
     */
    private void clampScroll()
    {
        if(this.game.topBar.clipHeight >= this.contentWidth)
        {
            this.scrollX = -(this.game.topBar.clipHeight - this.contentWidth) / 2;
        }
        else
        {
            if(this.scrollX < 0)
            {
                this.scrollX = 0;
            }
            if(this.contentWidth - this.scrollX < this.game.topBar.clipHeight)
            {
                this.scrollX = this.contentWidth - this.game.topBar.clipHeight;
            }
        }
        if(this.game.topBar.clipWidth >= this.contentHeight)
        {
            this.scrollY = -(this.game.topBar.clipWidth - this.contentHeight) / 2;
        }
        else
        {
            if(this.scrollY < 0)
            {
                this.scrollY = 0;
            }
            if(this.contentHeight - this.scrollY < this.game.topBar.clipWidth)
            {
                this.scrollY = this.contentHeight - this.game.topBar.clipWidth;
            }
        }
    }

    public final void resize(int width, int height)
    {
        super.resize(width, height);
        // Rebuilds the widgets so flags and arrow positions follow the new geometry.
        buildWidgets();
    }

    public final int getViewWidth()
    {
        // Host width less twice clawBorderPad, but never more than contentHeight.
        return Math.min(this.game.ownerHp - (ToothSkin.clawBorderPad << 1), this.contentHeight);
    }

    public final int getItemSpan(int fontSize)
    {
        // Two thirds of fontSize, capped at contentWidth: fontSize 30 gives 20.
        return Math.min((fontSize << 1) / 3, this.contentWidth);
    }

    public final void update(boolean dt)
    {
        super.update(dt);
        this.elapsed += GameUtils.frameDelta;
        // cursor markers blink with a 1200 ms period
        boolean blinkOn = this.elapsed % 1200L > 700L;
        // elapsed % 1200 > 700 is true for 499 of every 1200 units, and markers are drawn only
        // while blink is false. The topBar is repainted only when the phase flips.
        if(this.blink != blinkOn)
        {
            this.blink = blinkOn;
            this.game.topBar.dirty = true;
        }
        if(this.scrollVelX != 0)
        {
            // The number of steps is this total divided by scrollVelX, truncated, and the sign of
            // scrollVelX sets their direction. E.g. scrollVelX -50 and frameDelta 16: 1600 >= -50
            // holds, n = -32, the remainder is 0, and scrollByY(-32) runs.
            this.scrollFracX += 100L * GameUtils.frameDelta;
            if(this.scrollFracX >= this.scrollVelX)
            {
                final int n;
                this.scrollByY(n = this.scrollFracX / this.scrollVelX, false);
                this.scrollFracX %= this.scrollVelX;
                this.game.topBar.dirty = true;
            }
            // the step interval grows every frame until the inertia stops
            this.scrollVelX += 200L * this.scrollVelX * GameUtils.frameDelta / 100000L;
            // With scrollVelX -50 and frameDelta 16, the increment 200*-50*16/100000 truncates to
            // -1, so the magnitude grows and later steps shrink. For small magnitudes the
            // increment can truncate to 0. Reaching 5000 drops the inertia.
            if(Math.abs(this.scrollVelX) >= 5000)
            {
                this.scrollVelX = 0;
            }
        }
        if(this.scrollVelY != 0)
        {
            // Same scheme for the other pair: scrollVelY feeds scrollByX.
            this.scrollFracY += 100L * GameUtils.frameDelta;
            if(this.scrollFracY >= this.scrollVelY)
            {
                final int n2;
                this.scrollByX(n2 = this.scrollFracY / this.scrollVelY, false);
                this.scrollFracY %= this.scrollVelY;
                this.game.topBar.dirty = true;
            }
            this.scrollVelY += 200L * this.scrollVelY * GameUtils.frameDelta / 100000L;
            if(Math.abs(this.scrollVelY) >= 5000)
            {
                this.scrollVelY = 0;
            }
        }
    }

    public final void onPause()
    {
        super.onPause();
    }

    public final void onShow()
    {
        super.onShow();
        // Show, focus change and hide all post event 1; enter posts 0.
        if(this.game.topTask != null)
        {
            this.game.postEvent(this.game.topTask, 1, (Object) null);
        }
        if(this.game.topListener != null)
        {
            this.game.postEvent(this.game.topListener, 1, (Object) null);
        }
    }

    public final void onFocusChanged(boolean needsFlush)
    {
        super.onFocusChanged(needsFlush);
        if(this.game.topTask != null)
        {
            this.game.postEvent(this.game.topTask, 1, (Object) null);
        }
        if(this.game.topListener != null)
        {
            this.game.postEvent(this.game.topListener, 1, (Object) null);
        }
    }

    /**
     * Repeat steps from BaseScreen come in as direct moves, so each one also cancels the paired
     * inertia.
     */
    public final void scrollHorizontal(int delta)
    {
        super.scrollHorizontal(delta);
        this.scrollByX(delta, true);
    }

    public final void scrollVertical(int delta)
    {
        super.scrollVertical(delta);
        this.scrollByY(delta, true);
    }

    public final void onHide()
    {
        super.onHide();
        if(this.game.topTask != null)
        {
            this.game.postEvent(this.game.topTask, 1, (Object) null);
        }
        if(this.game.topListener != null)
        {
            this.game.postEvent(this.game.topListener, 1, (Object) null);
        }
    }

    public final void onPaintForeground(Widget widget, Painter painter)
    {
        switch(widget.priority)
        {
            default:
            {
                return;
            }
        }
    }

    /**
     * Dispatches on widget.priority. Ids 130-133 draw the arrow icon (transformed for all but 130)
     * only while the flag that onMoved checks for that id is set. Id 100 draws the map and
     * markers, and any other id is a button label.
     */
    public final void onPaintBackground(Widget widget, Painter painter)
    {
        switch(widget.priority)
        {
            case 130:
            {
                if(this.canScrollLeft)
                {
                    painter.drawAligned(BattleScreen.arrowUpIcon, widget.clipWidth / 2 - BattleScreen.arrowUpIcon.getWidth() / 2, 0, 0);
                }
                return;
            }
            case 131:
            {
                if(this.canScrollRight)
                {
                    painter.drawTransformed(BattleScreen.arrowUpIcon, 0, 0, BattleScreen.arrowUpIcon.getWidth(), BattleScreen.arrowUpIcon.getHeight(), 1, widget.clipWidth / 2 - BattleScreen.arrowUpIcon.getWidth() / 2, 0);
                }
                return;
            }
            case 132:
            {
                if(this.canScrollUp)
                {
                    painter.drawTransformed(BattleScreen.arrowUpIcon, 0, 0, BattleScreen.arrowUpIcon.getWidth(), BattleScreen.arrowUpIcon.getHeight(), 6, 0, widget.clipHeight / 2 - BattleScreen.arrowUpIcon
                                            .getWidth() / 2);
                }
                return;
            }
            case 133:
            {
                if(this.canScrollDown)
                {
                    painter.drawTransformed(BattleScreen.arrowUpIcon, 0, 0, BattleScreen.arrowUpIcon.getWidth(), BattleScreen.arrowUpIcon.getHeight(), 5, 0, widget.clipHeight / 2 - BattleScreen.arrowUpIcon
                                            .getWidth() / 2);
                }
                return;
            }
            case 100:
            {
				// The map is drawn at the negated offsets: n from scrollY as the first coordinate
				// and n2 from scrollX as the second.
				final int n = -this.scrollY;
				final int n2 = -this.scrollX;
				painter.drawAligned(GameController.collisionMap, n, n2, 0);
                // Each marker is centred by subtracting half its image size from the cell's pixel
                // position, worked out as in enter.
                if(!this.blink)
                {
                    painter.drawAligned(AssetRegistry.worldMapPlayer, (n + GameController.mapWidth + this.cursorCol * GameController.tileWidth) - AssetRegistry.worldMapPlayer.getWidth() / 2
                                        , (n2 + GameController.mapHeight + this.cursorRow * GameController.tileHeight) - AssetRegistry.worldMapPlayer.getHeight() / 2, 0);
                    for(int i = 0; i < this.cells.length; i++)
                    {
                        final int[] cell = this.cells[i];
                        painter.drawAligned(AssetRegistry.worldMapQuest, (n + GameController.mapWidth + cell[0] * GameController.tileWidth) - AssetRegistry.worldMapQuest.getWidth() / 2
                                            , (n2 + GameController.mapHeight + cell[1] * GameController.tileHeight) - AssetRegistry.worldMapQuest.getHeight() / 2, 0);
                    }
                }
                return;
            }
            default:
            {
                // Other ids are buttons from addButtons. The label calls topTask.getLabel(), so
                // topTask must be set whenever painting reaches here.
                BattleScreen.drawButtonLabel(widget, painter, "", "", this.game.topTask.getLabel() + "\u0292\u0293OK", this.game.owner, this.game.speed);
            }
        }
    }

    /**
     * Id 12 replays onShow, which posts event 1 again.
     */
    public final void onChanged(Widget widget)
    {
        switch(widget.priority)
        {
            case 12:
            {
                this.onShow();
                break;
            }
        }
    }

    /**
     * A press on an arrow starts repeat scrolling only while its flag allows it; a press on the
     * map (100) stops both inertias.
     */
    public final void onMoved(Widget widget, int newX, int newY)
    {
        switch(widget.priority)
        {
            case 130:
            {
                if(this.canScrollLeft)
                {
                    this.startScrollLeft();
                }
                break;
            }
            case 131:
            {
                if(this.canScrollRight)
                {
                    this.startScrollRight();
                }
                break;
            }
            case 132:
            {
                if(this.canScrollUp)
                {
                    this.startScrollUp();
                }
                break;
            }
            case 133:
            {
                if(this.canScrollDown)
                {
                    this.startScrollDown();
                }
                break;
            }
            case 100:
            {
                this.scrollVelX = 0;
                this.scrollVelY = 0;
                break;
            }
        }
    }

    public final void onShown(Widget widget)
    {
        switch(widget.priority)
        {
        }
    }

    /**
     * Stopping does not depend on the flag, so a flag change while an arrow is held cannot leave
     * its scroll running.
     */
    public final void onHidden(Widget widget)
    {
        switch(widget.priority)
        {
            case 130:
            {
                this.stopScrollLeft();
                break;
            }
            case 131:
            {
                this.stopScrollRight();
                break;
            }
            case 132:
            {
                this.stopScrollUp();
                break;
            }
            case 133:
            {
                this.stopScrollDown();
                break;
            }
        }
    }

    /**
     * Drag on the map: the deltas are negated, and movedX drives scrollByY while movedY drives
     * scrollByX. Each is a direct move, so it also clears the paired inertia.
     */
    public final void onBoundsChanged(Widget widget, int movedX, int movedY, int resizedW, int resizedH)
    {
        switch(widget.priority)
        {
            case 100:
            {
                if(movedX != 0)
                {
                    this.scrollByY(-movedX, true);
                }
                if(movedY != 0)
                {
                    this.scrollByX(-movedY, true);
                }
                break;
            }
        }
    }

    /**
     * Each nonzero component becomes the negated inertia interval (insetX 40 gives scrollVelX
     * -40); a zero component stops that axis. The remainders are reset each time.
     */
    public final void onInsetsChanged(Widget widget, int insetX, int insetY)
    {
        switch(widget.priority)
        {
            case 100:
            {
                if(insetX != 0)
                {
                    this.scrollVelX = - insetX;
                    this.scrollFracX = 0;
                }
                else
                {
                    this.scrollVelX = 0;
                    this.scrollFracX = 0;
                }
                if(insetY != 0)
                {
                    this.scrollVelY = - insetY;
                    this.scrollFracY = 0;
                }
                else
                {
                    this.scrollVelY = 0;
                    this.scrollFracY = 0;
                }
                break;
            }
        }
    }

    /**
     * Geometry changes on the map widget re-place the arrows.
     */
    public final void onYChanged(Widget widget, int delta)
    {
        switch(widget.priority)
        {
            case 100:
            {
                this.positionArrows();
                break;
            }
        }
    }

    public final void onScrolled(Widget widget, int deltaX, int deltaY)
    {
        switch(widget.priority)
        {
        }
    }

    public final void onSizeChanged(Widget widget, int sizeW, int sizeH)
    {
        switch(widget.priority)
        {
        }
    }

    public final void onScrollEnd(Widget source, int animId, int phase, boolean inProgress)
    {
    }

    /**
     * Layout is refreshed before the arrows are re-placed, since positionArrows reads the
     * refreshed topBar geometry.
     */
    public final void onDetached(Widget widget)
    {
        switch(widget.priority)
        {
            case 100:
            {
                this.game.refreshLayout();
                this.positionArrows();
                break;
            }
        }
    }

    /**
     * Arrows are re-placed only for a nonzero change.
     */
    public final void onHeightChanged(Widget widget, int delta)
    {
        switch(widget.priority)
        {
            case 100:
            {
                if(delta != 0)
                {
                    this.positionArrows();
                }
                break;
            }
        }
    }

    public final void onXSettled(Widget widget)
    {
        switch(widget.priority)
        {
            case 100:
            {
                this.positionArrows();
                break;
            }
        }
    }

    public final void onYSettled(Widget widget)
    {
    }

    /**
     * Same nonzero check as onHeightChanged.
     */
    public final void onWidthChanged(Widget widget, int delta)
    {
        switch(widget.priority)
        {
            case 100:
            {
                if(delta != 0)
                {
                    this.positionArrows();
                }
                break;
            }
        }
    }
}
