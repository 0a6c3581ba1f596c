/*
 * Runs the on-map play screen. Each tick it advances the floating stat labels, the slot blink
 * timers and the weather particles. It then moves the hero in slices of at most 50 ms, driven by
 * held keys, the joystick, tap-following or the path follower (input mode 4), rebuilds a sorted
 * render list, and acts on whatever exit, object, enemy or player the hero reaches. drawFrame
 * paints that render list, the labels, the HUD widgets, quest compass arrows and the joystick,
 * while the widget callbacks dispatch on widget.priority and fill the movePath, navigator,
 * selection and joystick fields that tick reads. start must run before tick, because its
 * setViewport call registers every widget with MessageOverlay.instance.timers and lays them out.
 */
package app;

import app.core.AnimSprite;
import app.core.BitmapFont;
import app.core.Camera;
import app.core.GameUtils;
import app.core.MathUtil;
import app.core.Pair;
import app.game.Callbacks;
import app.game.CellSprite;
import app.game.Level;
import app.game.FlagState;
import app.game.Enemy;
import app.game.Actor2;
import app.game.Item;
import app.game.MapObject;
import app.game.Marker;
import app.game.ObjectTable;
import app.game.Player;
import app.game.SpriteList;
import app.game.SpriteVisitor;
import game.Motion;
import app.game.TileItem;
import app.game.TileMap;
import app.game.Turret;
import app.game.Viewport;
import app.game.battle.BattleMatch;
import app.game.battle.BattleSide;
import game.chat.ChatManager;
import app.model.QuestManager;
import app.model.RuleSet;
import app.model.StrategyTable;
import game.sprite.SpriteTable;
import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;
import app2.Battle;
import app2.NetworkFacade;
import app.message.Message;
import app.message.MessageQueue;
import text.ChatStrings;
import app.anim.BattleScreen;
import app.anim.MenuController;
import app.anim.Widget;
import app.anim.WidgetListener;
import app.anim.ToothSkin;
import app.clan.DuelMenu;
import app.clan.GameMenu;
import app.clan.ItemMenu;
import app.clan.PacketWriter;
import app.clan.ShopScreen;
import app.clan.TradeMenu;

import java.util.Vector;

public final class GameScreen2 implements RangeProvider, WidgetListener, Callbacks {
    /** Per floating label, in halves of its width and height: centred on the hero, standing on its row. */
    private static int[][] slotFactors = {{-1, -2}, {-1, -2}, {-1, -2}, {-1, -2}, {-1, -2}, {-1, -2}, {-1, -2}, {-1, -2}};
    /**
     * Static flag that stop resets to false each time this screen is left.
     */
    public static boolean screenFlag = false;
    /**
     * Set when GameController.tryEnter accepts an exit in tick. While it is true, tick returns
     * right after SpriteTable.instance.commit() and drawFrame paints ParticleSystem over the
     * frame. onShow clears it when a map reload begins.
     */
    public boolean transitioning = false;
    /** True while the map is being (re)loaded from the server; the world sync waits meanwhile. */
    public static volatile boolean running = false;
    /**
     * Edge flag for the suppressed overlay, so tickTimer.start(0) runs once at the start of each
     * suppressed stretch instead of every frame.
     */
    private boolean overlayShown = false;
    public boolean enabled = false;
    /**
     * True while position recording is on; accumulateTime adds samples only in that state. Guarded
     * by lock together with events and tickAccumulator.
     */
    private boolean suspended = false;
    /**
     * Vector of Hotspot samples (hero x, y and moveMode). It is replaced rather than emptied, so a
     * Vector already handed out by takeRecording is never changed afterwards.
     */
    private Vector events = new Vector();
    /**
     * Milliseconds not yet turned into a sample, kept below 50 after each accumulateTime call. -1
     * marks a freshly cleared recording and is read as 0 on the next accumulation.
     */
    private int tickAccumulator = 0;
    /**
     * Monitor for the recording fields. startRecording and stopRecording call clearRecording while
     * holding it, which works because Java monitors are reentrant.
     */
    private final Object lock = new Object();
    private int viewHeight = 0;
    private int viewWidth = 0;
    /**
     * Milliseconds since GameController.lastFrameTime, cached for one frame. -1 means not yet
     * measured. layoutWidgets resets it every tick, and the first of drawFrame, formatTicks,
     * formatSuffix or the status paint to need it fills it, so all of them judge the 8000 ms idle
     * limit against the same value.
     */
    private long idleTime = -1L;
    /**
     * Moved forward by drawFrame to the current time once at least 1000 ms have passed since the
     * last move.
     */
    private long lastClock;
    /**
     * Highlighted target: the unit under a press in modes 0 and 1, or a copy of the pending plan
     * in mode 4. tick draws it through toDust and refreshes its target sprite in updateUnits.
     */
    private Selection selection = new Selection();
    /**
     * Milliseconds counted toward the next weather roll; each GameController.currentMap.shotRange
     * consumed gives one chance to start particles. stop sets it to 0.
     */
    private int weatherTimer;
    /**
     * Slot icon states recomputed by updateSlotStates every tick: 0 or less draws the disabled
     * icon and ignores taps, 1 draws the normal icon, 2 draws the select icon.
     */
    private int slotOneState = 0;
    private int slotTwoState = 0;
    private int slotThreeState = 0;
    private int slotFourState = 0;
    /**
     * Blink countdowns in milliseconds, started at 2400 by the flash methods. While positive, the
     * icon is left out whenever the value modulo 800 is below 300, which gives three blinks.
     */
    private int slotOneBlink = 0;
    private int slotTwoBlink = 0;
    private int slotThreeBlink = 0;
    private int slotFourBlink = 0;
    /**
     * Cleared at each tick and set by updateUnits when a unit of the hero's rank stands within the
     * talk range.
     */
    public boolean unitNearby = false;
    public boolean floatingActive = false;
    /**
     * Milliseconds to wait before the queued labels start to move; tick counts it down.
     */
    private int floatDelay = 0;
    /**
     * Milliseconds into the current step: 0 to 300 while a label flies in or out, 0 to 1000 during
     * the hold.
     */
    private int floatTimer = 0;
    /**
     * Animation stage: 0 flies the labels in one at a time, 1 holds all of them for 1000 ms, 2
     * lifts them off the top one at a time, and then the animation ends.
     */
    private int floatPhase = 0;
    /**
     * Number of labels queued by the last non-empty queueFloatingNumbersWithDelay call, at most 7.
     */
    private int floatCount = 0;
    /**
     * Flight order position of the label now moving in phases 0 and 2. The label index is
     * floatCount - 1 - floatIndex, so the topmost row moves first.
     */
    private int floatIndex = 0;
    /**
     * Offsets from the hero position where each label starts and rests. They are rebuilt on every
     * queue call, so the centring offsets added in addFloatingLabel never pile up.
     */
    private int[][] floatStart = new int[8][2];
    private int[][] floatEnd = new int[8][2];
    /**
     * Pixel width of each value string in the green digit font, used to place the name text right
     * after the number.
     */
    private int[] floatValueWidths = new int[8];
    private String[] floatValues = new String[8];
    private String[] floatNames = new String[8];
    private boolean[] floatPositive = new boolean[8];
    /**
     * Render list rebuilt in tick and walked by drawFrame to paint and by pickAt to hit-test. The
     * same instance is cleared and refilled, never replaced.
     */
    private SpriteList renderList = new SpriteList();
    /**
     * True while a finger drags the joystick widget (10019) or a knob position is set through
     * onScrollEnd. tick turns the knob offset into direction keys only while this or
     * joystickActive is set.
     */
    private boolean joystickDragging = false;
    /**
     * Floating joystick of mode 0, switched on by a drag on the map widget. drawFrame paints it
     * only while set.
     */
    private boolean joystickActive = false;
    /**
     * Joystick centre in screen pixels. layoutWidgets re-centres it in modes 2 and 3, and a mode 0
     * drag moves it along with the finger.
     */
    private int joystickX = 0;
    private int joystickY = 0;
    /**
     * Finger or knob position, in the same space as joystickX and joystickY.
     */
    private int knobX = 0;
    private int knobY = 0;
    /**
     * Knob travel radius in pixels. clampKnob keeps the knob inside it, and in modes 2 and 3 the
     * joystick widget is sized 2 * 48 + 2 = 98 px.
     */
    private int joystickRadius = 48;
    /**
     * Dead zone radius. The squared knob offset must exceed 20 * 20 = 400 before any direction key
     * is pressed.
     */
    private int deadZone = 20;
    /**
     * Directions held by mode 1 tap-following. They are remembered so tick can send a release only
     * for a direction that has dropped out.
     */
    private boolean pressedUp = false;
    private boolean pressedDown = false;
    private boolean pressedLeft = false;
    private boolean pressedRight = false;
    /**
     * Mode 1 press-and-hold steering toward the screen point tapX and tapY. tick drops it when the
     * state is not 4 or menus are busy.
     */
    private boolean tapFollowing = false;
    private int tapX = 0;
    private int tapY = 0;
    /**
     * Set when a mode 1 press lands on no unit, so that later drag updates are allowed to move the
     * followed point.
     */
    private boolean tapStarted = false;
    /**
     * True while the minimap is dragged in mode 4. It counts as a settled camera when deciding
     * whether the minimap stays visible.
     */
    private boolean dragActive = false;
    /**
     * Re-armed whenever this screen is showing. The first tick after it stops showing clears mode
     * 4 movement once and then clears this flag.
     */
    private boolean firstFrame = true;
    /**
     * Results gathered around the hero in each tick: hovered item, exit side, touched enemy and
     * units near, grouped with or tracked by the hero.
     */
    private HoverState hover = new HoverState();
    /**
     * Key-direction driver for every input mode except 4. It also holds the keyed target unit and
     * the nearest enemy id.
     */
    public DirectionTracker movePath = new DirectionTracker();
    /**
     * Path follower used in input mode 4, with the pending plan from a press and the active plan
     * being walked.
     */
    public PathFollower navigator = new PathFollower();
    /**
     * Full-screen touch surface for the map (priority 10017). Presses, drags and taps on it drive
     * selection, the joystick, tap-following and mode 4 paths.
     */
    private Widget mapWidget = new Widget(this, ToothSkin.INSTANCE, 10017, 0, false, false);
    /**
     * Priority values from 10001 to 10022 are the ids that onPaintBackground, onPaintForeground,
     * onChanged and the other callbacks switch on to tell the widgets apart.
     */
    private Widget joystickWidget = new Widget(this, ToothSkin.INSTANCE, 10019, 0, false, false);
    private Widget titleWidget = new Widget(this, ToothSkin.INSTANCE, 10001, 4, false, false);
    private Widget timeWidget = new Widget(this, ToothSkin.INSTANCE, 10002, 4, false, false);
    private Widget killsWidget = new Widget(this, ToothSkin.INSTANCE, 10003, 8, false, false);
    private Widget deathsWidget = new Widget(this, ToothSkin.INSTANCE, 10004, 8, false, false);
    private Widget bestTimeWidget = new Widget(this, ToothSkin.INSTANCE, 10005, 8, false, false);
    private Widget secondBestTimeWidget = new Widget(this, ToothSkin.INSTANCE, 10006, 8, false, false);
    private Widget levelNameWidget = new Widget(this, ToothSkin.INSTANCE, 10007, 5, false, false);
    private Widget statusWidget = new Widget(this, ToothSkin.INSTANCE, 10008, 5, false, false);
    private Widget slot1Widget = new Widget(this, ToothSkin.INSTANCE, 10010, 0, false, false);
    private Widget slot2Widget = new Widget(this, ToothSkin.INSTANCE, 10011, 0, false, false);
    private Widget slot3Widget = new Widget(this, ToothSkin.INSTANCE, 10012, 0, false, false);
    private Widget slot4Widget = new Widget(this, ToothSkin.INSTANCE, 10013, 0, false, false);
    private Widget hintWidget = new Widget(this, ToothSkin.INSTANCE, 10020, 0, false, false);
    private Widget listWidget = new Widget(this, ToothSkin.INSTANCE, 10014, 0, false, false);
    private Widget inventoryWidget = new Widget(this, ToothSkin.INSTANCE, 10021, 0, false, false);
    private Widget questWidget = new Widget(this, ToothSkin.INSTANCE, 10022, 0, false, false);
    private Widget minimapWidget = new Widget(this, ToothSkin.INSTANCE, 10015, 8, false, false);
    /**
     * The status bar (10016) is built with an extra true argument, unlike the other widgets.
     */
    private Widget statusBarWidget = new Widget(this, ToothSkin.INSTANCE, 10016, 9, false, false, true);
    /**
     * Widgets 12, 10 and 11 come from BattleScreen.addButtons. They are looked up after every
     * rebuild and stay null when the lookup finds nothing, which is why each use is null-checked.
     */
    private Widget overlayWidgetA = null;
    private Widget overlayWidgetB = null;
    private Widget overlayWidgetC = null;
    /**
     * False until the first layoutWidgets after start. That first pass compares visibility against
     * the widgets' current focusable flags rather than the prevVisible values of an earlier
     * session.
     */
    private boolean layoutReady = false;
    /**
     * Visibility targets from the last layout for the kills, deaths, bestTime, secondBestTime and
     * minimap widgets. onDetached copies them into focusable once a slide animation ends.
     */
    private boolean prevVisibleA = false;
    private boolean prevVisibleB = false;
    private boolean prevVisibleC = false;
    private boolean prevVisibleD = false;
    private boolean prevVisibleE = false;
    /**
     * Text widths of up to three rows, measured in layoutWidgets so the paint code can centre each
     * row without measuring again.
     */
    private int[] itemWidths = new int[3];
    private int[] questWidths = new int[3];
    /**
     * Bottom edge of the last widget laid out in the right-hand column.
     */
    private int statusHeight = 0;

    /**
     * Order matters: setViewport registers and lays out the widgets before the screen is made
     * current, and the camera is placed before activateScreen.
     */
    public final void start() {
        GameController.prepareScreen();
        setViewport(GameController.mainViewport.getWidth(), GameController.mainViewport.getHeight());
        GameController.gameScreen.setCurrentScreen(this);
        // Lets the firstFrame check in tick run again after this screen stops showing.
        this.firstFrame = true;
        resetMovement();
        this.movePath.reset();
        this.layoutReady = false;
        // The two timer widgets start hidden; layoutWidgets slides them in when an effect or
        // shield is active.
        this.secondBestTimeWidget.focusable = false;
        this.bestTimeWidget.focusable = false;
        this.selection.clear();
        MessageOverlay.instance.updateView(GameController.mapViewport, GameController.currentMap);
        // Centres the camera 24 px above the hero, the same point that tick hands to setTarget
        // every frame.
        GameController.mapViewport.resetSettle();
        GameController.mapViewport.setCenter(Player.defaultInstance.x, Player.defaultInstance.y - 24);
        MessageOverlay.instance.setMuted(false);
        GameController.gameScreen.activateScreen();
        // Fills the slot states now so the first paint does not use values left from a previous
        // session.
        updateSlotStates();
    }

    /**
     * Clears touch input, overlay messages and particles, and zeroes the weather timer, so a later
     * start begins from quiet state.
     */
    public final void stop() {
        GameController.skipFrame = false;
        resetInput();
        screenFlag = false;
        GameController.screenChanged = true;
        this.dragActive = false;
        MessageOverlay.instance.reset();
        ParticleSystem.instance.reset();
        this.weatherTimer = 0;
    }

    /**
     * Ignored unless this screen is current, because setViewport rebuilds the shared timers widget
     * list.
     */
    public final void resize(int w, int h) {
        if (GameController.gameScreen.getCurrentScreen() != this) {
            return;
        }
        MessageOverlay.instance.updateView(GameController.mapViewport, GameController.currentMap);
        setViewport(w, h);
    }

    /**
     * Stores the view size, then rebuilds the timers widget list from scratch: this screen's
     * widgets in a fixed order, then the BattleScreen buttons.
     */
    private void setViewport(int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
        MessageOverlay.instance.timers.clearWidgets();
        MessageOverlay.instance.timers.addWidget(this.mapWidget);
        MessageOverlay.instance.timers.addWidget(this.titleWidget);
        MessageOverlay.instance.timers.addWidget(this.timeWidget);
        MessageOverlay.instance.timers.addWidget(this.killsWidget);
        MessageOverlay.instance.timers.addWidget(this.deathsWidget);
        MessageOverlay.instance.timers.addWidget(this.bestTimeWidget);
        MessageOverlay.instance.timers.addWidget(this.secondBestTimeWidget);
        MessageOverlay.instance.timers.addWidget(this.levelNameWidget);
        MessageOverlay.instance.timers.addWidget(this.statusWidget);
        MessageOverlay.instance.timers.addWidget(this.slot1Widget);
        MessageOverlay.instance.timers.addWidget(this.slot2Widget);
        MessageOverlay.instance.timers.addWidget(this.slot3Widget);
        MessageOverlay.instance.timers.addWidget(this.slot4Widget);
        MessageOverlay.instance.timers.addWidget(this.hintWidget);
        MessageOverlay.instance.timers.addWidget(this.listWidget);
        MessageOverlay.instance.timers.addWidget(this.inventoryWidget);
        MessageOverlay.instance.timers.addWidget(this.questWidget);
        MessageOverlay.instance.timers.addWidget(this.minimapWidget);
        MessageOverlay.instance.timers.addWidget(this.statusBarWidget);
        MessageOverlay.instance.timers.addWidget(this.joystickWidget);
        BattleScreen.addButtons(2, MessageOverlay.instance.timers, this, this.viewWidth, this.viewHeight, GameController.smallFont, MessageOverlay.instance.delay);
        // Widgets 12, 10 and 11 are searched for again because the list was cleared and refilled
        // above.
        this.overlayWidgetA = MessageOverlay.instance.timers.findWidgetById(12);
        this.overlayWidgetB = MessageOverlay.instance.timers.findWidgetById(10);
        this.overlayWidgetC = MessageOverlay.instance.timers.findWidgetById(11);
        // Runs after viewWidth and viewHeight are set, since every layout call below is sized from
        // them.
        layoutWidgets();
        GameController.currentMap.updateBounds();
    }

