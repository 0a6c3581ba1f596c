/*
 * Slides two bars over the game view and runs a queue of action screens through them. topBar
 * (priority 100) carries the current action, bottomBar (priority 101) carries a menu-item stack,
 * and a background widget (priority 99) sits behind both. The push methods, queueAction and
 * restoreState put an action into a single queued slot and call advanceTurn, whose state field
 * decides when that action replaces the shown one; when a bar's animation ends, onDetached
 * continues the machine. lockMonitor guards the shared screen, action and bar fields, while
 * pendingEvents is filled by postEvent under queueLock and drained by tick each frame. Most key
 * and pointer callbacks forward to the current action only in states 2 and 3, and to the top
 * screen whenever one exists.
 */
package app.anim;

import app.core.BitmapFont;
import app.core.GameUtils;
import app.game.Callbacks;
import app.game.Pose;
import com.platform.core.Scheduler;
import app.GameController;
import app.RangeProvider;
import java.util.Vector;
import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

public final class BattleScreen implements RangeProvider, WidgetListener, Callbacks {
    /**
     * Shared skin passed to every widget built here, including the widgets made by the static
     * button helpers.
     */
    protected static ToothSkin defaultStyle = ToothSkin.INSTANCE;
    public static Sprite arrowUpIcon;
    public static Sprite backgroundIcon;
    /**
     * Sixteen inventory slot sprites filled by getLabel; collectImages reads this array's length,
     * so getLabel must have run first.
     */
    public static Sprite[] slotIcons;
    /**
     * True when the game screen's overlay was last offered this object; flushPending uses it so
     * the overlay is cleared only once after the action ends.
     */
    private boolean dirty = false;
    /**
     * Carries the current action; priority 100 is how onDetached, onWidthChanged and
     * onHeightChanged recognise it. Caching is enabled only when vibration is off and the
     * scheduler mode is 1, and setup recomputes this.
     */
    protected Widget topBar = new Widget(null, defaultStyle, 100, 7, !GameController.vibrationEnabled && Scheduler.getInstance().getMode() == 1);
    /**
     * Carries the top screen stack; priority 101 routes its callbacks in onYChanged and
     * onDetached. It hides by animating its y to minus its own height.
     */
    protected Widget bottomBar = new Widget(null, defaultStyle, 101, 6, !GameController.vibrationEnabled && Scheduler.getInstance().getMode() == 1);
    /**
     * Action state: 0 idle, 1 top bar leaving, 2 action shown, 3 action sliding in.
     */
    private int state = 0;
    /**
     * Direction of the bottom bar's running slide: -1 while hiding, 1 while coming in, 0 at rest.
     */
    private int pendingDirection = 0;
    /**
     * Latched by onYChanged once the bottom bar's y has the same sign as pendingDirection, and set
     * by onDetached when a slide ends.
     */
    private boolean pendingFlag2 = false;
    /**
     * Copy of an interrupted bottom bar animation saved by prepareTop, with pendingDelay and
     * pendingLatch holding that slide's direction and latch, so onTextInput can put it back.
     */
    private Interpolator pendingMove = null;
    private int pendingDelay = 0;
    private boolean pendingLatch = false;
    /**
     * Holds only the full-area background widget, rebuilt on every layoutAll; it draws first and
     * receives pointer presses last.
     */
    private TouchDispatcher eventQueue = new TouchDispatcher();
    /**
     * Guards the action, screen and bar fields; methods here nest on it freely because Java
     * monitors are reentrant.
     */
    private Object lockMonitor = new Object();
    protected EventAdapter topListener;
    protected MenuItem topScreen = null;
    /**
     * Screen waiting for the bottom stack; showHint fills it and resolveQueued passes it to
     * relayout and then clears it.
     */
    private MenuItem queuedScreen = null;
    /**
     * currentAction and topTask form a pair, as do queuedAction and queuedTask; startQueued
     * promotes both together.
     */
    private BaseScreen currentAction = null;
    /**
     * Single slot: queueScreen overwrites an earlier queued action after notifying listeners of
     * the swap.
     */
    private BaseScreen queuedAction = null;
    protected EventAdapter topTask = null;
    private EventAdapter queuedTask = null;
    /**
     * Replace flag of the last pushScreen call, captured by saveState.
     */
    private boolean replacing = false;
    private Object queueLock = new Object();
    /**
     * Each entry is an Object[3] of handler, boxed type and payload; tick swaps the whole Vector
     * out under queueLock.
     */
    private Vector pendingEvents = new Vector();
    protected BitmapFont owner;
    protected BitmapFont opponent;
    protected int level;
    protected int mode2;
    protected int speed;
    protected int turnCount = 1;
    protected boolean active;
    protected int ownerHp;
    protected int opponentHp;
    /**
     * Milliseconds left before tick calls resetToIdle; -1 means the countdown is not armed.
     */
    private long timer = -1;
    private boolean paused = false;
    /**
     * Duration of the bar slides in milliseconds; the timer and the x slides use the literal 140
     * instead.
     */
    static final int FADE_MS = 140;

    /**
     * Loads the arrow, background and sixteen slot sprites into the static fields.
     */
    public static void getLabel() {
        arrowUpIcon = Sprite.loadFromPath("/Data/All/itrfc/arrow_up.png");
        backgroundIcon = Sprite.loadFromPath("/Data/All/personage_background.png");
        slotIcons = new Sprite[16];
        for (int i = 0; i < 16; i++) {
            slotIcons[i] = Sprite.loadFromPath("/Data/All/itrfc/inv_slot_" + i + ".png");
        }
    }

    /**
     * Appends the sprites in a fixed order: arrow, background, then slots 0 to 15.
     */
    public static void collectImages(Vector out) {
        out.addElement(arrowUpIcon);
        out.addElement(backgroundIcon);
        for (int i = 0; i < slotIcons.length; i++) {
            out.addElement(slotIcons[i]);
        }
    }

    /**
     * Stores both fonts and the layout numbers and wires both bars to report back here. hudH goes
     * to mode2 (read by getPanelHeight), padding to speed (read by fillRange) and holdMs to level;
     * ownerHp and opponentHp become the extents that layoutAll lays out against, with opponentHp
     * as the height it budgets from.
     */
    public final void setup(BitmapFont owner, BitmapFont opponent, boolean active, int hudH, int padding, int holdMs, int ownerHp, int opponentHp, EventAdapter topTask) {
        this.owner = owner;
        this.opponent = opponent;
        this.mode2 = hudH;
        this.speed = padding;
        this.level = holdMs;
        this.topListener = topTask;
        this.active = active;
        this.ownerHp = ownerHp;
        this.opponentHp = opponentHp;
        this.topBar.setCacheEnabled(!GameController.vibrationEnabled && Scheduler.getInstance().getMode() == 1);
        this.bottomBar.setCacheEnabled(!GameController.vibrationEnabled && Scheduler.getInstance().getMode() == 1);
        // Both bars report animation ends and size changes to this object, which drives the state
        // machine from them.
        this.topBar.listener = this;
        this.bottomBar.listener = this;
    }

