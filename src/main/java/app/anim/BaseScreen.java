/*
 * Turns held direction inputs into repeated scroll steps for screens built on it. A startScroll*
 * call sets a direction flag, sends one step at once, and primes the elapsed counter so the first
 * repeat waits for the delay. After that, update adds GameUtils.frameDelta each frame and sends as
 * many steps as whole intervals have passed. stopScroll*, enter and resetScrollState clear the
 * flags. Steps reach subclasses through scrollHorizontal and scrollVertical, which do nothing
 * here; subclasses also override the lifecycle and layout hooks they need.
 */
package app.anim;

import app.core.GameUtils;

public class BaseScreen
{
    /**
     * Host screen; getPadding and getViewWidth read its owner, speed and ownerHp fields.
     */
    protected BattleScreen game;
    /**
     * Subclasses clear and refill this in buildWidgets.
     */
    public TouchDispatcher widgets = new TouchDispatcher();
    /**
     * Time counted toward the next horizontal repeat step; anything below one interval carries
     * over to the next frame.
     */
    private int repeatElapsedX = 0;
    private int repeatElapsedY = 0;
    private boolean scrollingUp = false;
    private boolean scrollingDown = false;
    private boolean scrollingLeft = false;
    private boolean scrollingRight = false;
    /**
     * Per axis, the delay before the first repeat and the interval between repeats. The
     * two-argument constructor leaves these at -1, and any interval of 0 or less turns repeat off
     * on that axis, so startScroll* then does nothing.
     */
    private int repeatDelayX = -1, repeatIntervalX = -1;
    private int repeatDelayY = -1, repeatIntervalY = -1;
    protected Object data = null;

    public BaseScreen(BattleScreen game, Object data)
    {
        this.game = game;
        this.data = data;
    }

    public BaseScreen(BattleScreen game, int repeatDelayX, int repeatIntervalX, int repeatDelayY, int repeatIntervalY, Object data)
    {
        this.repeatDelayX = repeatDelayX;
        this.repeatIntervalX = repeatIntervalX;
        this.repeatDelayY = repeatDelayY;
        this.repeatIntervalY = repeatIntervalY;
        this.game = game;
        this.data = data;
    }

    /**
     * Clears every held direction so a scroll held before entry does not resume.
     */
    public void enter()
    {
        this.scrollingRight = false;
        this.scrollingUp = false;
        this.scrollingDown = false;
        this.scrollingLeft = false;
    }

    protected void buildWidgets() {}

    public void resize(int width, int height) {}

    public boolean isInteractive()
    {
        return true;
    }

    public int getPadding()
    {
        return BattleScreen.paddedHeight(this.game.owner, this.game.speed) + 8;
    }

    public int getItemSpan(int fontSize)
    {
        return 0;
    }

    /**
     * Starts from host width minus twice snakeTopInset, capped at 240. Below 188 it is recomputed
     * with windowSnakeBorderWidth and capped at 188. E.g. ownerHp 200 and inset 10 give 180, so
     * the result is min(188, 200 - 2*border).
     */
    public int getViewWidth()
    {
        int width = this.game.ownerHp - (ToothSkin.snakeTopInset << 1);
        if(width > 240)
        {
            width = 240;
        }
        if(width < 188)
        {
            width = Math.min(188, this.game.ownerHp - (ToothSkin.windowSnakeBorderWidth << 1));
        }
        return width;
    }

    public void update(boolean dt)
    {
        // key repeat: fire one step per elapsed interval while a direction is held
        if(this.repeatIntervalX > 0 && (this.scrollingRight || this.scrollingLeft))
        {
            // The guard skips an axis whose interval is 0 or less, so the division below never
            // divides by zero.
            this.repeatElapsedX += GameUtils.frameDelta;
            if(this.repeatElapsedX >= this.repeatIntervalX)
            {
                // All whole intervals are sent at once, so a long frame loses no steps. E.g.
                // elapsed 20 with interval 7 gives n = 2 and keeps 6.
                final int n = this.repeatElapsedX / this.repeatIntervalX;
                this.repeatElapsedX %= this.repeatIntervalX;
                // If left and right are both held, -n and +n are both sent.
                if(this.scrollingLeft)
                {
                    this.scrollHorizontal(-n);
                }
                if(this.scrollingRight)
                {
                    this.scrollHorizontal(n);
                }
            }
        }
        if(this.repeatIntervalY > 0 && (this.scrollingUp || this.scrollingDown))
        {
            this.repeatElapsedY += GameUtils.frameDelta;
            if(this.repeatElapsedY >= this.repeatIntervalY)
            {
                final int n2 = this.repeatElapsedY / this.repeatIntervalY;
                this.repeatElapsedY %= this.repeatIntervalY;
                if(this.scrollingUp)
                {
                    this.scrollVertical(-n2);
                }
                if(this.scrollingDown)
                {
                    this.scrollVertical(n2);
                }
            }
        }
    }

    public void onPause() {}

    public void onShow() {}

    public void onFocusChanged(boolean needsFlush) {}

    public final void startScrollLeft()
    {
        if(this.repeatIntervalX > 0)
        {
            // A second start while the direction is held returns early, so the counter is not
            // re-primed.
            if(this.scrollingLeft)
            {
                return;
            }
            // Primes the counter so the first repeat comes after repeatDelayX. With delay 7 and
            // interval 7 it starts at 0 and needs 7 units of frameDelta.
            this.repeatElapsedX = this.repeatIntervalX - this.repeatDelayX;
            this.scrollingLeft = true;
            // One immediate step, so a tap moves once even if it is released before any repeat.
            this.scrollHorizontal(-1);
        }
    }

    public final void startScrollRight()
    {
        if(this.repeatIntervalX > 0)
        {
            if(this.scrollingRight)
            {
                return;
            }
            this.repeatElapsedX = this.repeatIntervalX - this.repeatDelayX;
            this.scrollingRight = true;
            this.scrollHorizontal(1);
        }
    }

    public final void startScrollUp()
    {
        if(this.repeatIntervalY > 0)
        {
            if(this.scrollingUp)
            {
                return;
            }
            this.repeatElapsedY = this.repeatIntervalY - this.repeatDelayY;
            this.scrollingUp = true;
            this.scrollVertical(-1);
        }
    }

    public final void startScrollDown()
    {
        if(this.repeatIntervalY > 0)
        {
            if(this.scrollingDown)
            {
                return;
            }
            this.repeatElapsedY = this.repeatIntervalY - this.repeatDelayY;
            this.scrollingDown = true;
            this.scrollVertical(1);
        }
    }

    public void onHide() {}

    public void onResume() {}

    /**
     * Only clears the flag; the next start re-primes the counter.
     */
    public final void stopScrollLeft()
    {
        this.scrollingLeft = false;
    }

    public final void stopScrollRight()
    {
        this.scrollingRight = false;
    }

    public final void stopScrollDown()
    {
        this.scrollingDown = false;
    }

    public final void stopScrollUp()
    {
        this.scrollingUp = false;
    }

    public void scrollVertical(int delta) {}

    public void scrollHorizontal(int delta) {}

    public void resetScrollState()
    {
        this.scrollingUp = false;
        this.scrollingDown = false;
        this.scrollingLeft = false;
        this.scrollingRight = false;
    }
}
