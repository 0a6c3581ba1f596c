/*
 * Runs the game loop on its own thread, between platform input, the screens and painting. Input
 * callbacks only append int[] command records to commandQueue. Each loop pass swaps that queue
 * out, disposes screens replaced since the last pass, and dispatches the records to the overlay
 * screen if one exists, otherwise to the current screen. It then ticks both screens and paints.
 * Painting goes to an offscreen buffer that paint() copies, or, when
 * GameController.vibrationEnabled is set or the scheduler mode is 2, waits for paint() to supply
 * the Painter. screenLock, queueLock, sizeLock and paintLock guard screens, queue and key state,
 * pending size and drawing.
 */
package app;

import java.util.Vector;
import app.core.WorkerThread;
import app.core.GameUtils;
import app.game.Callbacks;
import app.game.SpriteGrid;
import app.battle.BattleScreen;
import javax.graphics.render.Painter;
import com.platform.core.Scheduler;

public final class GameScreen extends WorkerThread {
    /**
     * Down state per command code, indexed by keyIndex results (6 to 19); onKeyReleased queues a
     * release only when the matching entry is true.
     */
    private boolean[] keyStates = new boolean[ 34 ];
    /**
     * Set by a drag; pointer release and move records are queued only while it is set, and a
     * queued move clears it.
     */
    private boolean keyPressPending = false;
    private final Object paintLock = new Object();
    private final Object queueLock = new Object();
    // Each queued record is { command, args... }
    private Vector commandQueue = new Vector();
    public boolean suspended = false;
    public boolean inactive = false;
    /**
     * When set, processCommands only calls onShow and drops the input batch, the loop skips its
     * own paint, and drawing failures are swallowed in paintAll.
     */
    public boolean forceRepaint = false;
    private final Object screenLock = new Object();
    private boolean isReady = false;
    private Callbacks currentScreen = null;
    private Callbacks overlayScreen = null;
    /**
     * Screens replaced since the last processCommands pass, here and in retiredScreen, kept so
     * that pass can dispose them outside screenLock.
     */
    private Callbacks previousScreen = null;
    private Callbacks retiredScreen = null;
    /**
     * Active screen seen by the previous pass; a change triggers onFocus on the new one.
     */
    private Callbacks lastScreen = null;
    /**
     * Drawn by paint() as a bar at the top whenever it is non-empty.
     */
    private static String statusText = "";
    private final Object sizeLock = new Object();
    /**
     * -1 means no resize is pending; sizeChanged stores the newest size and applyPendingSize
     * consumes it.
     */
    private int pendingWidth = -1;
    private int pendingHeight = -1;
    /**
     * Set by any screen switch; processCommands stops dispatching the current batch as soon as it
     * sees it.
     */
    private boolean queueChanged = false;
    /**
     * Limits error reporting from paintAll to the first failure.
     */
    private boolean errorReported = false;
    /**
     * fpsLast holds how many loop passes ran in the last full one-second window; fpsCount counts
     * the current window.
     */
    private int fpsLast = 0;
    private int fpsCount = 0;
    private long fpsWindowStart = 0L;
    /**
     * Set by paint() when a frame is shown; run() waits on it after updateFrame, for at most 1000
     * ms measured from frameStartTime.
     */
    private boolean frameDone = false;
    private long frameStartTime = -1L;
    /**
     * Flags saved by a paintAll call that could not draw yet, replayed by paint() once it has the
     * Painter.
     */
    private boolean deferredFlushAll = false;
    private boolean deferredFlushSub = false;

    public GameScreen() {
        resume();
    }

    public final void resume() {
        inactive = false;
        GameController.closeStore();
    }

    @Override
    protected final void sizeChanged( int width, int height ) {
        super.sizeChanged( width, height );
        synchronized ( sizeLock ) {
            pendingWidth = width;
            pendingHeight = height;
        }
    }

    public final Callbacks getCurrentScreen() {
        synchronized ( screenLock ) {
            return currentScreen;
        }
    }