    /**
     * Clears only the touch-driven state. The direction keys in movePath and the navigator path
     * are cleared by resetMovement instead.
     */
    private void resetInput() {
        this.tapFollowing = false;
        this.pressedUp = false;
        this.pressedDown = false;
        this.pressedLeft = false;
        this.pressedRight = false;
        this.joystickActive = false;
        this.joystickDragging = false;
    }

    /**
     * Slots one and two are always enabled. Slot three is enabled only while the hero is dead, and
     * slot four only when the hero's kind is not 2. A pending chat flag raises a slot to state 2,
     * but for slots three and four only if the slot is already enabled; for example, a living hero
     * with a pending zone request keeps slot three at 0.
     */
    private void updateSlotStates() {
        this.slotOneState = 1;
        this.slotTwoState = 1;
        this.slotThreeState = Player.defaultInstance.dead ? 1 : 0;
        this.slotFourState = Player.defaultInstance.kind != 2 ? 1 : 0;
        if (ChatManager.INSTANCE.isGlobalPending()) {
            this.slotOneState = 2;
        }
        if (ChatManager.INSTANCE.hasActiveIds()) {
            this.slotTwoState = 2;
        }
        if (ChatManager.INSTANCE.isZonePending() && this.slotThreeState == 1) {
            this.slotThreeState = 2;
        }
        if (ChatManager.INSTANCE.isOfferPending() && this.slotFourState == 1) {
            this.slotFourState = 2;
        }
    }

    /**
     * Starts a 2400 ms blink only when none is running, so repeated calls do not stretch it.
     */
    public final void flashSlotOne() {
        if (this.slotOneBlink <= 0) {
            this.slotOneBlink = 2400;
        }
    }

    public final void flashSlotFour() {
        if (this.slotFourBlink <= 0) {
            this.slotFourBlink = 2400;
        }
    }

    public final void flashSlotThree() {
        if (this.slotThreeBlink <= 0) {
            this.slotThreeBlink = 2400;
        }
    }

    public final void flashSlotTwo() {
        if (this.slotTwoBlink <= 0) {
            this.slotTwoBlink = 2400;
        }
    }

    /**
     * Same as the delayed form with no delay.
     */
    public final void queueFloatingNumbers(int hp, int hp2, int sp, int def, int momentum, int resist, int recovery) {
        queueFloatingNumbersWithDelay(hp, hp2, sp, def, momentum, resist, recovery, 0);
    }

    /**
     * Builds the label paths, then assigns the non-zero values to rows from the top down. Every
     * label starts 3/4 of the hero's height (extents[2]) above its feet and rests on row k at
     * -(extents[2] + 3 + k * s). For example, with extents[2] = 40 and cellHeight 9, s = 10, the
     * start y is -30 and the rows rest at -43, -53, -63 and so on.
     */
    public final void queueFloatingNumbersWithDelay(int hp, int hp2, int sp, int def, int momentum, int resist, int recovery, int delay) {
        int[] sizes = Player.defaultInstance.stats.extents;
        this.floatStart = new int[][]{
                {0, -sizes[2] * 3 / 4},
                {0, -sizes[2] * 3 / 4},
                {0, -sizes[2] * 3 / 4},
                {0, -sizes[2] * 3 / 4},
                {0, -sizes[2] * 3 / 4},
                {0, -sizes[2] * 3 / 4},
                {0, -sizes[2] * 3 / 4},
                {0, -sizes[2] * 3 / 4}
        };
        // Row pitch of one label-font line plus one pixel of spacing.
        int s = GameController.labelFont.cellHeight + 1;
        this.floatEnd = new int[][]{
                {0, -sizes[2] - 3},
                {0, -sizes[2] - 3 - (s)},
                {0, -sizes[2] - 3 - (s << 1)},
                {0, -sizes[2] - 3 - ((s) * 3)},
                {0, -sizes[2] - 3 - (s << 2)},
                {0, -sizes[2] - 3 - ((s) * 5)},
                {0, -sizes[2] - 3 - ((s) * 6)},
                {0, -sizes[2] - 3 - ((s) * 7)}
        };
        // idx ends as the number of non-zero values minus one, which is the row of the first label
        // assigned.
        int idx = -1;
        if (hp != 0) idx++;
        if (hp2 != 0) idx++;
        if (sp != 0) idx++;
        if (def != 0) idx++;
        if (momentum != 0) idx++;
        if (resist != 0) idx++;
        if (recovery != 0) idx++;

        int count = 0;
        // Values are assigned in the order hp, sp, hp2, def, momentum, resist, recovery, each
        // taking the next lower row. With hp = 5 and sp = -3 only, idx = 1: hp takes row 1
        // (higher) and sp takes row 0.
        count += addFloatingLabel(hp, idx, "");
        count += addFloatingLabel(sp, idx - count, "");
        count += addFloatingLabel(hp2, idx - count, "");
        count += addFloatingLabel(def, idx - count, "");
        count += addFloatingLabel(momentum, idx - count, "");
        count += addFloatingLabel(resist, idx - count, "");
        count += addFloatingLabel(recovery, idx - count, "");

        // When every value is zero no animation is started here. Otherwise the state restarts at
        // phase 0 even if an earlier animation was still running.
        if (count > 0) {
            this.floatIndex = 0;
            this.floatTimer = 0;
            this.floatPhase = 0;
            this.floatCount = count;
            this.floatDelay = delay;
            this.floatingActive = true;
        }
    }

    /**
     * Returns 1 when a label was stored at index and 0 for a zero value, which leaves that slot
     * untouched. The returned count lets the caller step down to the next free row.
     */
    private int addFloatingLabel(int value, int index, String name) {
        if (value == 0) return 0;
        this.floatPositive[index] = value > 0;
        // Positive values get a leading plus sign; negative values already print their own minus.
        this.floatValues[index] = (value > 0 ? "+" : "") + value;
        this.floatNames[index] = name;
        int w = GameController.greenDigitAnim.textWidth(this.floatValues[index]);
        this.floatValueWidths[index] = w;
        // slotFactors holds {-1, -2} for every row, so the label is shifted left by half its total
        // width and up by one cell height. For a value 18 px wide with an empty name, offX is -9.
        int offX = (w + GameController.labelFont.textWidth(this.floatNames[index])) * slotFactors[index][0] / 2;
        int offY = GameController.labelFont.cellHeight * slotFactors[index][1] / 2;
        this.floatStart[index][0] += offX;
        this.floatStart[index][1] += offY;
        this.floatEnd[index][0] += offX;
        this.floatEnd[index][1] += offY;
        return 1;
    }

    /**
     * Swaps in a new Vector so a recording already taken stays intact, and marks the accumulator
     * as fresh.
     */
    public final void clearRecording() {
        synchronized (this.lock) {
            this.events = new Vector();
            this.tickAccumulator = -1;
        }
    }

    /**
     * A no-op while already recording. Otherwise it drops earlier samples and turns recording on.
     */
    public final void startRecording() {
        synchronized (this.lock) {
            if (this.suspended) return;
            clearRecording();
            this.suspended = true;
        }
    }

    /**
     * A no-op while not recording. Otherwise it drops the samples and turns recording off.
     */
    public final void stopRecording() {
        synchronized (this.lock) {
            if (!this.suspended) return;
            clearRecording();
            this.suspended = false;
        }
    }

    // Records one position sample for every 50 ms of elapsed time while recording is on.
    private void accumulateTime(long delta) {
        synchronized (this.lock) {
            if (!this.suspended) return;
            // A fresh recording counts from zero instead of keeping the -1 marker.
            if (this.tickAccumulator < 0) this.tickAccumulator = 0;
            this.tickAccumulator = (int) (this.tickAccumulator + delta);
            int ticks;
            // Each whole 50 ms yields one sample at the hero's current position, and the remainder
            // carries to the next call. tick passes slices of at most 50 ms, so with 40 ms left
            // over, a 50 ms slice makes 90 ms, one sample, and 40 ms carried forward.
            if ((ticks = this.tickAccumulator / 50) > 0) {
                this.tickAccumulator %= 50;
                for (int i1 = 0; i1 < ticks; i1++) {
                    this.events.addElement(new Hotspot(Player.defaultInstance.x, Player.defaultInstance.y, Player.defaultInstance.moveMode));
                }
            }
        }
    }

    /**
     * Hands back the current map id and every sample gathered so far, leaving an empty Vector in
     * place. The partial milliseconds in tickAccumulator carry over, and it works whether or not
     * recording is on.
     */
    public final Pair takeRecording() {
        Pair result;
        synchronized (this.lock) {
            Vector v = this.events;
            this.events = new Vector();
            result = new Pair(new Short(GameController.currentMap.id), v);
        }
        return result;
    }