    /**
     * Records the new extents, runs layoutAll with ensureTop passed as hasQueued and hasTopScreen
     * false, then resizes the shown action and the top screen.
     */
    public final void setPosition(int x, int y, boolean ensureTop) {
        this.ownerHp = x;
        this.opponentHp = y;
        layoutAll(true, ensureTop, false);
        synchronized (this.lockMonitor) {
            if (this.currentAction != null) {
                this.currentAction.resize(x, y);
            }
            if (this.topScreen != null) {
                this.topScreen.resize(x, y);
            }
        }
    }

    /**
     * Only queues the event. The handler runs from the next tick, on that thread, outside
     * lockMonitor.
     */
    public final void postEvent(EventAdapter handler, int type, Object payload) {
        synchronized (this.queueLock) {
            // The payload must be of the type tick casts it to: Integer for types 2, 3, 6, 7, 9
            // and 11, String for 12 and 13, a two-element boolean[] for 15, Boolean for 8. Types
            // outside 0 to 18 are skipped by tick.
            this.pendingEvents.addElement(new Object[]{handler, Integer.valueOf(type), payload});
        }
    }

    /**
     * Checked only by tickPending, which skips its work while paused, and by isBusy.
     */
    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    private boolean hasTopScreen() {
        return this.topScreen != null;
    }

    /**
     * Any state but 0 counts, including state 1 while the top bar is still leaving.
     */
    private boolean hasCurrentAction() {
        return this.state != 0;
    }

    public final boolean isBusy2() {
        return hasCurrentAction();
    }

    /**
     * Keeps the game screen's overlay in step with the action state. While an action exists, each
     * call offers this object and, when setOverlayScreen returns true, refreshes topTask and then
     * topListener. After the action ends, the first call with dirty still true clears the overlay
     * and resets dirty; later calls with no action do nothing.
     */
    protected final void flushPending() {
        synchronized (this.lockMonitor) {
            boolean hasCurrent = hasCurrentAction();
            if (hasCurrent || !this.dirty) {
                if (hasCurrent && GameController.gameScreen.setOverlayScreen(this)) {
                    if (this.topTask != null) {
                        this.topTask.onRefresh();
                    }
                    if (this.topListener != null) {
                        this.topListener.onRefresh();
                    }
                }
                // Records whether the overlay was offered, so the clearing branch below runs once
                // per action session.
                this.dirty = hasCurrent;
                return;
            }
            GameController.gameScreen.setOverlayScreen(null);
            this.dirty = false;
        }
    }

    /**
     * Sends onReset to the current task and then to topListener; layoutAll calls it after leaving
     * its own lock blocks.
     */
    private void notifyTopAndQueued() {
        if (this.topTask != null) {
            this.topTask.onReset();
        }
        if (this.topListener != null) {
            this.topListener.onReset();
        }
    }

    /**
     * Per-frame step: ignored while paused, otherwise starts hiding the top screen and lets
     * advanceTurn(true) send out a bar still in state 3.
     */
    public final void tickPending() {
        synchronized (this.lockMonitor) {
            if (this.paused) {
                return;
            }
            prepareTop();
            advanceTurn(true);
        }
    }

    /**
     * With a top screen and an active view, the bottom bar starts sliding to minus its height; an
     * inactive view drops the top screen at once through abortTop. With no top screen, a queued
     * screen may be shown through resolveQueued(false).
     */
    public final void prepareTop() {
        synchronized (this.lockMonitor) {
            if (this.topScreen != null) {
                if (this.active) {
                    // Skipped when the bar is already heading out, so repeated calls do not
                    // restart the hide.
                    if (this.bottomBar.yAnimation.target != (-this.bottomBar.height)) {
                        // A slide still running with its latch set is saved so onTextInput can
                        // resume it instead of finishing the hide.
                        if (this.pendingFlag2 && this.pendingDirection != 0) {
                            this.pendingMove = new Interpolator();
                            this.bottomBar.yAnimation.copyTo(this.pendingMove);
                            this.pendingDelay = this.pendingDirection;
                            this.pendingLatch = this.pendingFlag2;
                        }
                        // onYChanged latches pendingFlag2 once y turns negative, and onDetached
                        // ends the hide by aborting the top screen.
                        this.pendingDirection = -1;
                        this.pendingFlag2 = false;
                        this.bottomBar.animateY(this.bottomBar.positionY, -this.bottomBar.height, FADE_MS);
                    }
                } else {
                    abortTop();
                }
            } else {
                resolveQueued(false);
            }
            flushPending();
        }
    }

    /**
     * Drops the top screen immediately, detaches the bottom bar's owner and syncs its y, then lets
     * a queued screen take over with relayout(true).
     */
    private void abortTop() {
        synchronized (this.lockMonitor) {
            this.topScreen = null;
            this.bottomBar.setOwner(null);
            this.bottomBar.syncY();
            resolveQueued(true);
            flushPending();
        }
    }

    /**
     * hasQueued is passed straight to relayout. Nothing happens while a top screen exists or
     * nothing is queued, and a queued screen with neither a current nor a queued action is
     * discarded unshown.
     */
    private void resolveQueued(boolean hasQueued) {
        synchronized (this.lockMonitor) {
            if (this.topScreen != null || this.queuedScreen == null) {
                return;
            }
            if (this.currentAction == null && this.queuedAction == null) {
                this.queuedScreen = null;
                return;
            }
            this.queuedScreen.relayout(hasQueued);
            this.queuedScreen = null;
            // The slide-in from minus the bar's height starts only when active and the bar is not
            // already animating; pendingDirection 1 lets onDetached and onTextInput tell this
            // slide from a hide.
            if (this.active && !this.bottomBar.isYAnimating()) {
                this.pendingDirection = 1;
                this.pendingFlag2 = false;
                this.bottomBar.animateY(-this.bottomBar.height, this.bottomBar.positionY, FADE_MS);
            }
        }
    }