    /**
     * Input goes to the overlay when there is one, otherwise to the current screen;
     * processCommands and activateScreen choose the target the same way.
     */
    public final Callbacks getActiveScreen() {
        synchronized ( screenLock ) {
            if ( overlayScreen != null ) {
                return overlayScreen;
            }
            return currentScreen;
        }
    }

    /**
     * False whenever the loop is inactive or suspended; an overlay counts as showing, the current
     * screen only when no overlay covers it.
     */
    public final boolean isShowing( Callbacks screen ) {
        if ( inactive || suspended ) {
            return false;
        }
        synchronized ( screenLock ) {
            if ( screen == overlayScreen ) {
                return true;
            }
            if ( screen == currentScreen && overlayScreen == null ) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns false and leaves the screens unchanged when a current screen exists and its isBusy()
     * is false, or when the same screen is passed again; otherwise installs the new screen and
     * returns true.
     */
    public final boolean setCurrentScreen( Callbacks screen ) {
        synchronized ( screenLock ) {
            if ( currentScreen != null && !currentScreen.isBusy() ) {
                return false;
            }
            if ( screen != currentScreen ) {
                queueChanged = true;
                // Only the first screen replaced since the last processCommands pass is kept here
                // for disposal.
                if ( currentScreen != null && previousScreen == null ) {
                    previousScreen = currentScreen;
                }
                currentScreen = screen;
                // Key states are reset only if this screen will receive input, which it does not
                // while an overlay is up.
                if ( overlayScreen == null ) {
                    clearKeyStates();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Uses the same gate as setCurrentScreen, applied to the overlay's isBusy(); a null argument
     * removes the overlay, and input falls back to the current screen.
     */
    public final boolean setOverlayScreen( Callbacks screen ) {
        synchronized ( screenLock ) {
            if ( overlayScreen != null && !overlayScreen.isBusy() ) {
                return false;
            }
            if ( screen != overlayScreen ) {
                queueChanged = true;
                if ( currentScreen != null && previousScreen == null ) {
                    previousScreen = currentScreen;
                }
                // The replaced overlay is parked in retiredScreen so the next processCommands pass
                // disposes it.
                if ( overlayScreen != null && retiredScreen == null ) {
                    retiredScreen = overlayScreen;
                }
                overlayScreen = screen;
                // Always reset, because adding, replacing or removing the overlay changes which
                // screen receives input.
                clearKeyStates();
                return true;
            }
            return false;
        }
    }

    /**
     * Drops input not yet taken by processCommands; records already swapped out for a running pass
     * are still dispatched.
     */
    public final void clearCommands() {
        synchronized ( queueLock ) {
            commandQueue.removeAllElements();
        }
    }

    /**
     * Calls dispose() on both screens but leaves them installed; suspend() uses this before
     * another display takes over.
     */
    public final void deactivateScreens() {
        synchronized ( screenLock ) {
            if ( currentScreen != null ) {
                currentScreen.dispose();
            }
            if ( overlayScreen != null ) {
                overlayScreen.dispose();
            }
        }
    }

    /**
     * One pass of game logic on the loop thread: snapshot the screen fields, take the queued
     * input, dispose replaced screens, update the fps counters, dispatch input to the active
     * screen and tick everything.
     */
    private void processCommands() {
        Callbacks cur;
        Callbacks over;
        Callbacks prev;
        Callbacks ret;
        synchronized ( screenLock ) {
            cur = currentScreen;
            over = overlayScreen;
            prev = previousScreen;
            ret = retiredScreen;
            // Clearing these under the same lock that read them hands each replaced screen to
            // exactly one pass for disposal.
            previousScreen = null;
            retiredScreen = null;
        }
        Vector cmds;
        synchronized ( queueLock ) {
            // The queue is swapped for a fresh Vector, not iterated in place, so input threads can
            // keep appending while this batch is dispatched without queueLock held.
            cmds = commandQueue;
            commandQueue = new Vector();
        }
        try {
            if ( prev != null ) {
                prev.dispose();
            }
            if ( ret != null ) {
                ret.dispose();
            }
            // Counts passes per one-second window: if 30 passes ran since fpsWindowStart, the
            // first pass at least 1000 ms later sets fpsLast to 30 and restarts the count, itself
            // counting as 1.
            long now = System.currentTimeMillis();
            if ( now - fpsWindowStart >= 1000L ) {
                fpsWindowStart = now;
                fpsLast = fpsCount;
                fpsCount = 0;
            }
            ++fpsCount;
            // In forceRepaint mode only onShow runs. This batch of commands is dropped, and the
            // screens' tick and the overlay tick are skipped.
            if ( forceRepaint ) {
                if ( cur != null ) {
                    cur.onShow();
                }
                if ( over != null ) {
                    over.onShow();
                }
                return;
            }
            Callbacks active = null;
            if ( over != null ) {
                active = over;
            } else if ( cur != null ) {
                active = cur;
            }
            // onFocus fires only when the active screen differs from the one seen last pass, for
            // example after an overlay opens or closes.
            if ( lastScreen != active && active != null ) {
                active.onFocus();
            }
            lastScreen = active;
            // While inactive, nothing is dispatched and this batch is lost, but the screens still
            // tick below.
            if ( active != null && !inactive ) {
                // Reset here so that only a switch made during this loop stops it; the records
                // after the switch are dropped with the rest of the batch, not delivered to the
                // new screen.
                queueChanged = false;
                for ( int i = 0; i < cmds.size() && !queueChanged; ++i ) {
                    // rec[0] is the command code; pointer records carry x and y in rec[1] and
                    // rec[2], scroll records a delta in rec[1]. Codes 6 to 19 are key presses from
                    // keyIndex, and each release code is its press code plus 14, e.g. up press 15,
                    // up release 29.
                    int[] rec = ( int[] ) cmds.elementAt( i );
                    switch ( rec[0] ) {
                        case 33: {
                            active.onFireReleased();
                            break;
                        }
                        case 22: {
                            active.onKey1Released();
                            break;
                        }
                        case 4: {
                            active.onScroll( rec[1] );
                            break;
                        }
                        case 5: {
                            active.onPointerPressed( rec[1], rec[2] );
                            break;
                        }
                        case 3: {
                            active.onPointerDragged( rec[1], rec[2] );
                            break;
                        }
                        case 2: {
                            active.onPointerReleased( rec[1], rec[2] );
                            break;
                        }
                        case 1: {
                            active.onPointerMoved( rec[1], rec[2] );
                            break;
                        }
                        case 6: {
                            active.onKeyStarPressed();
                            break;
                        }
                        case 12: {
                            active.onKey0Pressed();
                            break;
                        }
                        case 29: {
                            active.onUpReleased();
                            break;
                        }
                        case 17: {
                            active.onLeftPressed();
                            break;
                        }
                        case 24: {
                            active.onKey7Released();
                            break;
                        }
                        case 25: {
                            active.onKey9Released();
                            break;
                        }
                        case 14: {
                            active.onRightSoftPressed();
                            break;
                        }
                        case 10: {
                            active.onKey7Pressed();
                            break;
                        }
                        case 30: {
                            active.onDownReleased();
                            break;
                        }
                        case 32: {
                            active.onRightReleased();
                            break;
                        }
                        case 23: {
                            active.onKey3Released();
                            break;
                        }
                        case 13: {
                            active.onLeftSoftPressed();
                            break;
                        }
                        case 27: {
                            active.onLeftSoftReleased();
                            break;
                        }
                        case 31: {
                            active.onLeftReleased();
                            break;
                        }
                        case 15: {
                            active.onUpPressed();
                            break;
                        }
                        case 16: {
                            active.onDownPressed();
                            break;
                        }
                        case 11: {
                            active.onKey9Pressed();
                            break;
                        }
                        case 18: {
                            active.onRightPressed();
                            break;
                        }
                        case 19: {
                            active.onFirePressed();
                            break;
                        }
                        case 7: {
                            active.onKeyPoundPressed();
                            break;
                        }
                        case 9: {
                            active.onKey3Pressed();
                            break;
                        }
                        case 8: {
                            active.onKey1Pressed();
                            break;
                        }
                        case 28: {
                            active.onRightSoftReleased();
                            break;
                        }
                    }
                }
            }
            if ( cur != null ) {
                cur.tick();
            }
            if ( over != null ) {
                over.tick();
            }
            // The message overlay ticks on every pass that gets this far, whether or not any
            // screen is set.
            MessageOverlay.instance.tick();
        } catch ( Exception exc ) {
            GameController.reportError( "Error in Functional all", true, false, exc );
            GameController.reportError( "Error in Functional " + BattleScreen.roundId + " " + BattleScreen.groupBase + exc.toString()
                    + describeScreens() + " " + SpriteGrid.lastStage, true, true, exc );
        }
    }

    /**
     * Draws the screens and, when flushAll is set, the loading progress. For example, in mode 2
     * the loop's call paintAll(false, true, null) only stores false and true; paint(g) then calls
     * back and draws with those flags onto g. Otherwise, with g null, drawing goes to the
     * GameUtils.graphics buffer.
     */
    private void paintAll( boolean flushAll, boolean flushSub, Painter g ) {
        boolean paintToSurface = ( !GameController.vibrationEnabled && Scheduler.getInstance().getMode() != 2 ) || ( g != null );
        if ( !paintToSurface ) {
            deferredFlushAll = flushAll;
            deferredFlushSub = flushSub;
            return;
        }
        Scheduler.getInstance();
        // Nothing is drawn while inactive, e.g. after suspend().
        if ( inactive ) {
            return;
        }
        Painter paintTarget = ( GameController.vibrationEnabled || Scheduler.getInstance().getMode() == 2 ) && ( g != null ) ? g
                : GameUtils.graphics;
        Callbacks cur;
        Callbacks over;
        synchronized ( screenLock ) {
            cur = currentScreen;
            over = overlayScreen;
        }
        try {
            synchronized ( paintLock ) {
                // Undoes any leftover translation and clip so every screen draws in absolute
                // coordinates over the full GameUtils size.
                paintTarget.translate( -paintTarget.getOriginX(), -paintTarget.getOriginY() );
                paintTarget.setClip( 0, 0, GameUtils.width, GameUtils.height );
                // The current screen draws first, then the overlay, then the message overlay, so
                // each later layer appears on top.
                if ( flushSub ) {
                    boolean force = forceRepaint; {
                        try {
                            if ( cur != null ) {
                                cur.drawFrame( paintTarget, force );
                            }
                            if ( over != null ) {
                                over.drawFrame( paintTarget, force );
                            }
                            MessageOverlay.instance.drawAll( paintTarget );
                        } catch ( Exception exc ) {
                            // In forceRepaint mode a drawing failure is swallowed and the frame
                            // carries on; otherwise it reaches the outer handler.
                            if ( !force ) {
                                throw exc;
                            }
                        }
                    }
                }
                // The loading progress is painted last, over the screens, and only for full frames
                // such as renderFrame.
                if ( flushAll ) {
                    GameController.loadingScreen.paintProgress( paintTarget );
                }
            }
        } catch ( Exception exc ) {
            exc.printStackTrace();
            // Only the first failure is reported; later ones are printed but not sent again.
            if ( !errorReported ) {
                GameController.reportError( "Error in MainTh paintAll2 all", true, false, exc );
                GameController.reportError( "Error in MainTh paintAll2 is " + flushAll + " " + flushSub + " " + exc.toString()
                        + describeScreens(), true, false, exc );
            }
            errorReported = true;
        }
    }

    /**
     * Draws a complete frame, screens plus loading progress, after applying any pending resize
     * with force set; ProgressTimer's thread calls this on GameController.gameScreen while
     * loading.
     */
    public final void renderFrame() {
        GameUtils.updateTimer();
        applyPendingSize( true );
        paintAll( true, true, null );
    }

    @Override
    public final void paint( Painter g ) {
        // Holding paintLock keeps this from overlapping a loop-thread paintAll. In deferred mode
        // the saved flags are drawn onto g; otherwise only the buffer the loop already drew is
        // copied. Setting frameDone releases the loop's wait.
        synchronized ( paintLock ) {
            if ( GameController.vibrationEnabled || Scheduler.getInstance().getMode() == 2 ) {
                this.paintAll( this.deferredFlushAll, this.deferredFlushSub, g );
            } else {
                GameUtils.drawBuffer( g );
            }
            if ( this.inactive ) {
                this.frameDone = true;
                return;
            }
            // A non-empty statusText is drawn as white text on a 200 by 16 black bar at the top
            // left, over the frame.
            if ( !GameScreen.statusText.equals( "" ) ) {
                g.setColor( 0x000000 );
                g.fillRect( 0, 0, 200, 16 );
                g.setColor( 0xFFFFFF );
                g.drawText( GameScreen.statusText, 0, 0 );
            }
            this.frameDone = true;
        }
    }

    /**
     * Builds the screen class names used in error reports; the result is empty when neither screen
     * is set.
     */
    private String describeScreens() {
        String desc = "";
        if ( currentScreen != null ) {
            desc = desc + "curPFter1 = " + currentScreen.getClass().toString() + "; ";
        }
        if ( overlayScreen != null ) {
            desc = desc + "curPFter2 = " + overlayScreen.getClass().toString() + "; ";
        }
        return desc;
    }

    @Override
    public final void run() {
        // Each pass applies a pending resize, updates the timer, processes input and ticks, paints
        // to the buffer, calls updateFrame and waits for paint() to confirm the frame.
        Scheduler.initialize();
        GameUtils.updateTimer();
        try {
            while ( running ) {
                {
                    applyPendingSize( false );
                    GameUtils.updateTimer();
                    this.processCommands();
                    if ( !this.suspended ) {
                        if ( !this.forceRepaint ) {
                            this.paintAll( false, true, null );
                        }
                        if ( !inactive ) {
                            this.frameDone = false;
                            this.frameStartTime = System.currentTimeMillis();
                            this.updateFrame();
                            // The wait ends when paint() sets frameDone, after 1000 ms, or when
                            // the loop becomes inactive or suspended, so a missing paint callback
                            // stalls the loop for at most a second.
                            while ( !this.frameDone && !inactive && !suspended
                                    && System.currentTimeMillis() - this.frameStartTime < 1000L ) {
                                Thread.yield();
                                try {
                                    // In scheduler mode 1 the wait sleeps 5 ms between checks
                                    // instead of only yielding.
                                    if ( Scheduler.getInstance().getMode() == 1 ) {
                                        Thread.sleep( 5L );
                                    }
                                } catch ( InterruptedException exc ) {
                                    continue;
                                }
                            }
                        }
                        try {
                            if ( Scheduler.getInstance().getMode() == 1 ) {
                                Thread.sleep( 5L );
                            }
                        } catch ( InterruptedException exc ) {
                        }
                        Thread.yield();
                    } else {
                        // Paused (Main.stop): nothing is drawn, so the loop waits rather than spins.
                        try {
                            Thread.sleep( 50L );
                        } catch ( InterruptedException exc ) {
                        }
                    }
                }
            }
        } catch ( Exception exc ) {
            // An exception reaching here ends the loop after one report; failures inside
            // processCommands and paintAll are caught there and never get this far.
            GameController.reportError( "Error in MainTh is " + exc.toString(), true, true, exc );
        }
    }

    /**
     * Takes the newest size if both sides are positive and resets it to -1 so each resize is
     * applied once; resizeScreen runs outside sizeLock so sizeChanged never waits on it. force is
     * passed on unchanged: true from renderFrame, false from the loop.
     */
    private void applyPendingSize( boolean force ) {
        int w = 0;
        int h = 0;
        synchronized ( sizeLock ) {
            if ( pendingWidth > 0 && pendingHeight > 0 ) {
                w = pendingWidth;
                h = pendingHeight;
                pendingWidth = -1;
                pendingHeight = -1;
            }
        }
        if ( w > 0 && h > 0 ) {
            GameController.resizeScreen( w, h, force );
            Scheduler.getInstance();
        }
    }

    @Override
    public final void onScroll( int delta ) {
        // Scrolling, like dragging and a fresh key press, completes the message currently shown by
        // MessageOverlay before the input is queued.
        MessageOverlay.instance.completeCurrent();
        synchronized ( queueLock ) {
            commandQueue.addElement( new int[] { 4, delta } );
        }
    }

    @Override
    public final void onPointerPressed( int x, int y ) {
        // Presses are always queued, unlike releases and moves, which need a drag first.
        synchronized ( queueLock ) {
            commandQueue.addElement( new int[] { 5, x, y } );
        }
    }

    @Override
    public final void onPointerDragged( int x, int y ) {
        MessageOverlay.instance.completeCurrent();
        synchronized ( queueLock ) {
            // Marks a drag in progress so the following release and move are let through.
            keyPressPending = true;
            commandQueue.addElement( new int[] { 3, x, y } );
        }
    }

    @Override
    public final void onPointerReleased( int x, int y ) {
        synchronized ( queueLock ) {
            // A release with no drag since the last queued move or key-state reset is dropped:
            // press, drag, release, move queues codes 5, 3, 2, 1, while press, release queues only
            // 5.
            if ( keyPressPending ) {
                commandQueue.addElement( new int[] { 2, x, y } );
            }
        }
    }

    @Override
    public final void onPointerMoved( int x, int y ) {
        synchronized ( queueLock ) {
            // The first move after a drag is queued and then the flag clears, so later moves are
            // dropped until the next drag.
            if ( keyPressPending ) {
                commandQueue.addElement( new int[] { 1, x, y } );
            }
            keyPressPending = false;
        }
    }

    @Override
    public final void onKeyPressed( int keyCode ) {
        // Keys without an index (-1) are ignored entirely.
        int idx = keyIndex( keyCode );
        if ( idx >= 0 ) {
            // A key the platform reports as pressed again while held queues a press each time, but
            // only the first press, while keyStates is still false, completes the current message.
            enqueueCommand( idx );
            if ( !keyStates[idx] ) {
                MessageOverlay.instance.completeCurrent();
            }
            keyStates[idx] = true;
        }
    }

    /**
     * Maps a key code to its key-press command; the result is also the index
     * into keyStates, or -1 for unmapped keys.
     */
    private int keyIndex( int keyCode ) {
        // gameAction values 1 to 5 map to codes 15 to 19, which processCommands dispatches as up,
        // down, left, right and fire presses; any other value falls through to the raw key code.
        int action = gameAction( keyCode );
        int result = -1;
        switch ( action ) {
            case 1: {
                result = 15;
                break;
            }
            case 2: {
                result = 16;
                break;
            }
            case 3: {
                result = 17;
                break;
            }
            case 4: {
                result = 18;
                break;
            }
            case 5: {
                result = 19;
                break;
            }
            default: {
                // These negative codes map to 13 and 14, dispatched as the left and right soft key
                // presses; no case of the inner switch matches them, so the result stays.
                if ( keyCode == -6 || keyCode == -21 || keyCode == -1 ) {
                    result = 13;
                }
                if ( keyCode == -7 || keyCode == -22 || keyCode == -4 ) {
                    result = 14;
                }
                // '*' (42) gives 6 and '#' (35) gives 7; the digits 2, 4, 5, 6 and 8 reuse the
                // direction and fire codes, e.g. '2' (50) gives 15 like an up action, while 0, 1,
                // 3, 7 and 9 get their own codes.
                switch ( keyCode ) {
                    case 42: {
                        result = 6;
                        break;
                    }
                    case 35: {
                        result = 7;
                        break;
                    }
                    case 48: {
                        result = 12;
                        break;
                    }
                    case 49: {
                        result = 8;
                        break;
                    }
                    case 50: {
                        result = 15;
                        break;
                    }
                    case 51: {
                        result = 9;
                        break;
                    }
                    case 52: {
                        result = 17;
                        break;
                    }
                    case 53: {
                        result = 19;
                        break;
                    }
                    case 54: {
                        result = 18;
                        break;
                    }
                    case 55: {
                        result = 10;
                        break;
                    }
                    case 56: {
                        result = 16;
                        break;
                    }
                    case 57: {
                        result = 11;
                        break;
                    }
                }
                break;
            }
        }
        return result;
    }

    @Override
    public final void onKeyReleased( int keyCode ) {
        int idx;
        int code = keyCode;
        {
            // Mirrors keyIndex with every result 14 higher: an up action gives 0x1D (29) against
            // 15 for the press, and '0' gives 0x1A (26) against 12.
            int action = -1;
            switch ( this.gameAction( code ) ) {
                case 1: {
                    action = 0x1D;
                    break;
                }
                case 2: {
                    action = 0x1E;
                    break;
                }
                case 3: {
                    action = 0x1F;
                    break;
                }
                case 4: {
                    action = 0x20;
                    break;
                }
                case 5: {
                    action = 0x21;
                    break;
                }
                default: {
                    if ( code == -6 || code == -21 || code == -1 ) {
                        action = 0x1B;
                    }
                    if ( code == -7 || code == -22 || code == -4 ) {
                        action = 0x1C;
                    }
                    switch ( code ) {
                        case 42: {
                            action = 0x14;
                            break;
                        }
                        case 35: {
                            action = 0x15;
                            break;
                        }
                        case 48: {
                            action = 0x1A;
                            break;
                        }
                        case 49: {
                            action = 0x16;
                            break;
                        }
                        case 50: {
                            action = 0x1D;
                            break;
                        }
                        case 51: {
                            action = 0x17;
                            break;
                        }
                        case 52: {
                            action = 0x1F;
                            break;
                        }
                        case 53: {
                            action = 0x21;
                            break;
                        }
                        case 54: {
                            action = 0x20;
                            break;
                        }
                        case 55: {
                            action = 0x18;
                            break;
                        }
                        case 56: {
                            action = 0x1E;
                            break;
                        }
                        case 57: {
                            action = 0x19;
                            break;
                        }
                    }
                    break;
                }
            }
            // Both switches map exactly the same codes, so idx is not negative here and the
            // release is queued only if the key is marked down; because clearKeyStates runs on
            // screen switches, a key held across a switch sends no release to the new screen.
            if ( action >= 0 ) {
                idx = this.keyIndex( keyCode );
                if ( idx < 0 || this.keyStates[idx] ) {
                    this.enqueueCommand( action );
                }
                if ( idx >= 0 ) {
                    // Cleared so a second release without a new press queues nothing.
                    this.keyStates[idx] = false;
                }
            }
        }
    }

    private void enqueueCommand( int command ) {
        synchronized ( queueLock ) {
            commandQueue.addElement( new int[] { command } );
        }
    }

    public final void clearKeyStates() {
        // Takes queueLock so the reset of keyPressPending does not interleave with the pointer
        // callbacks that read and set it.
        synchronized ( queueLock ) {
            for ( int idx = 0; idx < keyStates.length; ++idx ) {
                keyStates[idx] = false;
            }
            keyPressPending = false;
        }
    }

    /**
     * Marking GameController.gameScreen inactive stops dispatch, painting and the frame wait; both
     * screens are also disposed, and activateScreen undoes the flag.
     */
    public final void suspend() {
        GameController.gameScreen.inactive = true;
        deactivateScreens();
    }

    /**
     * Reactivates the loop and calls onFocus on whichever screen receives input, the overlay
     * first.
     */
    public final void activateScreen() {
        GameController.gameScreen.inactive = false;
        Callbacks active;
        Callbacks cur;
        Callbacks over;
        synchronized ( screenLock ) {
            active = null;
            cur = currentScreen;
            over = overlayScreen;
        }
        if ( over != null ) {
            active = over;
        } else if ( cur != null ) {
            active = cur;
        }
        if ( active != null ) {
            active.onFocus();
        }
    }
}