    /**
     * Paints one frame. When the overlay is suppressed only tickTimer is drawn. Otherwise the
     * scene, the render list and floating labels are drawn in world space, then the HUD widgets,
     * idle indicator, compass arrows and joystick in screen space, and the transition particles
     * last.
     */
    @Override
    public final void drawFrame(Painter g, boolean b) {
        if (GameUtils.currentTime - this.lastClock >= 1000L) {
            this.lastClock = GameUtils.currentTime;
        }
        // While the overlay is suppressed the scene is not painted at all; tickTimer is restarted
        // once on entry and drawn each frame.
        if (MessageOverlay.instance.suppressed) {
            if (!this.overlayShown) {
                this.overlayShown = true;
                GameController.tickTimer.start(0);
            }
            GameController.tickTimer.drawFrame(g, b);
            return;
        }
        this.overlayShown = false;
        RuleSet rules;
        // Compass arrows need an active quest, loaded map sprites, a map renderer, and bit 2 of
        // the hero's compassMode; any missing piece turns them off for this frame.
        if ((rules = QuestManager.INSTANCE.getActiveQuest()) == null || GameController.currentMap.sprites == null || GameController.mapRenderer == null || (Player.defaultInstance.compassMode & 2) == 0) {
            rules = null;
        }
        try {
            MessageOverlay.instance.drawScene(g, GameController.mapViewport, GameController.currentMap);
            // Moves the painter origin so world coordinates can be drawn directly: the current
            // origin is cancelled and the camera position subtracted.
            g.translate(-g.getOriginX() - GameController.mapViewport.getX(), -g.getOriginY() - GameController.mapViewport.getY());
            Player.defaultInstance.shownHudMode = Player.defaultInstance.hudMode;
            // Paints every entry in the order tick inserted them into the render list.
            if (this.renderList.head != null) {
                Actor2 o = this.renderList.head;
                do {
                    o.paint(g);
                } while ((o = o.poolNext) != null);
            }
            // Once the camera has settled, each visible map object draws its text lines in a 72 by
            // 100 box, centred horizontally on its cell and raised 12 px.
            if (GameController.mapViewport.isSettled()) {
                TileMap map = GameController.currentMap;
                BitmapFont font = GameController.labelFont;
                int count = map.visibleIds.size();
                int mapX = Viewport.width / 2 - 36;
                int mapY = Viewport.height / 2 - 12;
                for (int i = 0; i < count; i++) {
                    int idx = (Integer) map.visibleIds.elementAt(i);
                    map.objects[idx].drawLines(g, map.objectPositions[0][idx] * Viewport.width + mapX, map.objectPositions[1][idx] * Viewport.height + mapY, 72, 100, 0, 0, font);
                }
            }
            // Label offsets are relative to the hero's world position, so the labels follow the
            // hero as it moves.
            short px = Player.defaultInstance.x;
            short py = Player.defaultInstance.y;
            if (this.floatingActive && this.floatDelay <= 0) {
                switch (this.floatPhase) {
                    // Flying in: labels already placed (earlier in flight order) are drawn at
                    // rest, and the current one is moved linearly from start to end over 300 ms.
                    // With begin y -30, end y -43 and a timer of 150, dy = (-13 * 150) / 300 - 30
                    // = -36, since Java integer division rounds toward zero.
                    case 0: {
                        for (int i = 0; i < this.floatIndex; i++) {
                            int idx = this.floatCount - 1 - i;
                            int[] pos = this.floatEnd[idx];
                            int dx = pos[0];
                            int dy = pos[1];
                            (this.floatPositive[idx] ? GameController.greenDigitAnim : GameController.redDigitAnim).draw(g, this.floatValues[idx], px + dx, py + dy);
                            GameController.labelFont.draw(g, this.floatNames[idx], px + dx + this.floatValueWidths[idx], py + dy);
                        }
                        int idx = this.floatCount - 1 - this.floatIndex;
                        int[] end = this.floatEnd[idx];
                        int[] begin = this.floatStart[idx];
                        int dx = (end[0] - begin[0]) * this.floatTimer / 300 + begin[0];
                        int dy = (end[1] - begin[1]) * this.floatTimer / 300 + begin[1];
                        (this.floatPositive[idx] ? GameController.greenDigitAnim : GameController.redDigitAnim).draw(g, this.floatValues[idx], px + dx, py + dy);
                        GameController.labelFont.draw(g, this.floatNames[idx], px + dx + this.floatValueWidths[idx], py + dy);
                        break;
                    }
                    // Holding: every label is drawn at its resting offset.
                    case 1:
                        for (int i = 0; i < this.floatCount; i++) {
                            int[] pos = this.floatEnd[i];
                            int dx = pos[0];
                            int dy = pos[1];
                            (this.floatPositive[i] ? GameController.greenDigitAnim : GameController.redDigitAnim).draw(g, this.floatValues[i], px + dx, py + dy);
                            GameController.labelFont.draw(g, this.floatNames[i], px + dx + this.floatValueWidths[i], py + dy);
                        }
                        break;
                    // Flying out: labels still waiting in flight order stay at rest, and the
                    // current one rises from its rest y toward minus the viewport height over 300
                    // ms, leaving through the top. Labels already gone are not drawn.
                    case 2: {
                        for (int i = this.floatIndex + 1; i < this.floatCount; i++) {
                            int idx = this.floatCount - 1 - i;
                            int[] pos = this.floatEnd[idx];
                            int dx = pos[0];
                            int dy = pos[1];
                            (this.floatPositive[idx] ? GameController.greenDigitAnim : GameController.redDigitAnim).draw(g, this.floatValues[idx], px + dx, py + dy);
                            GameController.labelFont.draw(g, this.floatNames[idx], px + dx + this.floatValueWidths[idx], py + dy);
                        }
                        int idx = this.floatCount - 1 - this.floatIndex;
                        int[] pos = this.floatEnd[idx];
                        int dx = pos[0];
                        int dy = (-GameController.mapViewport.getHeight() - pos[1]) * this.floatTimer / 300 + pos[1];
                        (this.floatPositive[idx] ? GameController.greenDigitAnim : GameController.redDigitAnim).draw(g, this.floatValues[idx], px + dx, py + dy);
                        GameController.labelFont.draw(g, this.floatNames[idx], px + dx + this.floatValueWidths[idx], py + dy);
                        break;
                    }
                    default:
                        break;
                }
            }
            MessageOverlay.drawHud(g, GameController.mapViewport);
            // Undoes the camera shift, leaving the origin at 0, 0 in screen space for the widgets
            // and overlays below.
            g.translate(GameController.mapViewport.getX(), GameController.mapViewport.getY());
            MessageOverlay.instance.timers.drawAll(g);
            // Once 8000 ms or more have passed since the last frame, an extra label is drawn
            // right-aligned inside the status widget and centred on its height.
            if (this.statusWidget.focusable) {
                if (this.idleTime < 0L) {
                    this.idleTime = GameUtils.currentTime - GameController.lastFrameTime;
                }
                if (this.idleTime >= 8000L) {
                    int tw = GameController.smallFont.textWidth("");
                    int ty = this.statusWidget.drawY + (this.statusWidget.clipHeight - GameController.smallFont.cellHeight) / 2;
                    int tx = this.statusWidget.drawX + this.statusWidget.clipWidth - tw;
                    GameController.smallFont.draw(g, "", tx, ty);
                }
            }
            if (rules != null) {
                int[] coords = null;
                // Each keysC entry from 1 to 4 draws the compass at the top centre, bottom centre,
                // left middle or right middle edge of the viewport; other values draw nothing.
                for (int i = 0; i < rules.keysC.length; i++) {
                    switch (rules.keysC[i]) {
                        case 1:
                            g.drawAligned(AssetRegistry.questCompass, GameController.mapViewport.getWidth() / 2, 0, 17);
                            break;
                        case 2:
                            g.drawAligned(AssetRegistry.questCompass, GameController.mapViewport.getWidth() / 2, GameController.mapViewport.getHeight(), 33);
                            break;
                        case 3:
                            g.drawAligned(AssetRegistry.questCompass, 0, GameController.mapViewport.getHeight() / 2, 6);
                            break;
                        case 4:
                            g.drawAligned(AssetRegistry.questCompass, GameController.mapViewport.getWidth(), GameController.mapViewport.getHeight() / 2, 10);
                            break;
                        default:
                            break;
                    }
                }
                // The quest target point uses quaternaryId and quinaryId when tick has set them
                // (the tracked unit) and falls back to secondaryId and tertiaryId. clampPoint
                // fills coords with a position and anchor, and the arrow is drawn only when it
                // returns true.
                if (rules.header.showMap && !rules.matched && rules.sprites.id >= 0 && rules.sprites.done && !rules.legacyMode && rules.primaryId >= 0) {
                    int bx = rules.quaternaryId >= 0 ? rules.quaternaryId : rules.secondaryId;
                    int by = rules.quinaryId >= 0 ? rules.quinaryId : rules.tertiaryId;
                    coords = new int[3];
                    if (GameController.mapViewport.clampPoint(bx, by, coords)) {
                        g.drawAligned(AssetRegistry.questCompass, coords[0], coords[1], coords[2]);
                    }
                }
                // One arrow per active quest enemy listed in keysB whose id is within range. The
                // coords array is created lazily and reused between the loops.
                for (int i = 0; i < rules.keysB.length; i++) {
                    int eid;
                    Enemy e;
                    if ((eid = rules.keysB[i]) >= 0 && eid < GameController.mapRenderer.enemies.length && (e = GameController.mapRenderer.enemies[eid]).active) {
                        short ex = e.x;
                        short ey = e.y;
                        if (coords == null) coords = new int[3];
                        if (GameController.mapViewport.clampPoint(ex, ey, coords)) {
                            g.drawAligned(AssetRegistry.questCompass, coords[0], coords[1], coords[2]);
                        }
                    }
                }
                // Quest objects in keysA on layer 0 get an arrow when hidden or off screen. Hidden
                // objects with a decoration aim at a y moved by the decoration's rectX minus half
                // its height. This loop draws even when clampPoint returns false.
                for (int i = 0; i < rules.keysA.length; i++) {
                    int oid;
                    MapObject obj;
                    if ((oid = rules.keysA[i]) >= 0 && oid < GameController.currentMap.sprites.length && (obj = GameController.currentMap.sprites[oid]).layer == 0) {
                        int refY = obj.pixelY;
                        if (!obj.visible && obj.levelIndex >= 0) {
                            Level decoration = GameController.decorations[obj.levelIndex];
                            refY -= decoration.rectX - decoration.height / 2;
                        }
                        if (!obj.visible || !GameController.mapViewport.containsPoint(obj.pixelX, obj.pixelY)) {
                            if (coords == null) coords = new int[3];
                            GameController.mapViewport.clampPoint(obj.pixelX, refY, coords);
                            g.drawAligned(AssetRegistry.questCompass, coords[0], coords[1], coords[2]);
                        }
                    }
                }
            }
            // The floating joystick of mode 0 is painted here in screen space, after the widgets.
            if (this.joystickActive) {
                drawJoystick(g, this.joystickX, this.joystickY, this.joystickRadius, this.knobX, this.knobY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.transitioning) {
            ParticleSystem.instance.paint(g);
        }
    }

    /**
     * Sets the hit flag on every quest enemy from keysB that stands inside the viewport. A null
     * rule set does nothing.
     */
    private static void revealTiles(RuleSet rules) {
        if (rules == null) return;
        for (int i = 0; i < rules.keysB.length; i++) {
            int id;
            if ((id = rules.keysB[i]) >= 0 && id < GameController.mapRenderer.enemies.length) {
                Enemy e = GameController.mapRenderer.enemies[id];
                if (GameController.mapViewport.containsPoint(e.x, e.y)) {
                    e.hit = true;
                }
            }
        }
    }

    /**
     * Draws the ring, one colour for the circle of the given radius and another for circles 1 px
     * inside and outside it, then the knob sprite anchored at the pointer position.
     */
    private static void drawJoystick(Painter painter, int x, int y, int radius, int ptrX, int ptrY) {
        painter.setColor(15987688);
        painter.drawCircle(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
        painter.setColor(1710617);
        painter.drawCircle(x - radius + 1, y - radius + 1, (radius << 1) - 2, (radius << 1) - 2, 0, 360);
        painter.drawCircle(x - radius - 1, y - radius - 1, (radius << 1) + 2, (radius << 1) + 2, 0, 360);
        painter.drawAligned(AssetRegistry.joystickStick, ptrX, ptrY, 3);
    }

    /**
     * Closes the store and clears touch input when the screen is torn down.
     */
    @Override
    public final void dispose() {
        GameController.closeStore();
        resetInput();
    }

    /**
     * Stops key-driven movement and the mode 4 path; selection and touch flags are left as they
     * are.
     */
    public final void resetMovement() {
        this.movePath.clearKeys();
        this.navigator.clearPath();
    }

    /**
     * Processes queued events, then starts a map reload when the hero's selectedIndex is valid and
     * no map is loaded or a different one is. Clearing transitioning lets tick resume once that
     * reload runs. tick calls this first every frame.
     */
    @Override
    public final void onShow() {
        EventQueue.instance.processEvents();
        if ((GameController.currentMap.id < 0 || GameController.currentMap.id != Player.defaultInstance.selectedIndex) && Player.defaultInstance.selectedIndex >= 0) {
            this.transitioning = false;
            GameController.reloadMap(false);
        }
    }

    /**
     * Advances one frame of game logic: widget timers, label and blink timers, weather, input to
     * direction, sliced movement and recording, camera, render list, and the actions triggered by
     * touching exits, objects, enemies and players, followed by the widget layout.
     */
    @Override
    public final void tick() {
        onShow();
        // Widget animations advance even on frames where the logic below is skipped.
        MessageOverlay.instance.timers.updateAll((int) GameUtils.frameDelta);
        boolean skip;
        // Logic runs only when no skip was requested and the overlay reports an active turn. A
        // requested skip drops exactly one frame because the flag is cleared here.
        if (!GameController.skipFrame && MessageOverlay.instance.isActiveTurn()) {
            SpriteTable.instance.commit();
            if (this.transitioning) {
                skip = true;
            } else {
                QuestManager.INSTANCE.flushDirty(GameController.currentMap, GameController.mapRenderer, Player.defaultInstance);
                QuestManager.INSTANCE.applyPending(Player.defaultInstance);
                skip = false;
            }
        } else {
            GameController.skipFrame = false;
            skip = true;
        }
        if (skip) return;
        // Labelled block so that a delay still running can leave the label animation early with
        // break.
        floating:
        if (this.floatingActive) {
            // The frame in which the delay reaches zero or below also advances the timer, so no
            // frame is lost at the start.
            if (this.floatDelay > 0) {
                this.floatDelay = (int) (this.floatDelay - GameUtils.frameDelta);
                if (this.floatDelay > 0) {
                    break floating;
                }
            }
            this.floatTimer = (int) (this.floatTimer + GameUtils.frameDelta);
            switch (this.floatPhase) {
                case 0:
                    // The timer must pass 300 ms before the next label takes its turn, and the
                    // excess carries over through the modulo. With two labels, phase 0 lasts about
                    // 600 ms, phase 1 1000 ms and phase 2 another 600 ms.
                    if (this.floatTimer > 300) {
                        this.floatTimer %= 300;
                        this.floatIndex++;
                        if (this.floatIndex >= this.floatCount) {
                            this.floatPhase = 1;
                            this.floatTimer = 0;
                            this.floatIndex = 0;
                        }
                    }
                    break;
                case 1:
                    if (this.floatTimer > 1000) {
                        this.floatPhase = 2;
                        this.floatTimer = 0;
                    }
                    break;
                case 2:
                    if (this.floatTimer > 300) {
                        this.floatTimer %= 300;
                        this.floatIndex++;
                        if (this.floatIndex >= this.floatCount) {
                            this.floatPhase = 0;
                            this.floatTimer = 0;
                            this.floatIndex = 0;
                            this.floatingActive = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Recomputed every frame because the chat flags and the hero state can change at any time.
        updateSlotStates();
        // Each blink timer counts down by the frame time and stops at zero.
        if (this.slotOneBlink > 0) {
            this.slotOneBlink = (int) (this.slotOneBlink - GameUtils.frameDelta);
            if (this.slotOneBlink < 0) this.slotOneBlink = 0;
        }
        if (this.slotTwoBlink > 0) {
            this.slotTwoBlink = (int) (this.slotTwoBlink - GameUtils.frameDelta);
            if (this.slotTwoBlink < 0) this.slotTwoBlink = 0;
        }
        if (this.slotThreeBlink > 0) {
            this.slotThreeBlink = (int) (this.slotThreeBlink - GameUtils.frameDelta);
            if (this.slotThreeBlink < 0) this.slotThreeBlink = 0;
        }
        if (this.slotFourBlink > 0) {
            this.slotFourBlink = (int) (this.slotFourBlink - GameUtils.frameDelta);
            if (this.slotFourBlink < 0) this.slotFourBlink = 0;
        }
        // In state 4, while no particles run, each shotRange milliseconds gives a random roll
        // under lastStage out of 100 to start particles. The loop lets a long frame use several
        // intervals; with shotRange 5000 and lastStage 30, that is a 30% chance every 5 s.
        if (StateManager.instance.getState() == 4 && !ParticleSystem.instance.isRunning()) {
            this.weatherTimer = (int) (this.weatherTimer + GameUtils.frameDelta);
            if (GameController.currentMap.shotRange > 0) {
                while (this.weatherTimer >= GameController.currentMap.shotRange) {
                    if (GameUtils.randomBelow(100) < GameController.currentMap.lastStage) {
                        ParticleSystem.instance.start(GameController.currentMap.hitRange, GameController.currentMap.revision, GameController.mapViewport);
                    }
                    this.weatherTimer -= GameController.currentMap.shotRange;
                }
            }
        }
        // score gathers frame milliseconds. Every 333 ms the pair deaths and kills switches
        // between -2 and 1 and 0 and 0.
        boolean useAlt = (GameController.score = (int) (GameController.score + GameUtils.frameDelta)) / 333 % 2 == 0;
        GameController.deaths = useAlt ? -2 : 0;
        GameController.kills = useAlt ? 1 : 0;
        this.unitNearby = false;
        RuleSet rules;
        // Same compass gate as drawFrame, so rules is null whenever arrows are not drawn.
        if ((rules = QuestManager.INSTANCE.getActiveQuest()) == null
                || GameController.currentMap.sprites == null
                || GameController.mapRenderer == null
                || (Player.defaultInstance.compassMode & 2) == 0) {
            rules = null;
        }
        // The quest's tracked unit id from before this tick; updateUnits flags that sprite and
        // records its position.
        int prevTargetSlot = -1;
        if (rules != null) {
            prevTargetSlot = rules.primaryId;
        }
        // The tracked position and legacyMode are cleared here so they hold only what updateUnits
        // finds in this tick.
        if (rules != null && rules.primaryId >= 0) {
            rules.quaternaryId = -1;
            rules.quinaryId = -1;
            rules.legacyMode = false;
        }
        MessageOverlay.instance.updateTimers(GameController.mapViewport);
        // Targets are nulled before updateUnits refills them from the sprite table. A target still
        // null afterwards means its unit has left, and the path or key target is dropped below.
        if (this.navigator.activePath != null) {
            this.navigator.activePath.target = null;
        }
        if (this.navigator.pendingPath != null) {
            this.navigator.pendingPath.target = null;
        }
        this.movePath.target = null;
        this.movePath.nearestId = -1;
        this.movePath.nearestDistance = -1L;
        this.selection.target = null;
        // Modes 0, 2 and 3 turn the knob offset into direction keys, which are cleared first so
        // only the current knob counts. A component presses its key when its square exceeds a
        // quarter of the squared distance. For knob offset (30, -10): 1000 > 400, quarter 250, 100
        // is not > 250 and 900 is, so only right (key 1). For (20, -20), 400 > 200 on both axes,
        // giving up and right.
        switch (GameController.inputMode) {
            case 0:
            case 2:
            case 3: {
                this.movePath.clearKeys();
                if (!this.joystickActive && !this.joystickDragging) {
                    break;
                }
                int dx = this.knobX - this.joystickX;
                int dy = this.knobY - this.joystickY;
                int tapDist;
                if ((tapDist = dx * dx + dy * dy) > this.deadZone * this.deadZone) {
                    int quarter = tapDist / 4;
                    if (dy * dy > quarter) {
                        if (dy < 0) {
                            this.movePath.pressedKeys[7] = true;
                        } else {
                            this.movePath.pressedKeys[3] = true;
                        }
                    }
                    if (dx * dx > quarter) {
                        if (dx < 0) {
                            this.movePath.pressedKeys[5] = true;
                            break;
                        }
                        this.movePath.pressedKeys[1] = true;
                    }
                }
                break;
            }
            // Mode 1 steers toward the tapped point. Following stops when the state is not 4 or
            // menus are busy, and any held direction is then released through its callback.
            case 1: {
                if ((StateManager.instance.getState() != 4 || MenuController.instance.screens.isBusy2()) && this.tapFollowing) {
                    this.tapFollowing = false;
                }
                if (!this.tapFollowing) {
                    if (this.pressedUp) {
                        this.pressedUp = false;
                        onUpReleased();
                    }
                    if (this.pressedDown) {
                        this.pressedDown = false;
                        onDownReleased();
                    }
                    if (this.pressedLeft) {
                        this.pressedLeft = false;
                        onLeftReleased();
                    }
                    if (this.pressedRight) {
                        this.pressedRight = false;
                        onRightReleased();
                    }
                }
                // The same quarter-of-square rule as the joystick, with no dead zone. Press
                // callbacks run every tick for the current directions, and a release is sent only
                // for a direction that was held and has dropped.
                if (this.tapFollowing) {
                    boolean prevU = this.pressedUp;
                    boolean prevD = this.pressedDown;
                    boolean prevL = this.pressedLeft;
                    boolean prevR = this.pressedRight;
                    this.pressedUp = false;
                    this.pressedDown = false;
                    this.pressedLeft = false;
                    this.pressedRight = false;
                    // The tap point is a screen position, so the camera offset turns it into a
                    // world position before subtracting the hero's.
                    int dx = GameController.mapViewport.getX() + this.tapX - Player.defaultInstance.x;
                    int dy = GameController.mapViewport.getY() + this.tapY - Player.defaultInstance.y;
                    int threshold = (dx * dx + dy * dy) / 4;
                    if (dy * dy > threshold) {
                        if (dy < 0) {
                            onUpPressed();
                            this.pressedUp = true;
                        } else {
                            onDownPressed();
                            this.pressedDown = true;
                        }
                    }
                    if (dx * dx > threshold) {
                        if (dx < 0) {
                            onLeftPressed();
                            this.pressedLeft = true;
                        } else {
                            onRightPressed();
                            this.pressedRight = true;
                        }
                    }
                    if (prevU != this.pressedUp && prevU) {
                        onUpReleased();
                    }
                    if (prevD != this.pressedDown && prevD) {
                        onDownReleased();
                    }
                    if (prevL != this.pressedLeft && prevL) {
                        onLeftReleased();
                    }
                    if (prevR != this.pressedRight && prevR) {
                        onRightReleased();
                    }
                }
                break;
            }
            default:
                break;
        }
        // Splits the frame into 50 ms slices plus a remainder, setting frameStep to -1 to end the
        // loop. 120 ms gives 50, 50, 20, 100 ms gives 50, 50, and a 0 ms frame still runs one
        // empty step.
        long frameStep = GameUtils.frameDelta;
        while (frameStep >= 0L) {
            long stepSize;
            if (frameStep > 50L) {
                stepSize = 50L;
                frameStep -= 50L;
            } else {
                stepSize = frameStep;
                frameStep = -1L;
            }
            switch (GameController.inputMode) {
                case 4:
                    // In mode 4 the path finder moves the hero. When it cannot go on, the path is
                    // dropped and the two waypoints are printed.
                    if (!this.navigator.pathFinder.move(Player.defaultInstance, stepSize, Player.defaultInstance.walkSpeed, GameController.currentMap)) {
                        this.navigator.clearPath();
                        try {
                            System.out.println(new StringBuilder("WARNING Can't achive animateMovement target: on ")
                                    .append(GameController.currentMap.label).append(" ").append(this.navigator.waypoints[0][0]).append("")
                                    .append(this.navigator.waypoints[0][1]).append("->").append(this.navigator.waypoints[1][0]).append("")
                                    .append(this.navigator.waypoints[1][1]).toString());
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    break;
                default:
                    // Other modes derive a direction from the held keys and move the hero by that
                    // much for the slice.
                    this.movePath.computeDirection();
                    Player.defaultInstance.move(stepSize, Player.defaultInstance.walkSpeed, GameController.currentMap, this.movePath.direction, false, -1, -1);
                    break;
            }
            // Recording is fed per slice, so each sample lands on the position reached in that
            // slice.
            accumulateTime(stepSize);
        }
        Player.defaultInstance.finishMove();
        Player.defaultInstance.tick();
        // In mode 4 setTarget is called only when the follow point, 24 px above the hero, moved
        // since the last tick; navigator.targetSlot and targetIndex store the last point. Every
        // other mode retargets on every tick.
        switch (GameController.inputMode) {
            case 4: {
                PathFollower ff = this.navigator;
                short followX = Player.defaultInstance.x;
                int followY = Player.defaultInstance.y - 24;
                if (ff.targetSlot != followX || ff.targetIndex != followY) {
                    GameController.mapViewport.setTarget(followX, followY);
                }
                ff.targetSlot = followX;
                ff.targetIndex = followY;
                break;
            }
            default:
                GameController.mapViewport.setTarget(Player.defaultInstance.x, Player.defaultInstance.y - 24);
                break;
        }
        // floorDiv maps negative pixels to cell -1 rather than 0. When the hero's own cell is
        // blocked, GameController.markLoaded is called.
        if (GameController.currentMap.isBlocked((int) MathUtil.floorDiv((long) Player.defaultInstance.x, (long) Viewport.width), (int) MathUtil.floorDiv((long) Player.defaultInstance.y, (long) Viewport.height))) {
            GameController.markLoaded();
        }
        // This list holds the hero marker and the units from updateUnits; it is merged into
        // renderList later.
        SpriteList list = new SpriteList();
        list.insertSorted(Marker.obtain(Player.defaultInstance.x, Player.defaultInstance.y, Player.defaultInstance.y));
        // Visible map content is gathered again while the camera is still moving.
        if (!GameController.mapViewport.isSettled()) {
            GameController.currentMap.collectVisible(GameController.mapViewport);
        }
        this.hover.enemy = null;
        this.hover.enemyIndex = -1;
        this.hover.nearUnit = null;
        this.hover.groupUnit = null;
        this.hover.targetUnit = null;
        // The search is passed true when nothing was hovered last tick.
        this.hover.itemIndex = GameController.currentMap.findSpriteNear(Player.defaultInstance.x, Player.defaultInstance.y, this.hover.itemIndex == -1);
        this.hover.exitSide = -1;
        int cell;
        // An exit counts when the hero is within one cell of a map edge, that edge is open, and
        // the edge array flags the hero's row or column. Sides are tested left (2), right (0), top
        // (3), bottom (1), and only the first match is kept.
        if (Player.defaultInstance.x < Viewport.width && GameController.currentMap.edgeOpen[2]
                && (cell = (int) MathUtil.floorDiv((long) Player.defaultInstance.y, (long) Viewport.height)) >= 0
                && cell < GameController.currentMap.leftEdge.length && GameController.currentMap.leftEdge[cell]) {
            this.hover.exitSide = 2;
        } else {
            int cellE;
            if (Player.defaultInstance.x > GameController.currentMap.pixelWidth - Viewport.width && GameController.currentMap.edgeOpen[0]
                    && (cellE = (int) MathUtil.floorDiv((long) Player.defaultInstance.y, (long) Viewport.height)) >= 0
                    && cellE < GameController.currentMap.rightEdge.length && GameController.currentMap.rightEdge[cellE]) {
                this.hover.exitSide = 0;
            } else {
                int cellN;
                if (Player.defaultInstance.y < Viewport.height && GameController.currentMap.edgeOpen[3]
                        && (cellN = (int) MathUtil.floorDiv((long) Player.defaultInstance.x, (long) Viewport.width)) >= 0
                        && cellN < GameController.currentMap.topEdge.length && GameController.currentMap.topEdge[cellN]) {
                    this.hover.exitSide = 3;
                } else {
                    int cellS;
                    if (Player.defaultInstance.y > GameController.currentMap.pixelHeight - Viewport.height && GameController.currentMap.edgeOpen[1]
                            && (cellS = (int) MathUtil.floorDiv((long) Player.defaultInstance.x, (long) Viewport.width)) >= 0
                            && cellS < GameController.currentMap.bottomEdge.length && GameController.currentMap.bottomEdge[cellS]) {
                        this.hover.exitSide = 1;
                    }
                }
            }
        }
        // Must run after the hover reset and target clearing above, since it fills hover units and
        // targets, and before findHit, which reads the list it fills.
        updateUnits(list, prevTargetSlot, rules);
        SpriteVisitor controller;
        // findHit is handed the active movement driver: the navigator in mode 4, movePath
        // otherwise.
        switch (GameController.inputMode) {
            case 4:
                controller = this.navigator;
                break;
            default:
                controller = this.movePath;
                break;
        }
        int tab;
        // A non-negative result is the index of the enemy the hero touched this tick.
        if ((tab = GameController.mapRenderer.findHit(GameController.mapViewport, Player.defaultInstance, GameController.currentMap, list, controller)) >= 0) {
            this.hover.enemyIndex = tab;
            this.hover.enemy = GameController.mapRenderer.enemies[tab];
        }
        // Rebuilds the render list: overlay entries, then the selection, the active path target,
        // the keyed target and the nearest enemy highlights, then map sprites and units.
        this.renderList.clear();
        MessageOverlay.instance.updateAll(this.renderList);
        Dust selectionDraw;
        if ((selectionDraw = toDust(this.selection, false, false)) != null) {
            this.renderList.insertSorted(selectionDraw);
        }
        PathFollower dtDraw = this.navigator;
        if (dtDraw.pendingPath != null) {
            dtDraw.pendingPath.resetIndexIfUnset();
        }
        // An active path aimed at a unit whose sprite vanished (index set but no target found this
        // tick) is cancelled.
        if (dtDraw.activePath != null && dtDraw.activePath.index >= 0 && dtDraw.activePath.target == null) {
            dtDraw.activePath.index = -1;
            dtDraw.clearPath();
        }
        Dust targetDust;
        // The path target is highlighted as active, in the alternate style when primaryTurn is
        // false.
        if (dtDraw.activePath != null && (targetDust = toDust(dtDraw.activePath, true, !dtDraw.primaryTurn)) != null) {
            this.renderList.insertSorted(targetDust);
        }
        if (dtDraw.activePath != null) {
            dtDraw.activePath.resetIndexIfUnset();
        }
        DirectionTracker route = this.movePath;
        // A keyed target whose unit vanished resets movePath.
        if (route.targetId >= 0 && route.target == null) {
            route.target = null;
            route.reset();
        }
        if (route.target != null) {
            this.renderList.insertSorted(route.target.createHitbox(1, GameController.currentMap));
        }
        // The nearest enemy gets a highlight through a temporary selection that carries only its
        // enemy index.
        if (route.nearestId >= 0) {
            Selection phantom = new Selection();
            phantom.frameIndex = route.nearestId;
            Dust phantomDust;
            if ((phantomDust = toDust(phantom, true, false)) != null) {
                this.renderList.insertSorted(phantomDust);
            }
        }
        this.selection.resetIndexIfUnset();
        // collectSprites gets a separate list seeded with its own hero marker, next to the render
        // list.
        SpriteList effectsList = new SpriteList();
        effectsList.insertSorted(Marker.obtain(Player.defaultInstance.x, Player.defaultInstance.y, Player.defaultInstance.y));
        GameController.currentMap.collectSprites(GameController.mapViewport, this.renderList, effectsList);
        this.renderList.addAll(list);
        list.clear();
        // Records the tracked unit's position for the compass even when it is off screen.
        if (rules != null && this.hover.targetUnit != null) {
            rules.quaternaryId = this.hover.targetUnit.x;
            rules.quinaryId = this.hover.targetUnit.y;
        }
        revealTiles(rules);
        // While GameController.loggedIn is false, touching an enemy either removes it and sends a
        // hit (non-persistent) or starts a fight with it (persistent).
        if (this.hover.enemy != null && !GameController.loggedIn) {
            if (!this.hover.enemy.persistent) {
                this.hover.enemy.active = false;
                ParticleSystem.sendHit(this.hover.enemy.x, this.hover.enemy.y);
                this.hover.enemy = null;
            } else {
                NetworkFacade.createFightWithMob(this.hover.enemyIndex);
            }
        }
        // Mode 4 checks run in priority order, and the first that acts ends the switch. They are:
        // touching an enemy, a target enemy in reach, an interactive hovered object, reaching the
        // path's exit, object or unit goal, and finally joining a grouped unit's fight.
        switch (GameController.inputMode) {
            case 4: {
                if (!GameController.loggedIn) {
                    if (this.hover.enemy != null) {
                        this.navigator.clearPath();
                        break;
                    }
                    if (!MenuController.instance.screens.isBusy2() && !GameController.gameScreen.inactive) {
                        Enemy ourE;
                        if (this.navigator.activePath != null && this.navigator.activePath.frameIndex >= 0
                                && isInReach((ourE = GameController.mapRenderer.enemies[this.navigator.activePath.frameIndex]).x, ourE.y)) {
                            NetworkFacade.createFightWithMob(this.navigator.activePath.frameIndex);
                            this.navigator.clearPath();
                            break;
                        }
                        MapObject hovered;
                        // Object types 407, 408 and 401 always qualify, and 404 and 405 only when
                        // their FlagState is blocking; the path stops only when QuestHandler
                        // accepts the slot.
                        if (this.hover.itemIndex >= 0
                                && ((hovered = GameController.currentMap.sprites[this.hover.itemIndex]).type == 407
                                || hovered.type == 408
                                || hovered.type == 401
                                || hovered.type == 404 && ((FlagState) hovered.data).blocking
                                || hovered.type == 405 && ((FlagState) hovered.data).blocking)
                                && QuestHandler.INSTANCE.handleSlot(this.hover.itemIndex, false)) {
                            this.navigator.clearPath();
                            break;
                        }
                        if (this.navigator.activePath != null) {
                            if (this.navigator.activePath.yOffset >= 0) {
                                // An exit goal fires only when the hero stands on the chosen exit
                                // side in the goal cell (leftIndex and rightIndex).
                                if (this.hover.exitSide == this.navigator.activePath.yOffset
                                        && MathUtil.floorDiv((long) Player.defaultInstance.x, (long) Viewport.width) == this.navigator.activePath.leftIndex
                                        && MathUtil.floorDiv((long) Player.defaultInstance.y, (long) Viewport.height) == this.navigator.activePath.rightIndex) {
                                    this.navigator.clearPath();
                                    if (GameController.tryEnter(this.hover.exitSide)) {
                                        this.transitioning = true;
                                        break;
                                    }
                                }
                            } else if (this.navigator.activePath.xOffset >= 0) {
                                MapObject ourObj = GameController.currentMap.sprites[this.navigator.activePath.xOffset];
                                short playerX = Player.defaultInstance.x;
                                short playerY = Player.defaultInstance.y;
                                // An object goal is reached inside a square of extra + 1 px around
                                // it; with extra 8, the hero must be within 9 px on both axes.
                                // When handleSlot refuses, the checks go on to the group join
                                // below.
                                if (playerX >= ourObj.pixelX - (ourObj.extra + 1) && playerX <= ourObj.pixelX + (ourObj.extra + 1)
                                        && playerY >= ourObj.pixelY - (ourObj.extra + 1) && playerY <= ourObj.pixelY + (ourObj.extra + 1)) {
                                    int itemIndex = this.navigator.activePath.xOffset;
                                    this.navigator.clearPath();
                                    if (QuestHandler.INSTANCE.handleSlot(itemIndex, false)) {
                                        break;
                                    }
                                }
                            } else if (this.navigator.activePath.index >= 0 && this.navigator.activePath.target != null
                                    && isInReach((short) this.navigator.activePath.target.x, (short) this.navigator.activePath.target.y)) {
                                // A unit goal in reach joins that player's fight when primaryTurn
                                // is set, starts a new fight when the unit is mirrored, and
                                // otherwise jumps the path finder to its end.
                                if (this.navigator.primaryTurn) {
                                    NetworkFacade.joinFightWithPlayer(this.navigator.activePath.target.spriteId);
                                    this.navigator.clearPath();
                                } else if (this.navigator.activePath.target.mirrored) {
                                    NetworkFacade.createFightWithPlayer(this.navigator.activePath.target.spriteId);
                                    this.navigator.clearPath();
                                } else {
                                    this.navigator.pathFinder.skipToEnd();
                                }
                            }
                        }
                        // Joining a grouped unit's fight is throttled to once per 6000 ms and
                        // needs the sprite table to be ready.
                        if (this.hover.groupUnit != null && GameUtils.currentTime - this.navigator.lastUpdate >= 6000L && SpriteTable.instance.isReady()) {
                            NetworkFacade.joinFightWithPlayer(this.hover.groupUnit.spriteId);
                            this.navigator.lastUpdate = GameUtils.currentTime;
                            this.navigator.clearPath();
                        }
                    }
                }
                break;
            }
            // Outside mode 4, an exit triggers only on the tick the hero arrives: movePath.active
            // is cleared on the attempt and set again only once the hero is off every exit, so
            // standing still does not retry.
            default: {
                if (!GameController.loggedIn && this.hover.enemy == null) {
                    if (this.hover.exitSide != -1) {
                        if (this.movePath.active) {
                            this.movePath.active = false;
                            if (GameController.tryEnter(this.hover.exitSide)) {
                                this.transitioning = true;
                            }
                            break;
                        }
                    } else {
                        this.movePath.active = true;
                    }
                    // When the hovered item is handled, nothing else happens this tick. Otherwise
                    // a mirrored keyed target in reach starts a fight, a nearby unit opens its
                    // dialog at most every 6000 ms, and a grouped unit's fight is joined at most
                    // every 6000 ms.
                    if (!MenuController.instance.screens.isBusy2() && !GameController.gameScreen.inactive
                            && (this.hover.itemIndex < 0 || !QuestHandler.INSTANCE.handleSlot(this.hover.itemIndex, false))) {
                        if (this.movePath.targetId >= 0 && this.movePath.target != null && this.movePath.target.mirrored
                                && isInReach((short) this.movePath.target.x, (short) this.movePath.target.y)) {
                            NetworkFacade.createFightWithPlayer(this.movePath.targetId);
                            this.movePath.reset();
                            this.movePath.clearKeys();
                        }
                        if (this.hover.nearUnit != null && GameUtils.currentTime - this.movePath.lastTime >= 6000L) {
                            NetworkFacade.showOpponentDialog(this.hover.nearUnit.spriteId);
                            this.movePath.lastTime = GameUtils.currentTime;
                            break;
                        }
                        if (this.hover.groupUnit != null && GameUtils.currentTime - this.movePath.holdTime >= 6000L && SpriteTable.instance.isReady()) {
                            NetworkFacade.joinFightWithPlayer(this.hover.groupUnit.spriteId);
                            this.movePath.holdTime = GameUtils.currentTime;
                        }
                    }
                }
                break;
            }
        }
        layoutWidgets();
        MessageOverlay.finishDraw(GameController.mapViewport);
        // While this screen is showing, firstFrame is re-armed. On the first tick it is not, mode
        // 4 movement is cleared once.
        if (GameController.gameScreen.isShowing(this)) {
            this.firstFrame = true;
            return;
        }
        if (this.firstFrame) {
            switch (GameController.inputMode) {
                case 4:
                    resetMovement();
                    break;
                default:
                    break;
            }
            this.firstFrame = false;
        }
    }

    /**
     * Walks the sprite table of the current map, advancing each sprite and rebuilding its flags,
     * its follower point, its render entries and the hover and target references. A table for
     * another map (version not equal to the map id) is left alone.
     */
    private void updateUnits(SpriteList list, int prevTargetSlot, RuleSet rules) {
        if (SpriteTable.instance.version != GameController.currentMap.id) return;
        for (int i = 0; i < SpriteTable.instance.sprites.size(); i++) {
            game.sprite.Sprite piece;
            (piece = (game.sprite.Sprite) SpriteTable.instance.sprites.elementAt(i)).advance((int) GameUtils.frameDelta);
            // Frame flags are rebuilt from zero each tick: 2 marks the quest's tracked unit, 4 a
            // unit of the hero's rank within talk range.
            piece.frame = 0;
            if (piece.spriteId == prevTargetSlot) piece.frame |= 2;
            if (piece.spriteId == this.selection.index) this.selection.target = piece;
            if (piece.visual >= 0 && piece.visual == Player.defaultInstance.rank && Math.abs(piece.x - Player.defaultInstance.x) <= GameController.talkRangeX
                    && Math.abs(piece.y - Player.defaultInstance.y) <= GameController.talkRangeY) {
                piece.frame |= 4;
                this.unitNearby = true;
            }
            // Sprites with start and end frames keep a follower point. An unset point is placed at
            // the follow offset with a random speedScale. A set point steps one pixel at a time
            // toward the sprite until the squared distance is at most screenHeightRef; with a
            // limit of 100 and dx = 12, dy = 0, it moves twice and stops at dx = 10.
            if (piece.endFrame >= 0 && piece.startFrame >= 0) {
                if (piece.sourceX >= 0 && piece.sourceY >= 0) {
                    int dx = piece.x - piece.sourceX;
                    int dy = piece.y - piece.sourceY;
                    while (dx * dx + dy * dy > GameController.screenHeightRef) {
                        if (dy < 0) {
                            // When the sprite is above its follower, sideways steps compare dx
                            // with bounceFactor instead of zero; speedScale becomes 1 on a step
                            // left and 0 on a step right.
                            if (dx < GameController.bounceFactor) {
                                piece.sourceX--;
                                piece.speedScale = 1;
                            }
                            if (dx > GameController.bounceFactor) {
                                piece.sourceX++;
                                piece.speedScale = 0;
                            }
                            piece.sourceY--;
                        } else {
                            if (dx < 0) {
                                piece.sourceX--;
                                piece.speedScale = 1;
                            }
                            if (dx > 0) {
                                piece.sourceX++;
                                piece.speedScale = 0;
                            }
                            if (dy > 0) {
                                piece.sourceY++;
                            }
                        }
                        dx = piece.x - piece.sourceX;
                        dy = piece.y - piece.sourceY;
                    }
                } else {
                    piece.sourceX = piece.x + GameController.followOffsetX;
                    piece.sourceY = piece.y + GameController.followOffsetY;
                    piece.speedScale = GameUtils.randomBelow(2) == 0 ? 1 : 0;
                }
            }
            // Units in blocked cells get no render entry or turret, but the rest of the loop still
            // runs for them.
            int roomX = (int) MathUtil.floorDiv((long) piece.x, (long) Viewport.width);
            int roomY = (int) MathUtil.floorDiv((long) piece.y, (long) Viewport.height);
            if (!GameController.currentMap.isBlocked(roomX, roomY)) {
                // The render entry keeps the table index i, which pickAt uses to find the sprite
                // again.
                CellSprite ed = CellSprite.obtain((short) piece.x, (short) piece.y, (short) piece.y, i);
                list.insertSorted(ed);
                game.sprite.Sprite owner;
                Turret turret;
                // A turret is attached when the sprite's state is non-zero and it is linked to an
                // active enemy. Its phase is the milliseconds since owner.timestamp modulo 4 *
                // Battle.rangeLimit, and it is passed 32767, the largest short, as its third
                // coordinate.
                if (SpriteTable.instance.version == GameController.currentMap.id
                        && (owner = (game.sprite.Sprite) SpriteTable.instance.sprites.elementAt(ed.index)) != null && owner.state != 0
                        && owner.attachIndex >= 0 && owner.attachIndex < GameController.mapRenderer.enemies.length) {
                    Enemy ownerEnemy = GameController.mapRenderer.enemies[owner.attachIndex];
                    int phase = (int) ((GameUtils.currentTime - owner.timestamp) % (Battle.rangeLimit << 2));
                    if (ownerEnemy.active) {
                        turret = Turret.obtain(ed.x, ed.y, (short) 32767, ed.index, owner.attachIndex, phase);
                    } else {
                        turret = null;
                    }
                } else {
                    turret = null;
                }
                if (turret != null) {
                    list.insertSorted(turret);
                }
            }
            // For kind 1 units the first one within 24 px on both axes becomes nearUnit. The first
            // of the hero's rank within bubbleCount cells becomes groupUnit, unless the hero's own
            // kind is 2.
            switch (piece.kind) {
                case 1:
                    if (this.hover.nearUnit == null && Math.abs(piece.x - Player.defaultInstance.x) <= 24 && Math.abs(piece.y - Player.defaultInstance.y) <= 24) {
                        this.hover.nearUnit = piece;
                    }
                    if (this.hover.groupUnit == null && Player.defaultInstance.kind != 2 && piece.visual == Player.defaultInstance.rank
                            && Math.abs(piece.x - Player.defaultInstance.x) <= GameController.bubbleCount * Viewport.width
                            && Math.abs(piece.y - Player.defaultInstance.y) <= GameController.bubbleCount * Viewport.height) {
                        this.hover.groupUnit = piece;
                    }
                    break;
                default:
                    break;
            }
            if (piece.spriteId == prevTargetSlot) this.hover.targetUnit = piece;
            // The tracked unit's position feeds the compass only while it is on screen, and
            // legacyMode then hides the fallback target arrow.
            if (piece.spriteId == prevTargetSlot && rules != null && GameController.mapViewport.containsPoint(piece.x, piece.y)) {
                rules.quaternaryId = piece.x;
                rules.quinaryId = piece.y;
                rules.legacyMode = true;
            }
            this.navigator.onEntityUpdated(piece);
            DirectionTracker path = this.movePath;
            if (path.targetId >= 0 && piece.spriteId == path.targetId) {
                path.target = piece;
            }
        }
    }

    /**
     * True when the target lies within the hero's reach in a straight line and the map's path
     * distance, less the reach, is at most one cell diagonal. With reach 40 and offset (30, 20),
     * 1300 <= 1600 passes the first test.
     */
    private static boolean isInReach(short sx, short sy) {
        int dx = Player.defaultInstance.x - sx;
        int dy = Player.defaultInstance.y - sy;
        int dv;
        if (dx * dx + dy * dy <= Player.defaultInstance.reach * Player.defaultInstance.reach
                && (dv = GameController.currentMap.findTarget(Player.defaultInstance.x, Player.defaultInstance.y, sx, sy, true)) >= 0
                && dv - Player.defaultInstance.reach <= Viewport.diagonal) {
            return true;
        }
        return false;
    }

    /**
     * Decides which HUD widgets show and lays out all of them every tick. It stacks a left column,
     * a right column, the slot column, the status bar with the quest and battle lists, and starts
     * slide animations for widgets whose visibility changed.
     */
    private void layoutWidgets() {
        String[][] pRows;
        // The hero's table is read under its lock and then used without it, both for visibility
        // and for the list widget's size.
        synchronized (Player.defaultInstance.lock) {
            pRows = Player.defaultInstance.table;
        }
        boolean hasLayout = this.layoutReady;
        this.layoutReady = true;
        boolean wasVisibleA = this.prevVisibleA;
        boolean wasVisibleB = this.prevVisibleB;
        boolean wasVisibleC = this.prevVisibleC;
        boolean wasVisibleD = this.prevVisibleD;
        boolean wasVisibleE = this.prevVisibleE;
        // On the first layout the previous visibility is taken from the widgets' current flags, so
        // no slide plays for widgets already in place.
        if (!hasLayout) {
            wasVisibleA = this.killsWidget.focusable;
            wasVisibleB = this.deathsWidget.focusable;
            wasVisibleC = this.bestTimeWidget.focusable;
            wasVisibleD = this.secondBestTimeWidget.focusable;
            wasVisibleE = this.minimapWidget.focusable;
        }
        // Mode 4, or no nearest enemy, shows button 12, which acts as the left soft key. Otherwise
        // buttons 10 and 11 show, the second starting a fight with the nearest enemy.
        switch (GameController.inputMode) {
            case 4:
                if (this.overlayWidgetA != null) this.overlayWidgetA.focusable = true;
                if (this.overlayWidgetB != null) this.overlayWidgetB.focusable = false;
                if (this.overlayWidgetC != null) this.overlayWidgetC.focusable = false;
                break;
            default:
                if (this.movePath.nearestId < 0) {
                    if (this.overlayWidgetA != null) this.overlayWidgetA.focusable = true;
                    if (this.overlayWidgetB != null) this.overlayWidgetB.focusable = false;
                    if (this.overlayWidgetC != null) this.overlayWidgetC.focusable = false;
                    break;
                }
                if (this.overlayWidgetA != null) this.overlayWidgetA.focusable = false;
                if (this.overlayWidgetB != null) this.overlayWidgetB.focusable = true;
                if (this.overlayWidgetC != null) this.overlayWidgetC.focusable = true;
                break;
        }
        this.titleWidget.focusable = true;
        this.timeWidget.focusable = true;
        // Kills and deaths show while the camera is settled or hudMode is 2, but never with
        // hudMode 0. Best time also needs an active effect (effectKind >= 0), and second best
        // needs a shield.
        this.prevVisibleA = (GameController.mapViewport.isSettled() || Player.defaultInstance.hudMode == 2) && Player.defaultInstance.hudMode != 0;
        this.prevVisibleB = (GameController.mapViewport.isSettled() || Player.defaultInstance.hudMode == 2) && Player.defaultInstance.hudMode != 0;
        this.prevVisibleC = Player.defaultInstance.effectKind >= 0 && (GameController.mapViewport.isSettled() || Player.defaultInstance.hudMode == 2) && Player.defaultInstance.hudMode != 0;
        this.prevVisibleD = Player.defaultInstance.shielded && (GameController.mapViewport.isSettled() || Player.defaultInstance.hudMode == 2) && Player.defaultInstance.hudMode != 0;
        this.levelNameWidget.focusable = true;
        this.statusWidget.focusable = true;
        this.slot1Widget.focusable = true;
        this.slot2Widget.focusable = true;
        this.slot3Widget.focusable = true;
        this.slot4Widget.focusable = true;
        this.listWidget.focusable = pRows.length > 0;
        this.inventoryWidget.focusable = Player.defaultInstance.entries.size() > 0;
        this.questWidget.focusable = MessageQueue.INSTANCE.size() > 0;
        this.hintWidget.focusable = (Player.defaultInstance.compassMode & 1) != 0 && QuestManager.hasActiveQuest();
        this.prevVisibleE = (GameController.mapViewport.isSettled() || Player.defaultInstance.hudMode == 2 || this.dragActive) && Player.defaultInstance.showMinimap && Player.defaultInstance.hudMode != 0;
        this.statusBarWidget.focusable = true;
        // Forces the idle time to be measured again within this frame.
        this.idleTime = -1L;
        // The map's flags pick a value for the level name widget: flagY first, then, when flagX is
        // off, one of two values by flagZ. flagX alone leaves -1.
        this.levelNameWidget.selectedIndex = -1;
        if (GameController.currentMap.flagY) {
            this.levelNameWidget.selectedIndex = 684039;
        } else if (!GameController.currentMap.flagX) {
            if (GameController.currentMap.flagZ) {
                this.levelNameWidget.selectedIndex = 7960953;
            } else {
                this.levelNameWidget.selectedIndex = 9765121;
            }
        }
        int gw = GameController.bigFont.textWidth(Player.defaultInstance.title);
        int gw2 = GameController.smallFont.textWidth(Player.defaultInstance.nameText);
        this.mapWidget.layout(this.viewWidth, this.viewHeight, 0, 0, 4, 0, 0, GameController.mapViewport.getWidth(), 0, GameController.mapViewport.getHeight(), true);
        // The fixed joystick exists only in modes 2 and 3, with alignment argument 0 for mode 2
        // and 2 for mode 3. It is hidden while menus are busy and its centre is set to the middle
        // of its clip area.
        switch (GameController.inputMode) {
            case 2:
            case 3:
                this.joystickWidget.focusable = !MenuController.instance.screens.isBusy2();
                this.joystickWidget.layout(this.viewWidth, this.viewHeight, GameController.inputMode == 2 ? 0 : 2, AssetRegistry.joystickStick.getWidth() / 2, 5, BattleScreen.paddedHeight(GameController.smallFont, MessageOverlay.instance.delay) + 4 + AssetRegistry.joystickStick.getHeight() / 2, 0, (this.joystickRadius << 1) + 2, 0, (this.joystickRadius << 1) + 2, true);
                this.joystickX = this.joystickWidget.clipWidth / 2;
                this.joystickY = this.joystickWidget.clipHeight / 2;
                break;
            default:
                this.joystickWidget.focusable = false;
                break;
        }
        // Left column: each widget sits 4 px below the one before (localY + height + 4). A title
        // at y 4 with height 9 puts the time widget at 17.
        Widget w = this.titleWidget.layout(this.viewWidth, this.viewHeight, 0, 0, 8, 4, 0, gw + gw2 + 2, 0, GameController.smallFont.cellHeight, true);
        w = this.timeWidget.layout(this.viewWidth, this.viewHeight, 0, 0, 8, w.localY + w.height + 4, 0, GameController.digitFont.textWidth(formatPercent()) + 2, 0, GameController.digitFont.cellHeight, true);
        w = this.killsWidget.layout(this.viewWidth, this.viewHeight, 0, 0, 8, w.localY + w.height + 4, 0, GameController.digitFont.textWidth(formatKills()) + GameController.smallFont.textWidth("") + 2, 0, GameController.digitFont.cellHeight, true);
        w = this.deathsWidget.layout(this.viewWidth, this.viewHeight, 0, 0, 8, w.localY + w.height + 4, 0, GameController.digitFont.textWidth(formatDeaths()) + GameController.smallFont.textWidth("") + 2, 0, GameController.digitFont.cellHeight, true);
        // The timer widgets are laid out only while shown or about to show; a skipped one lets the
        // next widget move up into its place.
        if (this.bestTimeWidget.focusable || this.prevVisibleC) {
            w = this.bestTimeWidget.layout(this.viewWidth, this.viewHeight, 0, 0, 8, w.localY + w.height + 4, 0, GameController.digitFont.textWidth(formatElapsed()) + GameController.smallFont.textWidth("") + 2, 0, GameController.digitFont.cellHeight, true);
        }
        if (this.secondBestTimeWidget.focusable || this.prevVisibleD) {
            w = this.secondBestTimeWidget.layout(this.viewWidth, this.viewHeight, 0, 0, 8, w.localY + w.height + 4, 0, GameController.digitFont.textWidth(formatBestTime()) + GameController.smallFont.textWidth("") + 2, 0, GameController.digitFont.cellHeight, true);
        }
        // Slot one is placed below the button row. Each later slot is passed viewHeight minus the
        // previous slot's localY, which chains the slots off one another.
        if (this.slot1Widget.focusable) {
            w = this.slot1Widget.layout(this.viewWidth, this.viewHeight, 0, 0, 5, BattleScreen.paddedHeight(GameController.smallFont, MessageOverlay.instance.delay) + 25, 0, 35, 0, 25, true);
        }
        if (this.slot2Widget.focusable) {
            w = this.slot2Widget.layout(this.viewWidth, this.viewHeight, 0, 0, 5, this.viewHeight - w.localY, 0, 35, 0, 25, true);
        }
        if (this.slot3Widget.focusable) {
            w = this.slot3Widget.layout(this.viewWidth, this.viewHeight, 0, 0, 5, this.viewHeight - w.localY, 0, 35, 0, 25, true);
        }
        if (this.slot4Widget.focusable) {
            this.slot4Widget.layout(this.viewWidth, this.viewHeight, 0, 0, 5, this.viewHeight - w.localY, 0, 35, 0, 25, true);
        }
        // Right column: level name, then status, minimap and quest hint, stacked 4 px apart in the
        // same way.
        w = this.levelNameWidget.layout(this.viewWidth, this.viewHeight, 2, 0, 8, 4, 0, GameController.smallFont.textWidth(formatLevelTitle()) + 2, 0, GameController.smallFont.cellHeight, true);
        int rw = GameController.digitFont.textWidth(GameController.getEventBadge());
        int pw = GameController.digitFont.textWidth(formatTicks());
        int mw = GameController.smallFont.textWidth(formatSuffix());
        // The status width adds the event badge, the latency figure, two 2 px gaps, the head icon
        // and the suffix, matching the parts drawn in onPaintBackground case 10008.
        w = this.statusWidget.layout(this.viewWidth, this.viewHeight, 2, 0, 8, w.localY + w.height + 4, 0, rw + pw + 2 + 2 + AssetRegistry.headIcon.getWidth() + mw, 0, GameController.digitFont.cellHeight, true);
        if (this.minimapWidget.focusable || this.prevVisibleE) {
            // The minimap draws 2 px per map cell.
            w = this.minimapWidget.layout(this.viewWidth, this.viewHeight, 2, 0, 8, w.localY + w.height + 4, 0, GameController.currentMap.width << 1, 0, GameController.currentMap.height << 1, true);
        }
        if (this.hintWidget.focusable) {
            // The hint box is at most eight label cells wide plus 4 px. Its height covers the
            // title, the timer line when time remains, and one line per hint level.
            w = this.hintWidget.layout(this.viewWidth, this.viewHeight, 2, 0, 8, w.localY + w.height + 4, 0, Math.min(QuestManager.INSTANCE.minLevel, 8 * GameController.labelFont.cellWidth) + 4, 0, GameUtils.computeStep((QuestManager.INSTANCE.remainingSeconds() >= 0 ? 1 : 0) + 1 + (QuestManager.INSTANCE.hintLevels == null ? 0 : QuestManager.INSTANCE.hintLevels.length), GameController.labelFont.cellHeight, 1), true);
        }
        this.statusHeight = w.localY + w.paddingBottom + w.paddingTop + w.clipHeight;
        // The status bar is 125 by 8 px. The quest list stacks on it, and the battle list stacks
        // on the quest list whenever that one is shown.
        Widget bar = this.statusBarWidget.layout(this.viewWidth, this.viewHeight, 3, 0, 5, BattleScreen.paddedHeight(GameController.smallFont, MessageOverlay.instance.delay) + 4, 0, 125, 0, 8, true);
        if (this.listWidget.focusable) {
            // Each skill row takes 25 px, and the width follows the widest name in column 0.
            int totalH = pRows.length * 25;
            int maxW = 0;
            for (int i = 0; i < pRows.length; i++) {
                maxW = Math.max(maxW, GameController.smallFont.textWidth(pRows[i][0]));
            }
            this.listWidget.layout(this.viewWidth, this.viewHeight, 2, 1, 5, BattleScreen.paddedHeight(GameController.smallFont, MessageOverlay.instance.delay) + 25, 0, maxW, 0, totalH, true);
        }
        if (this.questWidget.focusable) {
            // At most three messages are shown; their widths are stored for centring in the paint
            // code.
            int displayed = Math.min(3, MessageQueue.INSTANCE.size());
            int totalH = displayed * (GameController.smallFont.cellHeight + 1);
            int maxW = 0;
            Vector msgList = MessageQueue.INSTANCE.getMessages();
            for (int i = 0; i < displayed; i++) {
                Message msg = (Message) msgList.elementAt(i);
                int tw = GameController.smallFont.textWidth(msg.getDisplayText());
                maxW = Math.max(maxW, tw);
                this.questWidths[i] = tw;
            }
            bar = this.questWidget.layout(this.viewWidth, this.viewHeight, 3, 0, 10, bar.localY, 0, maxW, 0, totalH, true);
        }
        if (this.inventoryWidget.focusable) {
            int displayed = Math.min(3, Player.defaultInstance.entries.size());
            int totalH = displayed * (GameController.smallFont.cellHeight + 1);
            int maxW = 0;
            for (int i = 0; i < displayed; i++) {
                BattleMatch room = (BattleMatch) Player.defaultInstance.entries.elementAt(i);
                BattleSide side = room.opponentOf(Player.defaultInstance.id);
                int tw = GameController.smallFont.textWidth(side.getLabel());
                maxW = Math.max(maxW, tw);
                this.itemWidths[i] = tw;
            }
            this.inventoryWidget.layout(this.viewWidth, this.viewHeight, 3, 0, 10, bar.localY, 0, maxW, 0, totalH, true);
        }
        // Runs last, after localX is known from the layouts above, since the slide animations use
        // it.
        animateSlide(this.killsWidget, this.prevVisibleA, wasVisibleA);
        animateSlide(this.deathsWidget, this.prevVisibleB, wasVisibleB);
        animateSlide(this.bestTimeWidget, this.prevVisibleC, wasVisibleC);
        animateSlide(this.secondBestTimeWidget, this.prevVisibleD, wasVisibleD);
        animateSlideFromTop(this.minimapWidget, this.prevVisibleE, wasVisibleE);
    }

    /**
     * With the overlay enabled, a change in visibility keeps the widget drawable while it slides
     * in from -width or out to -width over 140 ms. onDetached applies the final flag afterwards.
     * With the overlay disabled the flag is set at once.
     */
    private static void animateSlide(Widget w, boolean targetVisible, boolean wasVisible) {
        if (MessageOverlay.instance.enabled) {
            if (targetVisible != wasVisible) {
                w.focusable = true;
                if (targetVisible) {
                    w.animateX(-w.width, w.localX, 140L);
                    return;
                }
                w.animateX(w.localX, -w.width, 140L);
            }
        } else {
            w.focusable = targetVisible;
        }
    }

    /**
     * Same as animateSlide, but slides from and to the right edge at viewWidth.
     */
    private void animateSlideFromTop(Widget w, boolean targetVisible, boolean wasVisible) {
        if (MessageOverlay.instance.enabled) {
            if (targetVisible != wasVisible) {
                w.focusable = true;
                if (targetVisible) {
                    w.animateX(this.viewWidth, w.localX, 140L);
                    return;
                }
                w.animateX(w.localX, this.viewWidth, 140L);
            }
        } else {
            w.focusable = targetVisible;
        }
    }

    /**
     * Prints the hero level followed by progress as a percent with two decimals, computed in
     * hundredths. 1234 of 5000 gives 2468, shown as 24.68%. experienceNeeded must be non-zero.
     */
    private static String formatPercent() {
        long ratio = Player.defaultInstance.experience * 10000L / Player.defaultInstance.experienceNeeded;
        return Player.defaultInstance.level + "" + Long.toString(ratio / 100L) + "." + GameUtils.padLeft(String.valueOf(ratio % 100L), '0', 2) + "%";
    }

    /**
     * Returns the hero's crystal count; it is drawn in the widget with priority 10004.
     */
    private static String formatDeaths() {
        return String.valueOf(Player.defaultInstance.crystals);
    }

    /**
     * Returns the hero's gold; it is drawn in the widget with priority 10003.
     */
    private static String formatKills() {
        return String.valueOf(Player.defaultInstance.gold);
    }

    /**
     * Prints effectTimer as mm:ss with zero padding. Minutes are not capped, so 3725000 ms prints
     * 62:05.
     */
    private static String formatElapsed() {
        long total = Player.defaultInstance.effectTimer / 1000L;
        int secs = (int) (total % 60L);
        int mins = (int) (total / 60L);
        return (mins < 10 ? new StringBuilder("0").append(mins).toString() : new StringBuilder().append(mins).toString())
                + ":"
                + (secs < 10 ? new StringBuilder("0").append(secs).toString() : new StringBuilder().append(secs).toString());
    }

    /**
     * Same mm:ss format, applied to shieldTime.
     */
    private static String formatBestTime() {
        long total = Player.defaultInstance.shieldTime / 1000L;
        int secs = (int) (total % 60L);
        int mins = (int) (total / 60L);
        return (mins < 10 ? new StringBuilder("0").append(mins).toString() : new StringBuilder().append(mins).toString())
                + ":"
                + (secs < 10 ? new StringBuilder("0").append(secs).toString() : new StringBuilder().append(secs).toString());
    }

    /**
     * Truncates the map label to 16 for the level name widget.
     */
    private static String formatLevelTitle() {
        return BitmapFont.truncateText(16, GameController.currentMap.label, "");
    }

    /**
     * Shows the idle milliseconds once 8000 ms or more have passed since the last frame, and the
     * ping interval otherwise. This is the same choice the status paint makes, so the laid-out
     * width matches what is drawn.
     */
    private String formatTicks() {
        if (this.idleTime < 0L) {
            this.idleTime = GameUtils.currentTime - GameController.lastFrameTime;
        }
        if (this.idleTime >= 8000L) {
            return String.valueOf(this.idleTime);
        }
        return String.valueOf(GameController.pingInterval);
    }

    /**
     * Uses the same idle test as formatTicks, so both describe the same state.
     */
    private String formatSuffix() {
        if (this.idleTime < 0L) {
            this.idleTime = GameUtils.currentTime - GameController.lastFrameTime;
        }
        if (this.idleTime >= 8000L) {
            return "";
        }
        return "";
    }

    private static void drawButton(Painter painter, Widget widget, String text) {
        MessageOverlay.drawTextAt(painter, widget, text, 1, false);
    }

    /**
     * Draws on top of the widgets: labels for the four counter widgets and, while a quest is
     * active, the hint box with its title, remaining seconds and hint lines, each right-aligned 4
     * px from the edge.
     */
    @Override
    public final void onPaintForeground(Widget widget, Painter painter) {
        switch (widget.priority) {
            case 10003:
                drawButton(painter, this.killsWidget, "");
                return;
            case 10004:
                drawButton(painter, this.deathsWidget, "");
                return;
            case 10005:
                drawButton(painter, this.bestTimeWidget, "");
                return;
            case 10006:
                drawButton(painter, this.secondBestTimeWidget, "");
                return;
            case 10020:
                if (QuestManager.hasActiveQuest()) {
                    // With weight 1, a strip minLevel + 4 px wide is filled behind the text at the
                    // widget's right edge.
                    if (widget.weight == 1) {
                        painter.setColor(4210752);
                        painter.fillRect(widget.drawX + widget.clipWidth - 4 - QuestManager.INSTANCE.minLevel, widget.drawY, QuestManager.INSTANCE.minLevel + 4, widget.clipHeight);
                    }
                    GameController.labelFont.drawWith(painter, QuestManager.INSTANCE.title, widget.drawX + widget.clipWidth - 4 - QuestManager.INSTANCE.maxLevel, 0 + widget.drawY, ChatStrings.FONT);
                    int y = 0 + (GameController.labelFont.cellHeight + 1);
                    int killAmount;
                    // A negative remainingSeconds leaves the timer line out, and the hints move up
                    // one row.
                    if ((killAmount = QuestManager.INSTANCE.remainingSeconds()) >= 0) {
                        String text = killAmount + "";
                        GameController.labelFont.drawWith(painter, text, widget.drawX + widget.clipWidth - 4 - GameController.labelFont.textWidth(text), y + widget.drawY, ChatStrings.FONT);
                        y += GameController.labelFont.cellHeight + 1;
                    }
                    for (int i = 0; i < QuestManager.INSTANCE.hints.length; i++) {
                        GameController.labelFont.drawWith(painter, QuestManager.INSTANCE.hints[i], widget.drawX + widget.clipWidth - 4 - QuestManager.INSTANCE.hintLevels[i], y + widget.drawY, ChatStrings.FONT);
                        y += GameController.labelFont.cellHeight + 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws each widget's own content, picked by priority. Widgets without a case, such as the
     * BattleScreen buttons, fall through to drawButtonLabel.
     */
    @Override
    public final void onPaintBackground(Widget widget, Painter painter) {
        switch (widget.priority) {
            case 10001: {
                int gw = GameController.bigFont.textWidth(Player.defaultInstance.title);
                GameController.bigFont.draw(painter, Player.defaultInstance.title, 1, (widget.clipHeight - GameController.bigFont.cellHeight) / 2);
                GameController.smallFont.draw(painter, Player.defaultInstance.nameText, gw + 1, 0);
                return;
            }
            case 10002:
                GameController.digitFont.draw(painter, formatPercent(), 1, 0);
                return;
            case 10003:
                GameController.digitFont.draw(painter, formatKills(), 1, 0);
                return;
            case 10004:
                GameController.digitFont.draw(painter, formatDeaths(), 1, 0);
                return;
            case 10005:
                GameController.digitFont.draw(painter, formatElapsed(), 1, 0);
                return;
            case 10006:
                GameController.digitFont.draw(painter, formatBestTime(), 1, 0);
                return;
            case 10007:
                GameController.smallFont.draw(painter, formatLevelTitle(), 1, 0);
                return;
            // Status: the event badge, the head icon 2 px after it, then the latency figure. The
            // figure is drawn in red digits as the idle time once 8000 ms have passed, and in
            // normal digits as the ping interval before that.
            case 10008: {
                String eventBadge = GameController.getEventBadge();
                int badgeWidth = GameController.digitFont.textWidth(eventBadge);
                GameController.digitFont.draw(painter, eventBadge, 1, 0);
                painter.drawAligned(AssetRegistry.headIcon, badgeWidth + 1 + 1, (widget.clipHeight - AssetRegistry.headIcon.getHeight()) / 2, 0);
                int startX = badgeWidth + 1 + 1 + AssetRegistry.headIcon.getWidth() + 1;
                if (this.idleTime < 0L) {
                    this.idleTime = GameUtils.currentTime - GameController.lastFrameTime;
                }
                if (this.idleTime >= 8000L) {
                    String latencyVal = String.valueOf(this.idleTime);
                    GameController.redDigitFont.draw(painter, latencyVal, startX + 1, 0);
                    break;
                }
                String latencyVal = String.valueOf(GameController.pingInterval);
                GameController.digitFont.draw(painter, latencyVal, startX + 1, 0);
                return;
            }
            // Slot icons: the base frame first, then the disabled icon for state 0 or below.
            // During a blink the icon is left out for 300 of every 800 ms, and state 2 uses the
            // select icon.
            case 10010: {
                painter.drawAligned(BattleScreen.slotIcons[0], 0, 0, 0);
                if (this.slotOneState <= 0) {
                    painter.drawAligned(AssetRegistry.postDisabledIcon, (widget.width - AssetRegistry.postDisabledIcon.getWidth()) / 2, (widget.height - AssetRegistry.postDisabledIcon.getHeight()) / 2, 0);
                    return;
                }
                if (this.slotOneBlink > 0 && this.slotOneBlink % 800 < 300) {
                    break;
                }
                Sprite maskedIcon = this.slotOneState == 2 ? AssetRegistry.post1SelectIcon : AssetRegistry.post1Icon;
                painter.drawAligned(maskedIcon, (widget.width - maskedIcon.getWidth()) / 2, (widget.height - maskedIcon.getHeight()) / 2, 0);
                return;
            }
            case 10011: {
                painter.drawAligned(BattleScreen.slotIcons[0], 0, 0, 0);
                if (this.slotTwoState <= 0) {
                    painter.drawAligned(AssetRegistry.postDisabledIcon, (widget.width - AssetRegistry.postDisabledIcon.getWidth()) / 2, (widget.height - AssetRegistry.postDisabledIcon.getHeight()) / 2, 0);
                    return;
                }
                painter.drawAligned(BattleScreen.slotIcons[0], 0, 0, 0);
                if (this.slotTwoBlink > 0 && this.slotTwoBlink % 800 < 300) {
                    break;
                }
                Sprite maskedIcon = this.slotTwoState == 2 ? AssetRegistry.post2SelectIcon : AssetRegistry.post2Icon;
                painter.drawAligned(maskedIcon, (widget.width - maskedIcon.getWidth()) / 2, (widget.height - maskedIcon.getHeight()) / 2, 0);
                return;
            }
            case 10012: {
                painter.drawAligned(BattleScreen.slotIcons[0], 0, 0, 0);
                if (this.slotThreeState <= 0) {
                    painter.drawAligned(AssetRegistry.postDisabledIcon, (widget.width - AssetRegistry.postDisabledIcon.getWidth()) / 2, (widget.height - AssetRegistry.postDisabledIcon.getHeight()) / 2, 0);
                    return;
                }
                if (this.slotThreeBlink > 0 && this.slotThreeBlink % 800 < 300) {
                    break;
                }
                Sprite maskedIcon = this.slotThreeState == 2 ? AssetRegistry.post3SelectIcon : AssetRegistry.post3Icon;
                painter.drawAligned(maskedIcon, (widget.width - maskedIcon.getWidth()) / 2, (widget.height - maskedIcon.getHeight()) / 2, 0);
                return;
            }
            case 10013: {
                painter.drawAligned(BattleScreen.slotIcons[0], 0, 0, 0);
                if (this.slotFourState <= 0) {
                    painter.drawAligned(AssetRegistry.postDisabledIcon, (widget.width - AssetRegistry.postDisabledIcon.getWidth()) / 2, (widget.height - AssetRegistry.postDisabledIcon.getHeight()) / 2, 0);
                    return;
                }
                if (this.slotFourBlink > 0 && this.slotFourBlink % 800 < 300) {
                    break;
                }
                Sprite maskedIcon = this.slotFourState == 2 ? AssetRegistry.post4SelectIcon : AssetRegistry.post4Icon;
                painter.drawAligned(maskedIcon, (widget.width - maskedIcon.getWidth()) / 2, (widget.height - maskedIcon.getHeight()) / 2, 0);
                return;
            }
            // Skill rows: a name, then a bar from the numbers in columns 1 and 2, 25 px apart.
            // Integer.parseInt throws NumberFormatException for a non-numeric cell, and it is not
            // caught here.
            case 10014: {
                String[][] pRows;
                int y;
                int row;
                synchronized (Player.defaultInstance.lock) {
                    pRows = Player.defaultInstance.table;
                    y = 0;
                    row = 0;
                }
                for (; row < pRows.length; row++) {
                    int rowY = y + 12 - GameController.smallFont.cellHeight / 2;
                    GameController.smallFont.draw(painter, pRows[row][0], 0, rowY);
                    GameController.drawSkillRow(painter, 2, rowY + GameController.smallFont.cellHeight + 1, 40, 2,
                            Integer.parseInt(pRows[row][1]), Integer.parseInt(pRows[row][2]), true);
                    y += 25;
                }
                return;
            }
            // Minimap: the 2 px per cell image is built once into map.renderer and reused. Within
            // each cell, the last decoration with a minimap colour of 0 or more replaces the base
            // tile colour.
            case 10015: {
                TileMap map;
                if ((map = GameController.currentMap).renderer == null && map.bounds != null) {
                    map.renderer = Sprite.createBlank(map.bounds[0], map.bounds[1]);
                    Painter minimapPainter = map.renderer.createPainter();
                    for (int x = 0; x < map.width; x++) {
                        for (int y = 0; y < map.height; y++) {
                            TileItem[] links = map.tiles[x][y].itemsByCell;
                            int color = GameController.tileSets[map.tiles[x][y].baseTile].minimapColor;
                            for (TileItem link : links) {
                                if (link.type >= 0 && GameController.decorations[link.type].minimapColor >= 0) {
                                    color = GameController.decorations[link.type].minimapColor;
                                }
                            }
                            minimapPainter.setColor(color);
                            minimapPainter.fillRect(x << 1, y << 1, 2, 2);
                        }
                    }
                }
                painter.drawAligned(GameController.currentMap.renderer, 0, 0, 0);
                // Active enemies are coloured by level: level 0 has its own colour, and other
                // colours mark enemies maxOffset or more levels above the hero or minOffset or
                // more below.
                for (int i = 0; i < GameController.mapRenderer.enemies.length; i++) {
                    Enemy actor;
                    if ((actor = GameController.mapRenderer.enemies[i]).active) {
                        int mx = actor.x / Viewport.width << 1;
                        int my = actor.y / Viewport.height << 1;
                        if (actor.level == 0) {
                            painter.setColor(2651681);
                        } else {
                            int color = 11865875;
                            int levelGap;
                            if ((levelGap = actor.level - Player.defaultInstance.level) >= 0 && levelGap >= GameController.maxOffset) {
                                color = 9842175;
                            }
                            if (levelGap < 0 && -levelGap >= GameController.minOffset) {
                                color = 14660356;
                            }
                            painter.setColor(color);
                        }
                        painter.fillRect(mx, my, 2, 2);
                    }
                }
                painter.setColor(35524);
                if (SpriteTable.instance.version == GameController.currentMap.id) {
                    for (int i = 0; i < SpriteTable.instance.sprites.size(); i++) {
                        game.sprite.Sprite unit;
                        if ((unit = (game.sprite.Sprite) SpriteTable.instance.sprites.elementAt(i)).x >= 0) {
                            painter.fillRect(unit.x / Viewport.width << 1, unit.y / Viewport.height << 1, 2, 2);
                        }
                    }
                }
                // The hero is a 5 by 5 square centred on its cell with a cross on top.
                int px = Player.defaultInstance.x / Viewport.width << 1;
                int py = Player.defaultInstance.y / Viewport.height << 1;
                painter.setColor(16772352);
                painter.fillRect(px - 2, py - 2, 5, 5);
                painter.setColor(16711680);
                painter.drawLine(px, py - 2, px, py + 2);
                painter.drawLine(px - 2, py, px + 2, py);
                // Bob offset for the animated markers, cycling every 2.7 s.
                long floatOffset = GameUtils.currentTime % 2700L;
                int floatTick = 0;
                long rest;
                // Bob offsets within the 2700 ms cycle: 0 up to 1900 ms, -1 to 2000, -2 to 2200,
                // -1 to 2300, 0 to 2500, and -1 to 2700.
                if ((rest = floatOffset - 1900L) < 0L) {
                    floatTick = 0;
                } else if ((rest = rest - 100L) < 0L) {
                    floatTick = -1;
                } else if ((rest = rest - 200L) < 0L) {
                    floatTick = -2;
                } else if ((rest = rest - 100L) < 0L) {
                    floatTick = -1;
                } else if ((rest = rest - 200L) < 0L) {
                    floatTick = 0;
                } else if (rest - 200L < 0L) {
                    floatTick = -1;
                }
                for (int i = 0; i < GameController.currentMap.zones.length; i++) {
                    StrategyTable point;
                    // Zones of kind 4 and 2 mark their map object on the minimap; only kind 4
                    // bobs.
                    if ((point = GameController.currentMap.zones[i]).kind == 4 || point.kind == 2) {
                        MapObject marked = GameController.currentMap.sprites[point.revision];
                        int itemLeft = (marked.tileX << 1) + 1;
                        int itemTop = (marked.tileY << 1) + 1;
                        painter.drawAligned(point.kind == 4 ? AssetRegistry.loadingSmoke0 : AssetRegistry.loadingSmoke1, itemLeft, itemTop + (point.kind == 4 ? floatTick : 0), 3);
                    }
                }
                return;
            }
            case 10016:
                GameController.drawBar(painter, 0, 0, 125, 8, Player.defaultInstance.energy, Player.defaultInstance.maxEnergy);
                return;
            case 10019:
                // The knob is drawn at the centre unless it is being dragged.
                drawJoystick(painter, this.joystickX, this.joystickY, this.joystickRadius, this.joystickDragging ? this.knobX : this.joystickX, this.joystickDragging ? this.knobY : this.joystickY);
                return;
            // Battle list: a row is highlighted when either side is ready, and the opponent's
            // label is centred using the width stored in layoutWidgets.
            case 10021:
                try {
                    int itemCount = Math.min(3, Player.defaultInstance.entries.size());
                    int y = 0;
                    for (int i = 0; i < itemCount; i++) {
                        BattleMatch battleset;
                        if ((battleset = (BattleMatch) Player.defaultInstance.entries.elementAt(i)).attacker.ready || battleset.defender.ready) {
                            painter.setColor(2651681);
                            painter.fillRect(0, y, widget.clipWidth, GameController.smallFont.cellHeight);
                        }
                        BattleSide side = battleset.opponentOf(Player.defaultInstance.id);
                        GameController.smallFont.draw(painter, side.getLabel(), (widget.clipWidth - this.itemWidths[i]) / 2, y);
                        y += GameController.smallFont.cellHeight + 1;
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            // Message list: messages with bnOut false are highlighted, and each text is centred
            // using the width stored in layoutWidgets.
            case 10022:
                try {
                    int questCount = Math.min(3, MessageQueue.INSTANCE.size());
                    Vector vector = MessageQueue.INSTANCE.getMessages();
                    int y = 0;
                    for (int i = 0; i < questCount; i++) {
                        Message message;
                        if (!(message = (Message) vector.elementAt(i)).bnOut) {
                            painter.setColor(11865875);
                            painter.fillRect(0, y, widget.clipWidth, GameController.smallFont.cellHeight);
                        }
                        GameController.smallFont.draw(painter, message.getDisplayText(), (widget.clipWidth - this.questWidths[i]) / 2, y);
                        y += GameController.smallFont.cellHeight + 1;
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            default:
                BattleScreen.drawButtonLabel(widget, painter, "", "",
                        "", GameController.smallFont, MessageOverlay.instance.delay);
                break;
        }
    }

    /**
     * Handles a tap on a widget by priority. Buttons 10 and 12 act as the left soft key and 11 as
     * the right; the HUD ids open menus, shops or chat actions, and the slot taps work only while
     * the slot is enabled.
     */
    @Override
    public final void onChanged(Widget widget) {
        switch (widget.priority) {
            case 10:
            case 12:
                onLeftSoftPressed();
                break;
            case 11:
                onRightSoftPressed();
                return;
            case 10001:
            case 10002:
                MessageOverlay.instance.forceRedraw = true;
                new GameMenu().nextLevel();
                return;
            // The shop choice depends on crystals: with none, a crystal prompt opens; otherwise
            // the gold shop opens.
            case 10003:
                if (Player.defaultInstance.crystals <= 0) {
                    ShopScreen.promptCrystalsWithCancel(null, null, 1);
                    return;
                }
                new ShopScreen(106, -2, "1|1").openGoldShop(true);
                return;
            case 10004:
                MessageOverlay.instance.forceRedraw = true;
                MenuController.instance.openMenu(37);
                return;
            case 10005:
                MessageOverlay.instance.forceRedraw = true;
                MenuController.instance.openMenu(92);
                return;
            case 10006:
                return;
            case 10007:
                MessageOverlay.instance.forceRedraw = true;
                new GameMenu().hideMenu();
                return;
            case 10008:
                return;
            case 10010:
                if (this.slotOneState > 0) {
                    onKey3Pressed();
                    return;
                }
                break;
            case 10011:
                if (this.slotTwoState > 0) {
                    MessageOverlay.instance.forceRedraw = true;
                    MenuController.instance.openMenu(59);
                    return;
                }
                break;
            case 10012:
                if (this.slotThreeState > 0) {
                    MessageOverlay.instance.forceRedraw = true;
                    ChatManager.INSTANCE.dismissOffer();
                    return;
                }
                break;
            case 10013:
                if (this.slotFourState > 0) {
                    MessageOverlay.instance.forceRedraw = true;
                    ChatManager.INSTANCE.cancelOfferPending();
                    return;
                }
                break;
            case 10014:
                MessageOverlay.instance.forceRedraw = true;
                MenuController.instance.openMenu(87);
                return;
            case 10015:
                switch (GameController.inputMode) {
                    case 4:
                        return;
                    default:
                        MessageOverlay.instance.forceRedraw = true;
                        new GameMenu().hideMenu();
                        return;
                }
            case 10016:
                return;
            case 10020:
                MessageOverlay.instance.forceRedraw = true;
                MenuController.instance.openMenu(199);
                return;
            // With exactly one battle the deal starts directly; with several, menu 245 opens to
            // choose.
            case 10021:
                try {
                    if (Player.defaultInstance.entries.size() > 0) {
                        if (Player.defaultInstance.entries.size() == 1) {
                            BattleMatch set = (BattleMatch) Player.defaultInstance.entries.elementAt(0);
                            TradeMenu.INSTANCE.startDeal(set.matchNumber, -1, -2);
                            break;
                        }
                        MessageOverlay.instance.forceRedraw = true;
                        MenuController.instance.openMenu(245);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            // With exactly one message its duel starts directly; with several, DuelMenu.hideMenu
            // is called.
            case 10022:
                try {
                    if (MessageQueue.INSTANCE.size() > 0) {
                        if (MessageQueue.INSTANCE.size() == 1) {
                            Message message = (Message) MessageQueue.INSTANCE.getMessages().elementAt(0);
                            MessageOverlay.instance.forceRedraw = true;
                            new DuelMenu(-1, -1, "").startDuel(message.senderId, message.text, message.bnOut, false);
                            break;
                        }
                        MessageOverlay.instance.forceRedraw = true;
                        DuelMenu.hideMenu();
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Switches to input mode 1 before the switch, so a key press always takes the keyboard path
     * and sets key 3 (down). The other keys use 1 for right, 5 for left and 7 for up.
     */
    @Override
    public final void onDownPressed() {
        GameController.inputMode = 1;
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.pressedKeys[3] = true;
                return;
        }
    }

    @Override
    public final void onLeftPressed() {
        GameController.inputMode = 1;
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.pressedKeys[5] = true;
                return;
        }
    }

    @Override
    public final void onRightPressed() {
        GameController.inputMode = 1;
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.pressedKeys[1] = true;
                return;
        }
    }

    @Override
    public final void onUpPressed() {
        GameController.inputMode = 1;
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.pressedKeys[7] = true;
                return;
        }
    }

    /**
     * Opens menu 0. In mode 4 it always does so; in other modes only while the hero is idle, and
     * the key target is reset first.
     */
    @Override
    public final void onFirePressed() {
        switch (GameController.inputMode) {
            case 4:
                resetMovement();
                MessageOverlay.instance.forceRedraw = false;
                MenuController.instance.openMenu(0);
                return;
            default:
                if (Player.defaultInstance.isIdle()) {
                    resetMovement();
                    this.movePath.reset();
                    MessageOverlay.instance.forceRedraw = false;
                    MenuController.instance.openMenu(0);
                }
                return;
        }
    }

    /**
     * Ignored in mode 4, which leaves the key flag as it is until resetMovement clears it.
     */
    @Override
    public final void onDownReleased() {
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.pressedKeys[3] = false;
                return;
        }
    }

    @Override
    public final void onLeftReleased() {
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.pressedKeys[5] = false;
                return;
        }
    }

    @Override
    public final void onRightReleased() {
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.pressedKeys[1] = false;
                return;
        }
    }

    @Override
    public final void onUpReleased() {
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.pressedKeys[7] = false;
                return;
        }
    }

    @Override
    public final void onFireReleased() {
    }

    /**
     * Behaves exactly like onFirePressed.
     */
    @Override
    public final void onLeftSoftPressed() {
        switch (GameController.inputMode) {
            case 4:
                resetMovement();
                MessageOverlay.instance.forceRedraw = false;
                MenuController.instance.openMenu(0);
                return;
            default:
                if (Player.defaultInstance.isIdle()) {
                    resetMovement();
                    this.movePath.reset();
                    MessageOverlay.instance.forceRedraw = false;
                    MenuController.instance.openMenu(0);
                }
                return;
        }
    }

    /**
     * With a nearest enemy, a fight starts only if a path exists and its length minus the hero's
     * reach is at most one cell diagonal; otherwise a distance message shows for 3000 ms. Without
     * one, it behaves as the left soft key.
     */
    @Override
    public final void onRightSoftPressed() {
        if (this.movePath.nearestId >= 0) {
            short px = GameController.mapRenderer.enemies[this.movePath.nearestId].x;
            short py = GameController.mapRenderer.enemies[this.movePath.nearestId].y;
            int distance;
            if ((distance = GameController.currentMap.findTarget(Player.defaultInstance.x, Player.defaultInstance.y, px, py, true)) < 0 || distance - Player.defaultInstance.reach > Viewport.diagonal) {
                MessageOverlay.instance.showMessageFor("Далеко, подойдите ближе", 3000);
                return;
            }
            NetworkFacade.createFightWithMob(this.movePath.nearestId);
        } else {
            onLeftSoftPressed();
        }
    }

    @Override
    public final void onKey1Pressed() {
        MessageOverlay.instance.forceRedraw = true;
        MenuController.instance.openMenu(37);
    }

    /**
     * Heroes below level 2 get a message for 3000 ms instead.
     */
    @Override
    public final void onKey3Pressed() {
        if (Player.defaultInstance.level < 2) {
            MessageOverlay.instance.showMessageFor("Нужно быть уровня 2", 3000);
            return;
        }
        MessageOverlay.instance.forceRedraw = true;
        ChatManager.INSTANCE.cancelZonePending();
    }

    @Override
    public final void clearScreen() {
        MessageOverlay.instance.forceRedraw = true;
        MenuController.instance.openMenu(70);
    }

    /**
     * Re-enables PacketWriter when key 3 is released.
     */
    @Override
    public final void onKey3Released() {
        PacketWriter.setEnabled(true);
    }

    @Override
    public final void onKey0Pressed() {
        new ItemMenu().refreshSlots(true, true);
    }

    @Override
    public final void onKey7Pressed() {
        MessageOverlay.instance.forceRedraw = true;
        MenuController.instance.openMenu(4);
    }

    @Override
    public final void onKey9Pressed() {
        MessageOverlay.instance.forceRedraw = true;
        MenuController.instance.openMenu(58);
    }

    @Override
    public final void onKey7Released() {
    }

    @Override
    public final void onKey9Released() {
    }

    @Override
    public final void onLeftSoftReleased() {
    }

    @Override
    public final void onRightSoftReleased() {
    }

    @Override
    public final void onKeyStarPressed() {
    }

    @Override
    public final void onKeyPoundPressed() {
    }

    /**
     * Outside mode 4, gaining focus stops all key, path, tap and joystick movement so no held
     * input carries over.
     */
    @Override
    public final void onFocus() {
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                resetMovement();
                this.tapFollowing = false;
                this.joystickActive = false;
                this.joystickDragging = false;
                return;
        }
    }

    /**
     * Always reports busy.
     */
    @Override
    public final boolean isBusy() {
        return true;
    }

    @Override
    public final void onScroll(int keyCode) {
    }

    @Override
    public final void onPointerPressed(int x, int y) {
    }

    /**
     * Passes the position to the widget list's onPress.
     */
    @Override
    public final void onPointerDragged(int x, int y) {
        if (MessageOverlay.instance.timers.onPress(x, y)) {
            return;
        }
    }

    /**
     * Passes the position to the widget list's onDrag.
     */
    @Override
    public final void onPointerReleased(int x, int y) {
        MessageOverlay.instance.timers.onDrag(x, y);
    }

    @Override
    public final void onDragStart() {
    }

    @Override
    public final void onDragEnd() {
    }

    /**
     * Treated as the end of a touch: the widget list gets onRelease. In modes 0 to 3 joystick and
     * tap-following end, and movement is cleared only when the joystick was in use.
     */
    @Override
    public final void onPointerMoved(int x, int y) {
        MessageOverlay.instance.timers.onRelease(x, y);
        switch (GameController.inputMode) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (this.joystickActive || this.joystickDragging) {
                    this.joystickActive = false;
                    this.joystickDragging = false;
                    resetMovement();
                }
                this.tapStarted = false;
                this.tapFollowing = false;
                break;
            default:
                break;
        }
    }

    /**
     * A tap on the map widget. In modes 0 to 3 it requests the unit under the finger. In mode 4 it
     * sets the active path from the pending plan of the press, or walks to the tapped point.
     */
    @Override
    public final void onScrolled(Widget widget, int dx, int dy) {
        switch (widget.priority) {
            case 10017:
                switch (GameController.inputMode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        tapUnitAt(dx, dy);
                        return;
                    case 4: {
                        PathFollower nav = this.navigator;
                        // The tap position is a screen position; adding the camera offset gives
                        // world coordinates, cut to short.
                        short tx = (short) (GameController.mapViewport.getX() + dx);
                        short ty = (short) (GameController.mapViewport.getY() + dy);
                        nav.clearPath();
                        Selection pressed;
                        // A pending plan with any target set is copied into a new active path, and
                        // its goal replaces the tap point.
                        if (nav.pendingPath != null && !((pressed = nav.pendingPath).index == -1 && pressed.frameIndex == -1 && pressed.xOffset == -1 && pressed.yOffset == -1)) {
                            nav.activePath = new Selection();
                            PathFollower.copyPlan(nav.activePath, nav.pendingPath);
                            short goalX = tx;
                            short goalY = ty;
                            // Goals are the object's position, the enemy's position (also stored
                            // in lastX and lastY), or the centre of an exit cell. With leftIndex
                            // 3, width 32 and halfWidth 16, goalX is 112. A unit target opens a
                            // dialog or sends a request instead of walking, and clears the active
                            // path.
                            if (nav.activePath.xOffset >= 0) {
                                goalX = GameController.currentMap.sprites[nav.activePath.xOffset].pixelX;
                                goalY = GameController.currentMap.sprites[nav.activePath.xOffset].pixelY;
                            } else if (nav.activePath.frameIndex >= 0) {
                                Enemy enemy = GameController.mapRenderer.enemies[nav.activePath.frameIndex];
                                goalX = enemy.x;
                                goalY = enemy.y;
                                nav.lastX = goalX;
                                nav.lastY = goalY;
                            } else if (nav.activePath.index >= 0 && nav.activePath.target != null) {
                                try {
                                    if (nav.activePath.target.kind == 1) {
                                        NetworkFacade.showOpponentDialog(nav.activePath.index);
                                    } else {
                                        GameController.sendRequestCode(nav.activePath.index, 0);
                                    }
                                } catch (Exception e) {
                                    MessageOverlay.instance.showMessage("Произошла ошибка!");
                                    e.printStackTrace();
                                }
                                nav.activePath = null;
                            } else if (nav.activePath.yOffset >= 0) {
                                goalX = (short) (nav.activePath.leftIndex * Viewport.width + Viewport.halfWidth);
                                goalY = (short) (nav.activePath.rightIndex * Viewport.height + Viewport.halfHeight);
                            }
                            if (nav.activePath != null) {
                                nav.updatePath(goalX, goalY);
                            }
                        } else {
                            // A plain tap walks to the point and drops a marker at the last path
                            // point, or at the tap when the path is empty, anchored by the
                            // sprite's half width and frame height.
                            nav.updatePath(tx, ty);
                            AnimSprite marker = AssetRegistry.unitInfos[8];
                            short[] point = nav.pathFinder.points.size() > 0 ? (short[]) nav.pathFinder.points.elementAt(nav.pathFinder.points.size() - 1)
                                    : new short[]{tx, ty};
                            MessageOverlay.instance.addListener(new Bullet((short) (point[0] - marker.halfWidth), (short) (point[1] - marker.frameHeight), point[1], marker));
                        }
                        // The pending plan is used once per tap.
                        nav.pendingPath = null;
                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Sends a request for the unit under the screen point and returns true when there is one, even
     * if sending failed and was printed.
     */
    private boolean tapUnitAt(int mx, int my) {
        int unitId;
        if ((unitId = pickAt(GameController.mapViewport.getX() + mx, GameController.mapViewport.getY() + my).index) >= 0) {
            try {
                GameController.sendRequestCode(unitId, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Hit-tests a world point against the render list. Units need a strict bounds hit on a pixel
     * that is not transparent, enemies are checked only when flipped, and the hero marker sets
     * active. A later match in list order replaces an earlier one of the same kind. Object, edge
     * and cell indexes are always filled in.
     */
    private Selection pickAt(int mx, int my) {
        Selection result = new Selection();
        if (this.renderList.head != null) {
            Actor2 o = this.renderList.head;
            do {
                if (o instanceof CellSprite) {
                    if (SpriteTable.instance.version == GameController.currentMap.id) {
                        int unitIndex = ((CellSprite) o).index;
                        short px = o.x;
                        short py = o.y;
                        game.sprite.Sprite unit;
                        int[] bounds = (unit = (game.sprite.Sprite) SpriteTable.instance.sprites.elementAt(unitIndex)).frameData.getExtents(unit.direction);
                        if (mx > px - bounds[0] && mx < px + bounds[1] && my > py - bounds[2] && my < py + bounds[3]
                                && !unit.frameData.isTransparentAt(mx - px, my - py, unit.direction, unit.motion, unit.elapsed, true, false, 0, false)) {
                            result.index = unit.spriteId;
                            result.target = unit;
                        }
                    }
                } else if (o instanceof Item) {
                    short enemyIndex = ((Item) o).spriteIndex;
                    short px = o.x;
                    short py = o.y;
                    Enemy enemy;
                    if ((enemy = GameController.mapRenderer.enemies[enemyIndex]).flipped) {
                        int[] bounds = ObjectTable.getBounds(enemy.frameId, enemy.frameSet, enemy.facing);
                        // An enemy hit needs the inclusive bounds and then either a point in the
                        // tile-sized box at its feet or a frame pixel the ObjectTable rejects.
                        if (mx >= px - bounds[0] && mx <= px + bounds[1] && my >= py - bounds[2] && my <= py + bounds[3]
                                && (mx >= px - Viewport.tileSize && mx <= px + Viewport.tileSize && my >= py - Viewport.spacing && my <= py
                                || !ObjectTable.canMove(mx - px, my - py, enemy.frameId, enemy.frameSet, enemy.facing, 0, 0, false))) {
                            result.frameIndex = enemyIndex;
                        }
                    }
                } else if (o instanceof Marker) {
                    short px = o.x;
                    short py = o.y;
                    int[] bounds = Player.defaultInstance.stats.getExtents(Player.defaultInstance.moveMode);
                    if (mx >= px - bounds[0] && mx <= px + bounds[1] && my >= py - bounds[2] && my <= py + bounds[3]
                            && (mx >= px - Viewport.tileSize && mx <= px + Viewport.tileSize && my >= py - Viewport.spacing && my <= py
                            || !Player.defaultInstance.stats.isTransparentAt(mx - px, my - py, Player.defaultInstance.moveMode,
                            Player.defaultInstance.isMoving() ? Motion.MOVING : Motion.IDLE, Player.defaultInstance.idleTime, true, false, 0, false))) {
                        result.active = true;
                    }
                }
            } while ((o = o.poolNext) != null);
        }
        result.xOffset = GameController.currentMap.spriteAt(mx, my, true);
        result.yOffset = GameController.currentMap.edgeOf(mx, my);
        // Cell indexes are clamped to the map, so mx = -5 becomes -1 through floorDiv and then 0.
        result.leftIndex = Math.min(Math.max(0, (int) MathUtil.floorDiv((long) mx, (long) Viewport.width)), GameController.currentMap.width - 1);
        result.rightIndex = Math.min(Math.max(0, (int) MathUtil.floorDiv((long) my, (long) Viewport.height)), GameController.currentMap.height - 1);
        return result;
    }

    /**
     * Builds the highlight for a selection, trying the object, the exit cell, the enemy and the
     * unit target in that order, and returning null when none is set. Bounds shrink by 2 px on
     * each side, and the style is 3 or 4 when active and 2 otherwise. A unit hitbox uses 0 when
     * inactive, 1 for alternate and 2 otherwise.
     */
    public static Dust toDust(Selection selection, boolean active, boolean alternate) {
        if (selection.xOffset != -1 && selection.xOffset < GameController.currentMap.sprites.length) {
            MapObject item;
            int[] bounds = (item = GameController.currentMap.sprites[selection.xOffset]).getBounds(GameController.currentMap);
            return new Dust(item.pixelX, (short) (item.pixelY + item.height), (short) (GameController.currentMap.pixelHeight + Viewport.height), bounds[0] - 2, bounds[1] - 2, bounds[3] - 2,
                    bounds[2] - 2, active ? 3 : 2);
        }
        if (selection.yOffset != -1) {
            return new Dust((short) (selection.leftIndex * Viewport.width + Viewport.halfWidth), (short) (selection.rightIndex * Viewport.height + Viewport.halfHeight), (short) (GameController.currentMap.pixelHeight + Viewport.height), Viewport.halfWidth - 2,
                    Viewport.halfWidth - 2, Viewport.halfHeight - 2, Viewport.halfHeight - 2, active ? 3 : 2);
        }
        Enemy enemy;
        if (selection.frameIndex != -1 && selection.frameIndex < GameController.mapRenderer.enemies.length && (enemy = GameController.mapRenderer.enemies[selection.frameIndex]) != null) {
            int[] bounds = ObjectTable.getBounds(enemy.frameId, enemy.frameSet, enemy.facing);
            return new Dust(enemy.x, enemy.y, (short) (GameController.currentMap.pixelHeight + Viewport.height), bounds[0] - 2, bounds[1] - 2, bounds[3] - 2, bounds[2] - 2, active ? 4 : 2);
        }
        if (selection.target != null) {
            return selection.target.createHitbox(!active ? 0 : alternate ? 1 : 2, GameController.currentMap);
        }
        return null;
    }

    /**
     * Dragging on the minimap in mode 4 centres the camera on the matching world point. Minimap
     * pixels are half cells, so dx = 10 with a 32 px cell gives 10 * 16 + 16 = 176. A drag on the
     * joystick widget moves the knob, clamped to the radius.
     */
    @Override
    public final void onScrollEnd(Widget widget, int dx, int dy, boolean up) {
        switch (widget.priority) {
            case 10015:
                switch (GameController.inputMode) {
                    case 4:
                        GameController.mapViewport.setCenter(dx * Viewport.width / 2 + Viewport.halfWidth, dy * Viewport.height / 2 + Viewport.halfHeight);
                        this.navigator.clearPath();
                        return;
                    default:
                        return;
                }
            case 10019:
                this.joystickDragging = true;
                this.knobX = dx;
                this.knobY = dy;
                clampKnob();
                return;
            default:
                break;
        }
    }

    // Keeps the joystick knob inside the joystick radius.
    private void clampKnob() {
        int dx = this.knobX - this.joystickX;
        int dy = this.knobY - this.joystickY;
        int distSq = dx * dx + dy * dy;
        if (distSq > this.joystickRadius * this.joystickRadius) {
            // The knob is moved back along the same direction to the radius. Offset (60, 80) is
            // 100 px away, so with radius 48 it becomes (28, 38), because integer division rounds
            // toward zero.
            int dist = (int) MathUtil.integerSqrt((long) distSq);
            int radius = this.joystickRadius;
            this.knobX = this.joystickX + dx * radius / dist;
            this.knobY = this.joystickY + dy * radius / dist;
        }
    }

    /**
     * A drag on the map. Mode 0 moves the floating joystick, mode 1 updates the followed point
     * after a press on empty ground, and mode 4 pans the camera against the drag and drops the
     * path. A drag on the joystick widget moves its knob.
     */
    @Override
    public final void onBoundsChanged(Widget widget, int dx, int dy, int x, int y) {
        switch (widget.priority) {
            case 10017:
                switch (GameController.inputMode) {
                    case 0: {
                        if (!this.joystickActive) {
                            this.joystickActive = true;
                        }
                        this.knobX = x;
                        this.knobY = y;
                        int distSq = (this.knobX - this.joystickX) * (this.knobX - this.joystickX) + (this.knobY - this.joystickY) * (this.knobY - this.joystickY);
                        int radiusSq = this.joystickRadius * this.joystickRadius;
                        // The joystick centre follows the finger once it leaves the radius.
                        if (distSq > radiusSq) {
                            // The centre moves toward the knob by the offset times (distSq -
                            // radiusSq) / distSq, computed in long to avoid int overflow. A knob
                            // 96 px right gives 9216 and 2304, so the centre moves 72 px and the
                            // knob ends 24 px from it.
                            this.joystickX = (int) ((long) (this.knobX - this.joystickX) * (distSq - radiusSq) / distSq + this.joystickX);
                            this.joystickY = (int) ((long) (this.knobY - this.joystickY) * (distSq - radiusSq) / distSq + this.joystickY);
                        }
                        break;
                    }
                    case 1:
                        if (this.tapStarted) {
                            this.tapFollowing = true;
                            this.tapX = x;
                            this.tapY = y;
                            return;
                        }
                        break;
                    case 4: {
                        Camera camera = GameController.mapViewport;
                        camera.setCenter(camera.getTargetX() - dx, GameController.mapViewport.getTargetY() - dy);
                        this.navigator.clearPath();
                        return;
                    }
                    default:
                        break;
                }
                return;
            case 10019:
                this.joystickDragging = true;
                this.knobX = x;
                this.knobY = y;
                clampKnob();
                break;
            default:
                break;
        }
    }

    /**
     * In mode 4 this pans the camera while the hero is idle; while it moves, the widget's scroll
     * is reset instead.
     */
    @Override
    public final void onSizeChanged(Widget widget, int dx, int dy) {
        switch (widget.priority) {
            case 10017:
                switch (GameController.inputMode) {
                    case 4:
                        if (Player.defaultInstance.isIdle()) {
                            Camera camera = GameController.mapViewport;
                            camera.setCenter(camera.getTargetX() - dx, GameController.mapViewport.getTargetY() - dy);
                            return;
                        }
                        widget.resetScroll();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * A press on the map sets inputMode to 4 before the switch, so the mode 4 branch runs: the
     * pick becomes the pending plan and is copied into selection for highlighting. A press on the
     * minimap in mode 4 marks it as dragged.
     */
    @Override
    public final void onMoved(Widget widget, int dx, int dy) {
        switch (widget.priority) {
            case 10015:
                switch (GameController.inputMode) {
                    case 4:
                        this.dragActive = true;
                        return;
                    default:
                        return;
                }
            case 10017:
                GameController.inputMode = 4;
                switch (GameController.inputMode) {
                    case 0:
                        this.selection.clear();
                        this.selection.index = pickAt(GameController.mapViewport.getX() + dx, GameController.mapViewport.getY() + dy).index;
                        this.joystickX = dx;
                        this.joystickY = dy;
                        break;
                    case 1:
                        this.selection.clear();
                        this.selection.index = pickAt(GameController.mapViewport.getX() + dx, GameController.mapViewport.getY() + dy).index;
                        if (this.selection.index < 0) {
                            this.tapStarted = true;
                            this.tapFollowing = true;
                            this.tapX = dx;
                            this.tapY = dy;
                            return;
                        }
                        break;
                    case 4:
                        this.navigator.pendingPath = pickAt(GameController.mapViewport.getX() + dx, GameController.mapViewport.getY() + dy);
                        PathFollower.copyPlan(this.selection, this.navigator.pendingPath);
                        return;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Ends a minimap drag in mode 4 and clears the selection after a map gesture.
     */
    @Override
    public final void onShown(Widget widget) {
        switch (widget.priority) {
            case 10015:
                switch (GameController.inputMode) {
                    case 4:
                        this.dragActive = false;
                        return;
                    default:
                        return;
                }
            case 10017:
                this.selection.clear();
                return;
            default:
                break;
        }
    }

    /**
     * Clears the selection, and in mode 4 also the pending plan, so a cancelled press leaves
     * nothing to act on.
     */
    @Override
    public final void onHidden(Widget widget) {
        switch (widget.priority) {
            case 10017:
                switch (GameController.inputMode) {
                    case 4:
                        this.selection.clear();
                        this.navigator.pendingPath = null;
                        return;
                    default:
                        this.selection.clear();
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Same clearing as onHidden for the map widget.
     */
    @Override
    public final void onInsetsChanged(Widget widget, int dx, int dy) {
        switch (widget.priority) {
            case 10017:
                switch (GameController.inputMode) {
                    case 4:
                        this.selection.clear();
                        this.navigator.pendingPath = null;
                        return;
                    default:
                        this.selection.clear();
                        return;
                }
            default:
                break;
        }
    }

    @Override
    public final void onWidthChanged(Widget widget, int direction) {
    }

    @Override
    public final void onHeightChanged(Widget widget, int direction) {
    }

    @Override
    public final void onXSettled(Widget widget) {
    }

    @Override
    public final void onYChanged(Widget widget, int achieved) {
    }

    @Override
    public final void onYSettled(Widget widget) {
    }

    /**
     * Runs when a slide animation ends and applies the visibility that layoutWidgets decided for
     * that widget.
     */
    @Override
    public final void onDetached(Widget widget) {
        switch (widget.priority) {
            case 10003:
                this.killsWidget.focusable = this.prevVisibleA;
                return;
            case 10004:
                this.deathsWidget.focusable = this.prevVisibleB;
                return;
            case 10005:
                this.bestTimeWidget.focusable = this.prevVisibleC;
                return;
            case 10006:
                this.secondBestTimeWidget.focusable = this.prevVisibleD;
                return;
            case 10015:
                this.minimapWidget.focusable = this.prevVisibleE;
                break;
            default:
                break;
        }
    }

    /**
     * Reports the usable vertical range: from 2 px down to 2 px above the status bar, or above the
     * bottom button row when the bar is hidden.
     */
    @Override
    public final void fillRange(int[] range) {
        range[0] = 2;
        range[1] = (this.statusBarWidget.focusable ? this.statusBarWidget.localY : GameController.mainViewport.getHeight() - BattleScreen.paddedHeight(GameController.smallFont, MessageOverlay.instance.delay)) - 2;
    }
}
