/*
 * Shows a non-interactive prompt made only of buttons from addButtons, labelled with two texts
 * that fall back to fixed defaults when null. enter prepares the host, posts event 16, refreshes
 * layout and builds the widgets. Showing, resuming and button ids 10 and 11 then post event 15
 * with a two-flag boolean array to topTask and topListener. Both constructors leave key repeat off
 * and scrolling is not overridden, so most listener callbacks are empty.
 */
package app.anim;

import javax.graphics.render.Painter;

public final class MessageScreen extends BaseScreen implements WidgetListener
{
    /**
     * Label texts. Null means the defaults in onPaintBackground are used, and an empty string
     * hides that label.
     */
    private String primaryText = null;
    private String secondaryText = null;

    public MessageScreen(BattleScreen display, Object data)
    {
        super(display, data);
    }

    public MessageScreen(BattleScreen display, String primaryText, String secondaryText, Object data)
    {
        super(display, data);
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    public final void enter()
    {
        super.enter();
        this.game.prepareTop();
        if(this.game.topTask != null)
        {
            // Event 16 is posted on entry; the show and focus paths post 15 instead.
            this.game.postEvent(this.game.topTask, 16, (Object) null);
        }
        if(this.game.topListener != null)
        {
            this.game.postEvent(this.game.topListener, 16, (Object) null);
        }
        this.game.refreshLayout();
        // Built after refreshLayout so addButtons sees the current host sizes.
        buildWidgets();
        this.game.flushPending();
    }

    protected final void buildWidgets()
    {
        // No topBar widget or arrows are added, only the buttons.
        this.widgets.clearWidgets();
        BattleScreen.addButtons(false, this.widgets, this, this.game.ownerHp, this.game.opponentHp, this.game.owner, this.game.speed);
        this.game.topBar.setOwner(this);
    }

    public final void resize(int width, int height)
    {
        super.resize(width, height);
        this.buildWidgets();
    }

    /**
     * Reports false, unlike the base default.
     */
    public final boolean isInteractive()
    {
        return false;
    }

    public final int getItemSpan(int fontSize)
    {
        return 0;
    }

    public final void onShow()
    {
        super.onShow();
        if(this.game.topTask != null)
        {
            // {true, false} marks a show; onFocusChanged sends {false, needsFlush} instead.
            this.game.postEvent(this.game.topTask, 15, new boolean[]
                                {
                                    true, false
                                });
        }
        if(this.game.topListener != null)
        {
            this.game.postEvent(this.game.topListener, 15, new boolean[]
                                {
                                    true, false
                                });
        }
    }

    /**
     * Resuming replays the show event.
     */
    public final void onResume()
    {
        super.onResume();
        this.onShow();
    }

    public final void onFocusChanged(boolean needsFlush)
    {
        super.onFocusChanged(needsFlush);
        if(this.game.topTask != null)
        {
            this.game.postEvent(this.game.topTask, 15, new boolean[]
                                {
                                    false, needsFlush
                                });
        }
        if(this.game.topListener != null)
        {
            this.game.postEvent(this.game.topListener, 15, new boolean[]
                                {
                                    false, needsFlush
                                });
        }
    }

    public final void onPaintForeground(Widget widget, Painter painter)
    {
        switch(widget.priority)
        {
        }
    }

    public final void onPaintBackground(Widget widget, Painter painter)
    {
        switch(widget.priority)
        {
            default:
            {
                // Null texts fall back to fixed strings, and each non-empty text is prefixed with
                // topTask's label, so topTask must be set when painting. Each button gets the same
                // two labels and an empty third one.
                final String text0 = (this.primaryText == null) ? "\u0292\u0293\u0414\u0430" : this.primaryText;
                final String text2 = (this.secondaryText == null) ? "\u0294\u0295\u041d\u0435\u0442" : this.secondaryText;
                BattleScreen.drawButtonLabel(widget, painter, (text0.length() > 0) ? (this.game.topTask.getLabel() + text0) : "", (text2.length() > 0) ? (this.game.topTask.getLabel() + text2) : "",
                                         "", this.game.owner, this.game.speed);
            }
        }
    }

    public final void onChanged(Widget widget)
    {
        switch(widget.priority)
        {
            // Button id 10 posts the show event; id 11 posts the focus event with needsFlush
            // false.
            case 10:
            {
                this.onShow();
                break;
            }
            case 11:
            {
                this.onFocusChanged(false);
                break;
            }
        }
    }

    public final void onMoved(Widget widget, int newX, int newY)
    {
        switch(widget.priority)
        {
        }
    }

    public final void onShown(Widget widget)
    {
        switch(widget.priority)
        {
        }
    }

    public final void onHidden(Widget widget)
    {
        switch(widget.priority)
        {
        }
    }

    public final void onBoundsChanged(Widget widget, int movedX, int movedY, int resizedW, int resizedH)
    {
        switch(widget.priority)
        {
        }
    }

    public final void onInsetsChanged(Widget widget, int insetX, int insetY)
    {
        switch(widget.priority)
        {
        }
    }

    public final void onYChanged(Widget widget, int delta)
    {
        switch(widget.priority)
        {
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

    public final void onDetached(Widget widget)
    {
        switch(widget.priority)
        {
        }
    }

    public final void onHeightChanged(Widget widget, int delta)
    {
        switch(widget.priority)
        {
        }
    }

    public final void onXSettled(Widget widget)
    {
        switch(widget.priority)
        {
        }
    }

    public final void onYSettled(Widget widget)
    {
    }

    public final void onWidthChanged(Widget widget, int delta)
    {
        switch(widget.priority)
        {
        }
    }
}