    /**
     * Drives the action state machine. State 0 is idle, 1 means the top bar is heading out to
     * opponentHp, and 2 and 3 mean an action is shown, with 3 lasting until its slide-in ends. A
     * non-interactive current action always drops to state 1 and arms the 140 ms timer that tick
     * counts down to resetToIdle. hasCurrent matters only in state 3, where true sends the bar
     * out.
     */
    private void advanceTurn(boolean hasCurrent) {
        synchronized (this.lockMonitor) {
            if (this.active) {
                // Every call rearms the countdown at 140, so tick resets a non-interactive action
                // only after 140 ms pass with no further call.
                if (this.currentAction != null && !this.currentAction.isInteractive()) {
                    this.state = 1;
                    this.timer = 140L;
                } else {
                    switch (this.state) {
                        case 0:
                            startQueued();
                            break;
                        case 1:
                        default:
                            break;
                        case 2:
                            // No successor, or a non-interactive one, sends the bar out toward
                            // opponentHp; an interactive successor replaces the current action in
                            // place through startQueued.
                            if (this.queuedAction == null) {
                                this.state = 1;
                                this.topBar.animateY(this.topBar.positionY, this.opponentHp, FADE_MS);
                                break;
                            } else if (this.queuedAction.isInteractive()) {
                                startQueued();
                                break;
                            } else {
                                this.state = 1;
                                this.topBar.animateY(this.topBar.positionY, this.opponentHp, FADE_MS);
                                break;
                            }
                        case 3:
                            if (hasCurrent) {
                                this.state = 1;
                                this.topBar.animateY(this.topBar.positionY, this.opponentHp, FADE_MS);
                                break;
                            }
                            break;
                    }
                }
            } else {
                // An inactive view skips the slide and drops the action immediately.
                resetToIdle();
            }
            flushPending();
        }
    }

    /**
     * Tells both listeners the shown data is giving way to the queued data (null where absent),
     * clears the action, task and bar owner, sets the bar's y back to positionY, then promotes any
     * queued action. onDetached calls this when a leaving top bar finishes, and tick when the
     * countdown expires.
     */
    private void resetToIdle() {
        synchronized (this.lockMonitor) {
            if (this.topTask != null) {
                this.topTask.onDataChange(this.currentAction != null ? this.currentAction.data : null, this.queuedAction == null ? null : this.queuedAction.data);
            }
            if (this.topListener != null) {
                this.topListener.onDataChange(this.currentAction != null ? this.currentAction.data : null, this.queuedAction == null ? null : this.queuedAction.data);
            }
            this.state = 0;
            this.currentAction = null;
            this.topTask = null;
            this.topBar.setOwner(null);
            this.topBar.yAnimation.setValue(this.topBar.positionY);
            startQueued();
            flushPending();
        }
    }

    /**
     * Promotes the queued action only in states 0 and 2; in state 1 it waits until onDetached or
     * resetToIdle brings the machine to one of those.
     */
    private void startQueued() {
        synchronized (this.lockMonitor) {
            switch (this.state) {
                case 0:
                case 2:
                    if (this.queuedAction != null) {
                        // An interactive action is not replaced in place by a non-interactive one:
                        // advanceTurn(false) sends the bar out, and the swap happens later from
                        // idle when resetToIdle calls this again.
                        if (this.state == 2 && this.currentAction.isInteractive() && !this.queuedAction.isInteractive()) {
                            advanceTurn(false);
                            return;
                        }
                        // topListener hears of the swap here only when a task exists, whereas
                        // resetToIdle notifies it regardless.
                        if (this.topTask != null) {
                            this.topTask.onDataChange(this.currentAction != null ? this.currentAction.data : null, this.queuedAction.data);
                            if (this.topListener != null) {
                                this.topListener.onDataChange(this.currentAction != null ? this.currentAction.data : null, this.queuedAction.data);
                            }
                        }
                        this.topTask = this.queuedTask;
                        this.currentAction = this.queuedAction;
                        // From idle, an interactive action enters state 3 when active and state 2
                        // when not; from state 2 the inner switch has no case, so the state stays
                        // 2. Non-interactive actions always go to 2.
                        if (this.currentAction.isInteractive()) {
                            switch (this.state) {
                                case 0:
                                    if (this.active) {
                                        this.state = 3;
                                        break;
                                    } else {
                                        this.state = 2;
                                        break;
                                    }
                            }
                        } else {
                            this.state = 2;
                        }
                        this.currentAction.enter();
                        GameController.gameScreen.clearKeyStates();
                        // Emptied after promotion so the same action cannot be promoted again.
                        clearQueued();
                        layoutAll(true, false, true);
                        return;
                    }
                    return;
                case 1:
                default:
                    return;
            }
        }
    }

    /**
     * True in states 2 and 3; it gates input forwarding to the current action.
     */
    private boolean isFightingNow() {
        return (this.state == 0 || this.state == 1) ? false : true;
    }

    /**
     * Font cell height plus mode2 above and below; cellHeight 12 with mode2 3 gives 18.
     */
    protected final int getPanelHeight() {
        return this.owner.cellHeight + (this.mode2 << 1);
    }

    public final void refreshLayout() {
        layoutAll(true, false, true);
    }

    public final void refreshWithFlag(boolean flag) {
        layoutAll(flag, false, true);
    }

    /**
     * Rebuilds the background widget and lays out both bars from the current extents. hasQueued
     * and hasCurrent feed only the bottom bar's layout flags and slide time, and hasTopScreen
     * false, as setPosition passes, makes the top bar layout count as a first frame.
     */
    public final void layoutAll(boolean hasCurrent, boolean hasQueued, boolean hasTopScreen) {
        synchronized (this.lockMonitor) {
            this.eventQueue.clearWidgets();
            // Background at priority 99 spanning the full ownerHp by opponentHp area; onChanged
            // reacts to it.
            this.eventQueue.addWidget(new Widget(this, defaultStyle, 99, 0, false, false, this.ownerHp, this.opponentHp, 0, 0, 4, 0, 0, this.ownerHp, 0, this.opponentHp));
            // Vertical budget: opponentHp less the action's padding, then less the frame insets of
            // whichever bars are shown. With opponentHp 320, padding 10 and clawBorderInset 4, an
            // interactive action alone leaves 320 - 10 - 8 = 302.
            int availHeight = this.opponentHp - (this.currentAction == null ? 0 : this.currentAction.getPadding());
            if (hasCurrentAction() && hasTopScreen()) {
                if (this.currentAction != null && this.currentAction.isInteractive()) {
                    availHeight = (availHeight - ToothSkin.clawBorderInset) - ToothSkin.clawBorderInset;
                }
                // The bottom stack's frame costs snakeTopPad plus the part of
                // windowSnakeBottomHeight beyond snakeBottomPad.
                availHeight = (availHeight - ToothSkin.snakeTopPad) - (ToothSkin.windowSnakeBottomHeight - ToothSkin.snakeBottomPad);
            } else if (hasCurrentAction()) {
                if (this.currentAction != null && this.currentAction.isInteractive()) {
                    availHeight = (availHeight - ToothSkin.clawBorderInset) - ToothSkin.clawBorderInset;
                }
            } else if (hasTopScreen()) {
                availHeight = (availHeight - ToothSkin.snakeTopPad) - (ToothSkin.windowSnakeBottomHeight - ToothSkin.snakeBottomPad);
            }
            if (hasCurrentAction() && this.currentAction != null && this.currentAction.isInteractive()) {
                int innerHeight = this.currentAction.getItemSpan(availHeight);
                boolean isBarInvisible = this.topBar.isXAnimating();
                boolean isBarStationary = this.topBar.isYAnimating();
                // hasTopScreen here is the parameter, not the method. A first frame uses zero
                // delay: when the caller passes false, the view is inactive, or a state 3 bar is
                // not sliding horizontally.
                boolean isFirstFrameOfAnim = !hasTopScreen || !this.active || (this.state == 3 && !isBarInvisible);
                this.topBar.layout(this.ownerHp, this.opponentHp, 3, 0, 5, this.currentAction.getPadding(), 0, this.currentAction.getViewWidth(), 0, innerHeight, !isFirstFrameOfAnim, isFirstFrameOfAnim, this.active, !this.active, isFirstFrameOfAnim ? 0L : 140L, this.active ? 140L : 0L, false);
                // The x slide restarts only when one is not already heading to localX.
                if (this.active && (!this.topBar.isXAnimating() || this.topBar.xAnimation.target != this.topBar.localX)) {
                    this.topBar.syncX();
                    this.topBar.animateX(this.topBar.positionX, this.topBar.localX, 140L);
                }
                if (this.active) {
                    switch (this.state) {
                        case 0:
                        case 1:
                            // In states 0 and 1 the destination is opponentHp; the bar is re-aimed
                            // when it rests elsewhere or is animating toward another target.
                            if ((!isBarStationary && this.topBar.positionY != this.opponentHp) || (isBarStationary && this.topBar.yAnimation.target != this.opponentHp)) {
                                this.topBar.syncY();
                                this.topBar.animateY(this.topBar.positionY, this.opponentHp, FADE_MS);
                                break;
                            } else {
                                break;
                            }
                        case 2:
                        case 3:
                            // In states 2 and 3 the destination is localY; a state 3 bar with no y
                            // animation yet starts from opponentHp, so it slides in from there.
                            if ((!isBarStationary && this.topBar.positionY != this.topBar.localY) || (isBarStationary && this.topBar.yAnimation.target != this.topBar.localY)) {
                                this.topBar.syncY();
                                this.topBar.animateY(this.state == 3 && !isBarStationary ? this.opponentHp : this.topBar.positionY, this.topBar.localY, FADE_MS);
                                break;
                            } else {
                                break;
                            }
                    }
                }
            }
            if (hasCurrentAction() && this.currentAction != null && this.currentAction.isInteractive()) {
                // The bottom stack gets only what the action's inner height leaves.
                availHeight -= this.topBar.innerHeight;
            }
            if (hasTopScreen() && this.topScreen != null) {
                // The stack's own span, raised to the minimum frame height and capped by the
                // remaining budget: budget 100, span 30 and minimum 40 give 40, while span 150
                // gives 100.
                int stackHeight = Math.min(availHeight, Math.max(this.topScreen.getItemSpan(availHeight), (ToothSkin.windowSnakeTopHeight - ToothSkin.snakeTopPad) + ToothSkin.snakeBottomPad));
                this.bottomBar.layout(this.ownerHp, this.opponentHp, 3, 0, 4, 0, 0, this.topScreen.getViewWidth(), 0, stackHeight, (this.bottomBar.isYAnimating() || this.pendingDirection != 0) && !hasQueued, (this.bottomBar.isYAnimating() || this.pendingDirection != 0) ? false : true, 0L, (!this.active || !hasCurrent) ? 0L : 140L);
            }
        }
        // Runs outside this method's lock blocks, though callers such as startQueued still hold
        // lockMonitor.
        notifyTopAndQueued();
        synchronized (this.lockMonitor) {
            // A state 3 bar with no y animation has finished arriving, so onDetached is called
            // directly to move it to state 2.
            if (hasCurrentAction() && this.active && this.state == 3 && !this.topBar.isYAnimating()) {
                onDetached(this.topBar);
            }
        }
    }

    /**
     * Replaces the items and selection of a ListMenu already shown, without queueing; returns
     * false when the current action is anything else or none.
     */
    public final boolean handleFormInput(String[] options, int[] colors, int selected) {
        synchronized (this.lockMonitor) {
            if (!(this.currentAction instanceof ListMenu)) {
                return false;
            }
            ((ListMenu) this.currentAction).setItemsAndSelect(options, colors, selected);
            return true;
        }
    }

    /**
     * Each push method keeps the same order: prepareTop starts hiding the top screen stack, the
     * new screen fills the queued slot, and advanceTurn(false) either promotes it at once from
     * idle or sends the current bar out first.
     */
    public final void pushFormScreen(String[] options, int[] colors, String question, int defaultIndex, EventAdapter event, Object title) {
        synchronized (this.lockMonitor) {
            prepareTop();
            ListMenu screen = new ListMenu(this, title);
            screen.setEntries(options, colors, question, defaultIndex);
            queueScreen(event, screen);
            advanceTurn(false);
        }
    }

    public final void pushGridScreen(int rows, int cols, int[][] cells, EventAdapter event, Object title) {
        synchronized (this.lockMonitor) {
            prepareTop();
            MapScreen screen = new MapScreen(this, title);
            screen.setMap(rows, cols, cells);
            queueScreen(event, screen);
            advanceTurn(false);
        }
    }

    public final void pushDialScreen(String[] labels, int[] widths, int currentValue, String prefix, String suffix, String step, boolean boolNudge, Pose p, EventAdapter event, Object title) {
        synchronized (this.lockMonitor) {
            prepareTop();
            DialPanel screen = new DialPanel(this, title);
            screen.configure(labels, widths, currentValue, prefix, suffix, step, boolNudge, p);
            queueScreen(event, screen);
            advanceTurn(false);
        }
    }

    public final void pushNumberScreen(int min, int max, int defaultValue, String hint, EventAdapter event, Object title) {
        synchronized (this.lockMonitor) {
            prepareTop();
            NumberKeyboard screen = new NumberKeyboard(this, title);
            screen.configure(defaultValue, min, max, hint);
            queueScreen(event, screen);
            advanceTurn(false);
        }
    }

    public final void pushTextScreen(String hint, int maxLen, EventAdapter event, Object title) {
        synchronized (this.lockMonitor) {
            prepareTop();
            GridKeyboard screen = new GridKeyboard(this, title);
            screen.restoreState(hint, maxLen);
            queueScreen(event, screen);
            advanceTurn(false);
        }
    }

    public final void pushMessageScreen(EventAdapter event, Object title) {
        synchronized (this.lockMonitor) {
            prepareTop();
            queueScreen(event, new MessageScreen(this, title));
            advanceTurn(false);
        }
    }

    public final void pushMessageScreen(EventAdapter event, String title, String body, Object data) {
        synchronized (this.lockMonitor) {
            prepareTop();
            queueScreen(event, new MessageScreen(this, title, body, data));
            advanceTurn(false);
        }
    }

    /**
     * Non-replacing form of pushScreen.
     */
    public final void queueAction(EventAdapter event, Object data) {
        pushScreen(event, false, data);
    }

    /**
     * replace true skips the slides: the top screen is dropped, the new OkScreen is queued, and
     * resetToIdle drops the current action and promotes the new one in the same call. replace
     * false takes the animated path.
     */
    public final void pushScreen(EventAdapter event, boolean replace, Object data) {
        synchronized (this.lockMonitor) {
            this.replacing = replace;
            if (replace) {
                abortTop();
                queueScreen(event, new OkScreen(this, data));
                resetToIdle();
            } else {
                prepareTop();
                queueScreen(event, new OkScreen(this, data));
                advanceTurn(false);
            }
        }
    }

    /**
     * Takes no lock itself; every caller already holds lockMonitor. Before the slot is
     * overwritten, the outgoing queuedTask and topListener receive onDataChange with the old and
     * new queued data.
     */
    private void queueScreen(EventAdapter event, BaseScreen action) {
        if (this.queuedTask != null) {
            this.queuedTask.onDataChange(this.queuedAction != null ? this.queuedAction.data : null, action == null ? null : action.data);
        }
        if (this.topListener != null) {
            this.topListener.onDataChange(this.queuedAction != null ? this.queuedAction.data : null, action == null ? null : action.data);
        }
        this.queuedTask = event;
        this.queuedAction = action;
    }

    private void clearQueued() {
        this.queuedTask = null;
        this.queuedAction = null;
    }

    /**
     * Snapshot of the shown task, action and replace flag; restoreState puts these back as a
     * queued action.
     */
    public final ElementBinding saveState() {
        ElementBinding elementBinding;
        synchronized (this.lockMonitor) {
            elementBinding = new ElementBinding(this.topTask, this.currentAction, this.replacing);
        }
        return elementBinding;
    }

    /**
     * An OkScreen whose binding has active set takes the immediate path, as pushScreen with
     * replace true does; anything else takes the animated path.
     */
    public final void restoreState(ElementBinding state) {
        synchronized (this.lockMonitor) {
            if (!(state.target instanceof OkScreen) || !state.active) {
                prepareTop();
                queueScreen(state.handler, state.target);
                advanceTurn(false);
            } else {
                abortTop();
                queueScreen(state.handler, state.target);
                resetToIdle();
            }
        }
    }

    /**
     * Puts a new text on the top screen when it can be retitled in place, otherwise in a fresh
     * queued hint screen, then clears the content, icon and sections of whichever screen is now
     * targeted.
     */
    public final void onTextInput(String tag) {
        synchronized (this.lockMonitor) {
            String str = tag;
            BattleScreen stackMenu = this;
            // Reentrant inner lock on the same monitor; stackMenu is this object.
            synchronized (stackMenu.lockMonitor) {
                if (stackMenu.pendingDirection != 0 && stackMenu.topScreen != null) {
                    // Mid-hide: past the latch the hint waits in the queue; with no saved slide
                    // the hide ends at once and the hint is queued behind it; with a saved slide
                    // the bar resumes it, retitling in place when that slide was coming in.
                    if (stackMenu.pendingDirection < 0) {
                        if (stackMenu.pendingFlag2) {
                            stackMenu.showHint(str);
                        } else if (stackMenu.pendingMove == null) {
                            stackMenu.showHint(str);
                            stackMenu.abortTop();
                            stackMenu.bottomBar.snapY();
                        } else {
                            if (stackMenu.pendingDelay > 0) {
                                stackMenu.onTitleChange(str);
                            } else {
                                stackMenu.showHint(str);
                            }
                            stackMenu.pendingMove.copyTo(stackMenu.bottomBar.yAnimation);
                            stackMenu.pendingDirection = stackMenu.pendingDelay;
                            stackMenu.pendingFlag2 = stackMenu.pendingLatch;
                        }
                    } else if (stackMenu.pendingDirection > 0) {
                        // While sliding in, the top screen stays in use, so it is retitled
                        // directly.
                        stackMenu.onTitleChange(str);
                    }
                } else if (stackMenu.topScreen == null) {
                    // At rest with no top screen, the hint is queued and shown straight away
                    // through resolveQueued.
                    stackMenu.showHint(str);
                    stackMenu.resolveQueued(false);
                } else {
                    stackMenu.onTitleChange(str);
                }
                // Any saved slide has been restored or dropped by this point.
                stackMenu.pendingMove = null;
                stackMenu.flushPending();
                // These clear the content, icon and sections of the target screen, which for a new
                // hint is the queued one.
                stackMenu.sendStop();
                stackMenu.sendSkip();
                stackMenu.sendRetreat();
            }
        }
    }

    /**
     * Retitles and re-enters the top screen; does nothing when none is shown.
     */
    private void onTitleChange(String title) {
        synchronized (this.lockMonitor) {
            if (this.topScreen == null) {
                return;
            }
            this.topScreen.setText(title);
            this.topScreen.enter();
        }
    }

    /**
     * Always builds a fresh MenuItem, replacing any queued screen not yet shown.
     */
    private void showHint(String hint) {
        synchronized (this.lockMonitor) {
            MenuItem screen = new MenuItem(this, null);
            screen.setText(hint);
            this.queuedScreen = screen;
        }
    }

    /**
     * A queued screen takes the pose without a rebuild; only a shown top screen gets buildWidgets.
     * flushPending runs after the lock is released and takes it again.
     */
    public final void applyPose(Pose pose) {
        synchronized (this.lockMonitor) {
            if (this.queuedScreen != null) {
                this.queuedScreen.setContent(pose);
            } else if (this.topScreen != null) {
                this.topScreen.setContent(pose);
                this.topScreen.buildWidgets();
            }
        }
        flushPending();
    }

    /**
     * Same targeting as applyPose: the queued screen first, else the top screen with a rebuild.
     */
    public final void sendStop() {
        synchronized (this.lockMonitor) {
            if (this.queuedScreen != null) {
                this.queuedScreen.clearContent();
            } else if (this.topScreen != null) {
                this.topScreen.clearContent();
                this.topScreen.buildWidgets();
            }
        }
        flushPending();
    }

    /**
     * Same targeting as applyPose, passing both icon arguments through.
     */
    public final void onItemMove(int action, int actions) {
        synchronized (this.lockMonitor) {
            if (this.queuedScreen != null) {
                this.queuedScreen.setIcon(action, actions);
            } else if (this.topScreen != null) {
                this.topScreen.setIcon(action, actions);
                this.topScreen.buildWidgets();
            }
        }
        flushPending();
    }

    private void sendSkip() {
        synchronized (this.lockMonitor) {
            if (this.queuedScreen != null) {
                this.queuedScreen.clearIcon();
            } else if (this.topScreen != null) {
                this.topScreen.clearIcon();
                this.topScreen.buildWidgets();
            }
        }
        flushPending();
    }

    /**
     * Same targeting as applyPose, for section regions.
     */
    public final void applyRegions(int[][] regions) {
        synchronized (this.lockMonitor) {
            if (this.queuedScreen != null) {
                this.queuedScreen.setSections(regions);
            } else if (this.topScreen != null) {
                this.topScreen.setSections(regions);
                this.topScreen.buildWidgets();
            }
        }
        flushPending();
    }

    private void sendRetreat() {
        synchronized (this.lockMonitor) {
            if (this.queuedScreen != null) {
                this.queuedScreen.clearSections();
            } else if (this.topScreen != null) {
                this.topScreen.clearSections();
                this.topScreen.buildWidgets();
            }
        }
        flushPending();
    }

    /**
     * Background first, then top screen, then current action, so the action draws over the stack;
     * the background draws outside lockMonitor.
     */
    @Override
    public final void drawFrame(Painter painter, boolean z) {
        this.eventQueue.drawAll(painter);
        synchronized (this.lockMonitor) {
            if (this.topScreen != null) {
                this.topScreen.widgets.drawAll(painter);
            }
            if (this.currentAction != null) {
                this.currentAction.widgets.drawAll(painter);
            }
        }
    }

    @Override
    public final void dispose() {
        GameController.closeStore();
    }

    @Override
    public final void onLeftSoftReleased() {
    }

    @Override
    public final void tick() {
        // Read before taking lockMonitor and passed to both screens' update.
        boolean pointerPressed = this.owner.isChanged();
        synchronized (this.lockMonitor) {
            // Armed at 140 with frameDelta 50, the timer goes 90, 40, -10, and the third tick
            // resets to idle; setting it back to -1 makes it fire once.
            if (this.timer >= 0) {
                this.timer -= GameUtils.frameDelta;
                if (this.timer < 0) {
                    this.timer = -1;
                    resetToIdle();
                }
            }
            if (this.topScreen != null) {
                this.topScreen.widgets.updateAll((int) GameUtils.frameDelta);
            }
            if (this.topScreen != null) {
                this.topScreen.update(pointerPressed);
            }
            if (this.currentAction != null) {
                this.currentAction.widgets.updateAll((int) GameUtils.frameDelta);
            }
            if (this.currentAction != null) {
                this.currentAction.update(pointerPressed);
            }
            if (this.topTask != null) {
                // topTask receives onShow on every frame while it exists.
                this.topTask.onShow();
            }
            this.eventQueue.updateAll((int) GameUtils.frameDelta);
        }
        Vector kind = null;
        // The Vector is swapped rather than cleared, so handlers run on the old list outside both
        // locks, and a postEvent from inside a handler lands in the new list for the next tick.
        synchronized (this.queueLock) {
            if (this.pendingEvents.size() > 0) {
                kind = this.pendingEvents;
                this.pendingEvents = new Vector();
            }
        }
        if (kind != null) {
            int i2 = kind.size();
            for (int i = 0; i < i2; i++) {
                Object[] o = (Object[]) kind.elementAt(i);
                EventAdapter adapter = (EventAdapter) o[0];
                int kind2 = ((Integer) o[1]).intValue();
                Object val = o[2];
                // Maps each type number to one handler call.
                switch (kind2) {
                    case 0:
                        adapter.onHide();
                        break;
                    case 1:
                        adapter.onFocus();
                        break;
                    case 2:
                        adapter.onValue(((Integer) val).intValue());
                        break;
                    case 3:
                        adapter.onSelect(((Integer) val).intValue());
                        break;
                    case 4:
                        adapter.onBlur();
                        break;
                    case 5:
                        adapter.onEnter();
                        break;
                    case 6:
                        adapter.onScroll(((Integer) val).intValue());
                        break;
                    case 7:
                        adapter.onResize(((Integer) val).intValue());
                        break;
                    case 8:
                        ((Boolean) val).booleanValue();
                        adapter.onExit();
                        break;
                    case 9:
                        adapter.onKeyDown(((Integer) val).intValue());
                        break;
                    case 10:
                        adapter.onDragStart();
                        break;
                    case 11:
                        adapter.onKeyUp(((Integer) val).intValue());
                        break;
                    case 12:
                        adapter.onTextInput((String) val);
                        break;
                    case 13:
                        adapter.onTitleChange((String) val);
                        break;
                    case 14:
                        adapter.onDragEnd();
                        break;
                    case 15:
                        adapter.onFocusChange(((boolean[]) val)[0], ((boolean[]) val)[1]);
                        break;
                    case 16:
                        adapter.onClick();
                        break;
                    case 17:
                        adapter.onDoubleClick();
                        break;
                    case 18:
                        adapter.onLongPress();
                        break;
                }
            }
        }
    }

    @Override
    public final void onShow() {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null) {
                this.currentAction.resetScrollState();
            }
            if (this.topScreen != null) {
                this.topScreen.resetScrollState();
            }
        }
    }

    /**
     * True whenever not paused, whatever the action state; isBusy2 reports the state instead.
     */
    @Override
    public final boolean isBusy() {
        return !this.paused;
    }

    /**
     * Each unit of a positive amount sends one onDownPressed and one onDownReleased;
     * each unit of a negative amount one onUpPressed and one onUpReleased. An amount of 3 gives three pairs, and 0 does
     * nothing.
     */
    @Override
    public final void onScroll(int amount) {
        while (amount > 0) {
            amount--;
            onDownPressed();
            onDownReleased();
        }
        while (amount < 0) {
            amount++;
            onUpPressed();
            onUpReleased();
        }
    }

    @Override
    public final void onPointerPressed(int x, int y) {
    }

    /**
     * onPress goes first to the current action in states 2 and 3, stopping if it consumes it; then
     * to the top screen; the background gets it only if no top screen exists or it declines.
     */
    @Override
    public final void onPointerDragged(int x, int y) {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null && isFightingNow() && this.currentAction.widgets.onPress(x, y)) {
                return;
            }
            if (this.topScreen == null || !this.topScreen.widgets.onPress(x, y)) {
                this.eventQueue.onPress(x, y);
            }
        }
    }

    /**
     * onDrag reaches every layer unconditionally, the current action only in states 2 and 3.
     */
    @Override
    public final void onPointerReleased(int x, int y) {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null && isFightingNow()) {
                this.currentAction.widgets.onDrag(x, y);
            }
            if (this.topScreen != null) {
                this.topScreen.widgets.onDrag(x, y);
            }
            this.eventQueue.onDrag(x, y);
        }
    }

    /**
     * onRelease reaches every layer, then the current action and top screen also get onPause.
     */
    @Override
    public final void onPointerMoved(int x, int y) {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null && isFightingNow()) {
                this.currentAction.widgets.onRelease(x, y);
            }
            if (this.topScreen != null) {
                this.topScreen.widgets.onRelease(x, y);
            }
            this.eventQueue.onRelease(x, y);
            if (this.currentAction != null && isFightingNow()) {
                this.currentAction.onPause();
            }
            if (this.topScreen != null) {
                this.topScreen.onPause();
            }
        }
    }

    /**
     * Left soft press is forwarded as onShow.
     */
    @Override
    public final void onLeftSoftPressed() {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null && isFightingNow()) {
                this.currentAction.onShow();
            }
            if (this.topScreen != null) {
                this.topScreen.onShow();
            }
        }
    }

    /**
     * Right soft press calls applyPause with false; the background widget's onChanged passes true.
     */
    @Override
    public final void onRightSoftPressed() {
        applyPause(false);
    }

    /**
     * Forwards the flag as onFocusChanged to the current action in states 2 and 3 and to the top
     * screen.
     */
    private void applyPause(boolean paused) {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null && isFightingNow()) {
                this.currentAction.onFocusChanged(paused);
            }
            if (this.topScreen != null) {
                this.topScreen.onFocusChanged(paused);
            }
        }
    }

    @Override
    public final void onRightSoftReleased() {
    }

    @Override
    public final void onDragEnd() {
    }

    @Override
    public final void onKeyPoundPressed() {
    }

    @Override
    public final void onKey9Pressed() {
    }

    @Override
    public final void onKey7Released() {
    }

    @Override
    public final void onKey9Released() {
    }

    @Override
    public final void onKey3Pressed() {
    }

    @Override
    public final void onKey1Pressed() {
    }

    @Override
    public final void onKey7Pressed() {
    }

    @Override
    public final void onKey0Pressed() {
    }

    @Override
    public final void onDragStart() {
    }

    @Override
    public final void onKey3Released() {
    }

    @Override
    public final void clearScreen() {
    }

    @Override
    public final void onFocus() {
    }

    /**
     * Fire release is forwarded as onResume, fire press as onHide.
     */
    @Override
    public final void onFireReleased() {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null && isFightingNow()) {
                this.currentAction.onResume();
            }
            if (this.topScreen != null) {
                this.topScreen.onResume();
            }
        }
    }

    @Override
    public final void onFirePressed() {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null && isFightingNow()) {
                this.currentAction.onHide();
            }
            if (this.topScreen != null) {
                this.topScreen.onHide();
            }
        }
    }

    /**
     * Direction keys are remapped: up starts scroll left, left starts scroll up, down starts
     * scroll right and right starts scroll down; each release calls the matching stop.
     */
    @Override
    public final void onUpPressed() {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null && isFightingNow()) {
                this.currentAction.startScrollLeft();
            }
            if (this.topScreen != null) {
                this.topScreen.startScrollLeft();
            }
        }
    }

    @Override
    public final void onLeftPressed() {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null && isFightingNow()) {
                this.currentAction.startScrollUp();
            }
            if (this.topScreen != null) {
                this.topScreen.startScrollUp();
            }
        }
    }

    @Override
    public final void onLeftReleased() {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null && isFightingNow()) {
                this.currentAction.stopScrollUp();
            }
            if (this.topScreen != null) {
                this.topScreen.stopScrollUp();
            }
        }
    }

    @Override
    public final void onDownReleased() {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null && isFightingNow()) {
                this.currentAction.stopScrollRight();
            }
            if (this.topScreen != null) {
                this.topScreen.stopScrollRight();
            }
        }
    }

    @Override
    public final void onRightReleased() {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null && isFightingNow()) {
                this.currentAction.stopScrollDown();
            }
            if (this.topScreen != null) {
                this.topScreen.stopScrollDown();
            }
        }
    }

    @Override
    public final void onRightPressed() {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null && isFightingNow()) {
                this.currentAction.startScrollDown();
            }
            if (this.topScreen != null) {
                this.topScreen.startScrollDown();
            }
        }
    }

    @Override
    public final void onDownPressed() {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null && isFightingNow()) {
                this.currentAction.startScrollRight();
            }
            if (this.topScreen != null) {
                this.topScreen.startScrollRight();
            }
        }
    }

    @Override
    public final void onUpReleased() {
        synchronized (this.lockMonitor) {
            if (this.currentAction != null && isFightingNow()) {
                this.currentAction.stopScrollLeft();
            }
            if (this.topScreen != null) {
                this.topScreen.stopScrollLeft();
            }
        }
    }

    @Override
    public final void onPaintForeground(Widget v, Painter painter) {
    }

    @Override
    public final void onPaintBackground(Widget v, Painter painter) {
    }

    /**
     * Only the priority 99 background layer reacts, with applyPause(true); onRightSoftPressed passes false.
     */
    @Override
    public final void onChanged(Widget v) {
        switch (v.priority) {
            case 99:
                applyPause(true);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onBoundsChanged(Widget v, int x, int y, int width, int height) {
    }

    @Override
    public final void onSizeChanged(Widget v, int width, int height) {
    }

    @Override
    public final void onMoved(Widget v, int dx, int dy) {
    }

    @Override
    public final void onShown(Widget v) {
    }

    @Override
    public final void onHidden(Widget v) {
    }

    @Override
    public final void onInsetsChanged(Widget v, int x, int y) {
    }

    @Override
    public final void onScrolled(Widget v, int dx, int dy) {
    }

    /**
     * Only the bottom bar matters. Latches pendingFlag2 the first time y agrees in sign with the
     * slide: while hiding (direction -1) a y of -3 sets it, and at rest a y of 0 sets it. It stays
     * set until prepareTop or resolveQueued clears it.
     */
    @Override
    public final void onYChanged(Widget v, int y) {
        switch (v.priority) {
            case 101:
                if (!this.pendingFlag2) {
                    if (this.pendingDirection < 0 && y < 0) {
                        this.pendingFlag2 = true;
                    }
                    if (this.pendingDirection > 0 && y > 0) {
                        this.pendingFlag2 = true;
                    }
                    if (this.pendingDirection == 0 && y == 0) {
                        this.pendingFlag2 = true;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Reached when a bar's animation ends, and directly from layoutAll. For the top bar, states 0
     * and 1 mean it finished leaving, so the action is dropped; states 2 and 3 mean it settled as
     * shown, so the state becomes 2 and any queued action is promoted.
     */
    @Override
    public final void onDetached(Widget v) {
        synchronized (this.lockMonitor) {
            switch (v.priority) {
                case 100:
                    switch (this.state) {
                        case 0:
                        case 1:
                            resetToIdle();
                            break;
                        case 2:
                        case 3:
                            this.state = 2;
                            if (this.queuedAction != null) {
                                startQueued();
                                break;
                            }
                            break;
                    }
                    break;
                case 101:
                    // The bottom bar's slide is over, so the saved slide and direction are cleared
                    // and the latch set.
                    this.pendingMove = null;
                    int direction = this.pendingDirection;
                    this.pendingDirection = 0;
                    this.pendingFlag2 = true;
                    // A finished slide-in aborts the top screen only when a screen is already
                    // queued behind it; a finished hide always aborts, which lets resolveQueued
                    // show what waits.
                    if (direction > 0) {
                        if (this.queuedScreen != null) {
                            abortTop();
                            this.bottomBar.snapY();
                            break;
                        }
                    } else if (direction < 0) {
                        abortTop();
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * A nonzero top bar width rebuilds the current action's widgets; zero is ignored.
     */
    @Override
    public final void onWidthChanged(Widget v, int width) {
        synchronized (this.lockMonitor) {
            switch (v.priority) {
                case 100:
                    if (this.currentAction != null && width != 0) {
                        this.currentAction.buildWidgets();
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Same rule as onWidthChanged, for height.
     */
    @Override
    public final void onHeightChanged(Widget v, int value) {
        synchronized (this.lockMonitor) {
            switch (v.priority) {
                case 100:
                    if (this.currentAction != null && value != 0) {
                        this.currentAction.buildWidgets();
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public final void onXSettled(Widget v) {
    }

    @Override
    public final void onYSettled(Widget v) {
    }

    @Override
    public final void onScrollEnd(Widget v, int dx, int dy, boolean z) {
    }

    /**
     * skipSettings true maps to mode 0 (centre button only), false to mode 1 (left and right
     * buttons).
     */
    public static void addButtons(boolean skipSettings, TouchDispatcher mgr, WidgetListener callback, int x, int y, BitmapFont font, int padX) {
        addButtons(skipSettings ? 0 : 1, mgr, callback, x, y, font, padX);
    }

    /**
     * Modes 0 and 2 add a full-width centre button at priority 12; modes 1 and 2 add priority 10
     * and 11 buttons of half width each, so x 240 gives two buttons 120 wide. Any other mode adds
     * nothing, and all heights come from paddedHeight.
     */
    public static void addButtons(int mode, TouchDispatcher mgr, WidgetListener callback, int x, int y, BitmapFont font, int padX) {
        if (mode == 0 || mode == 2) {
            mgr.addWidget(new Widget(callback, defaultStyle, 12, 3, false, x, y, 3, 0, 5, 0, 1, x, 0, paddedHeight(font, padX)));
        }
        if (mode != 1 && mode != 2) {
            return;
        }
        mgr.addWidget(new Widget(callback, defaultStyle, 10, 1, false, x, y, 0, 0, 5, 0, 1, x / 2, 0, paddedHeight(font, padX)));
        mgr.addWidget(new Widget(callback, defaultStyle, 11, 2, false, x, y, 2, 0, 5, 0, 1, x / 2, 0, paddedHeight(font, padX)));
    }

    /**
     * Chooses the text by priority: 10 draws label, 11 rightLabel, 12 centerLabel, and other
     * priorities draw nothing. A 2-pixel margin is kept on each side.
     */
    public static void drawButtonLabel(Widget btn, Painter g, String label, String rightLabel, String centerLabel, BitmapFont font, int lineHeight) {
        switch (btn.priority) {
            case 10:
            case 11:
                String str = "";
                int width = 0;
                switch (btn.priority) {
                    case 10:
                        str = label;
                        width = font.textWidth(str);
                        break;
                    case 11:
                        str = rightLabel;
                        width = font.textWidth(str);
                        break;
                }
                int drawWid = btn.clipWidth - 4;
                // Text wider than the space is wrapped from x 2; otherwise it is centred, so
                // clipWidth 100 and width 40 give drawWid 96 and x 2 + 28 = 30.
                if (drawWid < width) {
                    font.drawWrapped(g, str, 2, lineHeight, drawWid, (char) 601);
                    return;
                } else {
                    font.draw(g, str, 2 + ((drawWid - width) / 2), lineHeight);
                    return;
                }
            case 12:
                int width2 = font.textWidth(centerLabel);
                int drawWid2 = btn.clipWidth - 4;
                if (drawWid2 < width2) {
                    font.drawWrapped(g, centerLabel, 2, lineHeight, drawWid2, (char) 601);
                    return;
                } else {
                    font.draw(g, centerLabel, 2 + ((drawWid2 - width2) / 2), lineHeight);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Same sum as getPanelHeight, for any font and padding.
     */
    public static int paddedHeight(BitmapFont font, int mode2) {
        return font.cellHeight + (mode2 << 1);
    }

    /**
     * range[0] is 2 pixels past the bottom bar's extent when a top screen exists, else 2; range[1]
     * is 2 pixels above the top bar when an interactive action shows, else the viewport height
     * less one padded row and 2. Viewport 320, cellHeight 12 and speed 4 give 320 - 20 - 2 = 298.
     */
    @Override
    public final void fillRange(int[] range) {
        if (hasTopScreen()) {
            range[0] = this.bottomBar.localY + this.bottomBar.totalHeight + 2;
        } else {
            range[0] = 2;
        }
        if (hasCurrentAction() && this.currentAction != null && this.currentAction.isInteractive()) {
            range[1] = this.topBar.localY - 2;
        } else {
            range[1] = (GameController.mainViewport.getHeight() - paddedHeight(this.owner, this.speed)) - 2;
        }
    }
}
