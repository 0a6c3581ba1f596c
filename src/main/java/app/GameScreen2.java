package app;

import app.core.AnimSprite;
import app.core.BitmapFont;
import app.core.Camera;
import app.core.GameUtils;
import app.core.MathUtil;
import app.core.Pair;
import app.game.Callbacks;
import app.game.CellSprite;
import game.Decoration;
import game.DoorState;
import app.game.Enemy;
import game.EnemySprite;
import game.Item;
import app.game.MapObject;
import app.game.Marker;
import game.MoveController;
import app.game.ObjectTable;
import app.game.Player;
import app.game.SpriteList;
import app.game.Tile;
import game.TileLink;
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
import game.sprite.Unit;
import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;
import app2.Battle;
import app2.NetworkFacade;
import app.message.Message;
import app.message.MessageQueue;
import text.ChatStrings;
import ui.BattleScreen;
import app.anim.MenuController;
import app.anim.Widget;
import app.anim.WidgetListener;
import ui.WidgetStyle;
import app.clan.DuelMenu;
import app.clan.GameMenu;
import app.clan.ItemMenu;
import app.clan.PacketWriter;
import app.clan.ShopScreen;
import app.clan.TradeMenu;

import java.util.Vector;

public final class GameScreen2 implements State, WidgetListener, Callbacks {
    private static int[][] slotFactors = {};
    public static boolean screenFlag = false;
    public boolean transitioning = false;
    /** True while the map is being (re)loaded from the server; the world sync waits meanwhile. */
    public static volatile boolean running = false;
    private boolean overlayShown = false;
    public boolean enabled = false;
    private boolean suspended = false;
    private Vector events = new Vector();
    private int tickAccumulator = 0;
    private final Object lock = new Object();
    private int viewHeight = 0;
    private int viewWidth = 0;
    private long idleTime = -1L;
    private long lastClock;
    private Selection selection = new Selection();
    private int weatherTimer;
    private int slotOneState = 0;
    private int slotTwoState = 0;
    private int slotThreeState = 0;
    private int slotFourState = 0;
    private int slotOneBlink = 0;
    private int slotTwoBlink = 0;
    private int slotThreeBlink = 0;
    private int slotFourBlink = 0;
    public boolean unitNearby = false;
    public boolean floatingActive = false;
    private int floatDelay = 0;
    private int floatTimer = 0;
    private int floatPhase = 0;
    private int floatCount = 0;
    private int floatIndex = 0;
    private int[][] floatStart = new int[8][2];
    private int[][] floatEnd = new int[8][2];
    private int[] floatValueWidths = new int[8];
    private String[] floatValues = new String[8];
    private String[] floatNames = new String[8];
    private boolean[] floatPositive = new boolean[8];
    private SpriteList renderList = new SpriteList();
    private boolean joystickDragging = false;
    private boolean joystickActive = false;
    private int joystickX = 0;
    private int joystickY = 0;
    private int knobX = 0;
    private int knobY = 0;
    private int joystickRadius = 48;
    private int deadZone = 20;
    private boolean pressedUp = false;
    private boolean pressedDown = false;
    private boolean pressedLeft = false;
    private boolean pressedRight = false;
    private boolean tapFollowing = false;
    private int tapX = 0;
    private int tapY = 0;
    private boolean tapStarted = false;
    private boolean dragActive = false;
    private boolean firstFrame = true;
    private HoverState hover = new HoverState();
    public Route movePath = new Route();
    public DirectionTracker navigator = new DirectionTracker();
    private Widget mapWidget = new Widget(this, WidgetStyle.DEFAULT, 10017, 0, false, false);
    private Widget joystickWidget = new Widget(this, WidgetStyle.DEFAULT, 10019, 0, false, false);
    private Widget titleWidget = new Widget(this, WidgetStyle.DEFAULT, 10001, 4, false, false);
    private Widget timeWidget = new Widget(this, WidgetStyle.DEFAULT, 10002, 4, false, false);
    private Widget killsWidget = new Widget(this, WidgetStyle.DEFAULT, 10003, 8, false, false);
    private Widget deathsWidget = new Widget(this, WidgetStyle.DEFAULT, 10004, 8, false, false);
    private Widget bestTimeWidget = new Widget(this, WidgetStyle.DEFAULT, 10005, 8, false, false);
    private Widget secondBestTimeWidget = new Widget(this, WidgetStyle.DEFAULT, 10006, 8, false, false);
    private Widget levelNameWidget = new Widget(this, WidgetStyle.DEFAULT, 10007, 5, false, false);
    private Widget statusWidget = new Widget(this, WidgetStyle.DEFAULT, 10008, 5, false, false);
    private Widget slot1Widget = new Widget(this, WidgetStyle.DEFAULT, 10010, 0, false, false);
    private Widget slot2Widget = new Widget(this, WidgetStyle.DEFAULT, 10011, 0, false, false);
    private Widget slot3Widget = new Widget(this, WidgetStyle.DEFAULT, 10012, 0, false, false);
    private Widget slot4Widget = new Widget(this, WidgetStyle.DEFAULT, 10013, 0, false, false);
    private Widget hintWidget = new Widget(this, WidgetStyle.DEFAULT, 10020, 0, false, false);
    private Widget listWidget = new Widget(this, WidgetStyle.DEFAULT, 10014, 0, false, false);
    private Widget inventoryWidget = new Widget(this, WidgetStyle.DEFAULT, 10021, 0, false, false);
    private Widget questWidget = new Widget(this, WidgetStyle.DEFAULT, 10022, 0, false, false);
    private Widget minimapWidget = new Widget(this, WidgetStyle.DEFAULT, 10015, 8, false, false);
    private Widget statusBarWidget = new Widget(this, WidgetStyle.DEFAULT, 10016, 9, false, false, true);
    private Widget overlayWidgetA = null;
    private Widget overlayWidgetB = null;
    private Widget overlayWidgetC = null;
    private boolean layoutReady = false;
    private boolean prevVisibleA = false;
    private boolean prevVisibleB = false;
    private boolean prevVisibleC = false;
    private boolean prevVisibleD = false;
    private boolean prevVisibleE = false;
    private int[] itemWidths = new int[3];
    private int[] questWidths = new int[3];
    private int statusHeight = 0;

    public final void start() {
        GameController.prepareScreen();
        setViewport(GameController.mainViewport.getWidth(), GameController.mainViewport.getHeight());
        GameController.gameScreen.setCurrentScreen(this);
        this.firstFrame = true;
        resetMovement();
        this.movePath.clearTarget();
        this.layoutReady = false;
        this.secondBestTimeWidget.visible = false;
        this.bestTimeWidget.visible = false;
        this.selection.clear();
        MessageOverlay.instance.attach(GameController.mapViewport, GameController.currentMap);
        GameController.mapViewport.reset();
        GameController.mapViewport.centerOn(Player.defaultInstance.x, Player.defaultInstance.y - 24);
        MessageOverlay.instance.setPaused(false);
        GameController.gameScreen.refresh();
        updateSlotStates();
    }

    public final void stop() {
        GameController.skipFrame = false;
        resetInput();
        screenFlag = false;
        GameController.screenChanged = true;
        this.dragActive = false;
        MessageOverlay.instance.clear();
        ParticleSystem.instance.clear();
        this.weatherTimer = 0;
    }

    public final void resize(int w, int h) {
        if (GameController.gameScreen.getCurrentScreen() != this) {
            return;
        }
        MessageOverlay.instance.attach(GameController.mapViewport, GameController.currentMap);
        setViewport(w, h);
    }

    private void setViewport(int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
        MessageOverlay.instance.widgets.clear();
        MessageOverlay.instance.widgets.add(this.mapWidget);
        MessageOverlay.instance.widgets.add(this.titleWidget);
        MessageOverlay.instance.widgets.add(this.timeWidget);
        MessageOverlay.instance.widgets.add(this.killsWidget);
        MessageOverlay.instance.widgets.add(this.deathsWidget);
        MessageOverlay.instance.widgets.add(this.bestTimeWidget);
        MessageOverlay.instance.widgets.add(this.secondBestTimeWidget);
        MessageOverlay.instance.widgets.add(this.levelNameWidget);
        MessageOverlay.instance.widgets.add(this.statusWidget);
        MessageOverlay.instance.widgets.add(this.slot1Widget);
        MessageOverlay.instance.widgets.add(this.slot2Widget);
        MessageOverlay.instance.widgets.add(this.slot3Widget);
        MessageOverlay.instance.widgets.add(this.slot4Widget);
        MessageOverlay.instance.widgets.add(this.hintWidget);
        MessageOverlay.instance.widgets.add(this.listWidget);
        MessageOverlay.instance.widgets.add(this.inventoryWidget);
        MessageOverlay.instance.widgets.add(this.questWidget);
        MessageOverlay.instance.widgets.add(this.minimapWidget);
        MessageOverlay.instance.widgets.add(this.statusBarWidget);
        MessageOverlay.instance.widgets.add(this.joystickWidget);
        BattleScreen.setupWidget(2, MessageOverlay.instance.widgets, this, this.viewWidth, this.viewHeight, GameController.smallFont, MessageOverlay.instance.delay);
        this.overlayWidgetA = MessageOverlay.instance.widgets.get(12);
        this.overlayWidgetB = MessageOverlay.instance.widgets.get(10);
        this.overlayWidgetC = MessageOverlay.instance.widgets.get(11);
        layoutWidgets();
        GameController.currentMap.invalidate();
    }

    private void resetInput() {
        this.tapFollowing = false;
        this.pressedUp = false;
        this.pressedDown = false;
        this.pressedLeft = false;
        this.pressedRight = false;
        this.joystickActive = false;
        this.joystickDragging = false;
    }

    private void updateSlotStates() {
        this.slotOneState = 1;
        this.slotTwoState = 1;
        this.slotThreeState = Player.defaultInstance.slotThreeAvailable ? 1 : 0;
        this.slotFourState = Player.defaultInstance.status != 2 ? 1 : 0;
        if (ChatManager.INSTANCE.hasSlotOneNews()) {
            this.slotOneState = 2;
        }
        if (ChatManager.INSTANCE.hasSlotTwoNews()) {
            this.slotTwoState = 2;
        }
        if (ChatManager.INSTANCE.hasSlotThreeNews() && this.slotThreeState == 1) {
            this.slotThreeState = 2;
        }
        if (ChatManager.INSTANCE.hasSlotFourNews() && this.slotFourState == 1) {
            this.slotFourState = 2;
        }
    }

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

    public final void queueFloatingNumbers(int hp, int hp2, int sp, int def, int momentum, int resist, int recovery) {
        queueFloatingNumbersWithDelay(hp, hp2, sp, def, momentum, resist, recovery, 0);
    }

    public final void queueFloatingNumbersWithDelay(int hp, int hp2, int sp, int def, int momentum, int resist, int recovery, int delay) {
        int[] sizes = Player.defaultInstance.animation.getSizes();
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
        int idx = -1;
        if (hp != 0) idx++;
        if (hp2 != 0) idx++;
        if (sp != 0) idx++;
        if (def != 0) idx++;
        if (momentum != 0) idx++;
        if (resist != 0) idx++;
        if (recovery != 0) idx++;

        int count = 0;
        count += addFloatingLabel(hp, idx, "");
        count += addFloatingLabel(sp, idx - count, "");
        count += addFloatingLabel(hp2, idx - count, "");
        count += addFloatingLabel(def, idx - count, "");
        count += addFloatingLabel(momentum, idx - count, "");
        count += addFloatingLabel(resist, idx - count, "");
        count += addFloatingLabel(recovery, idx - count, "");

        if (count > 0) {
            this.floatIndex = 0;
            this.floatTimer = 0;
            this.floatPhase = 0;
            this.floatCount = count;
            this.floatDelay = delay;
            this.floatingActive = true;
        }
    }

    private int addFloatingLabel(int value, int index, String name) {
        if (value == 0) return 0;
        this.floatPositive[index] = value > 0;
        this.floatValues[index] = (value > 0 ? "+" : "") + value;
        this.floatNames[index] = name;
        int w = GameController.greenDigitAnim.textWidth(this.floatValues[index]);
        this.floatValueWidths[index] = w;
        int offX = (w + GameController.labelFont.textWidth(this.floatNames[index])) * slotFactors[index][0] / 2;
        int offY = GameController.labelFont.cellHeight * slotFactors[index][1] / 2;
        this.floatStart[index][0] += offX;
        this.floatStart[index][1] += offY;
        this.floatEnd[index][0] += offX;
        this.floatEnd[index][1] += offY;
        return 1;
    }

    public final void clearRecording() {
        synchronized (this.lock) {
            this.events = new Vector();
            this.tickAccumulator = -1;
        }
    }

    public final void startRecording() {
        synchronized (this.lock) {
            if (this.suspended) return;
            clearRecording();
            this.suspended = true;
        }
    }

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
            if (this.tickAccumulator < 0) this.tickAccumulator = 0;
            this.tickAccumulator = (int) (this.tickAccumulator + delta);
            int ticks;
            if ((ticks = this.tickAccumulator / 50) > 0) {
                this.tickAccumulator %= 50;
                for (int i1 = 0; i1 < ticks; i1++) {
                    this.events.addElement(new Hotspot(Player.defaultInstance.x, Player.defaultInstance.y, Player.defaultInstance.direction));
                }
            }
        }
    }

    public final Pair takeRecording() {
        Pair result;
        synchronized (this.lock) {
            Vector v = this.events;
            this.events = new Vector();
            result = new Pair(new Short(GameController.currentMap.id), v);
        }
        return result;
    }

    @Override
    public final void paint(Painter g, boolean b) {
        if (GameUtils.currentTime - this.lastClock >= 1000L) {
            this.lastClock = GameUtils.currentTime;
        }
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
        if ((rules = QuestManager.INSTANCE.getActive()) == null || GameController.currentMap.items == null || GameController.mapRenderer == null || (Player.defaultInstance.flags & 2) == 0) {
            rules = null;
        }
        try {
            MessageOverlay.instance.paintBackground(g, GameController.mapViewport, GameController.currentMap);
            g.translate(-g.getOriginX() - GameController.mapViewport.getX(), -g.getOriginY() - GameController.mapViewport.getY());
            Player.defaultInstance.shownLevel = Player.defaultInstance.level;
            if (this.renderList.head != null) {
                MapObject o = this.renderList.head;
                do {
                    o.paint(g);
                } while ((o = o.next) != null);
            }
            if (GameController.mapViewport.isOverview()) {
                TileMap map = GameController.currentMap;
                BitmapFont font = GameController.labelFont;
                int count = map.labelIndices.size();
                int mapX = Viewport.width / 2 - 36;
                int mapY = Viewport.height / 2 - 12;
                for (int i = 0; i < count; i++) {
                    int idx = (Integer) map.labelIndices.elementAt(i);
                    map.labels[idx].paint(g, map.labelCells[0][idx] * Viewport.width + mapX, map.labelCells[1][idx] * Viewport.height + mapY, 72, 100, 0, 0, font);
                }
            }
            short px = Player.defaultInstance.x;
            short py = Player.defaultInstance.y;
            if (this.floatingActive && this.floatDelay <= 0) {
                switch (this.floatPhase) {
                    case 0: {
                        for (int i = 0; i < this.floatIndex; i++) {
                            int idx = this.floatCount - 1 - i;
                            int[] pos = this.floatEnd[idx];
                            int dx = pos[0];
                            int dy = pos[1];
                            (this.floatPositive[idx] ? GameController.greenDigitAnim : GameController.redDigitAnim).drawString(g, this.floatValues[idx], px + dx, py + dy);
                            GameController.labelFont.drawString(g, this.floatNames[idx], px + dx + this.floatValueWidths[idx], py + dy);
                        }
                        int idx = this.floatCount - 1 - this.floatIndex;
                        int[] end = this.floatEnd[idx];
                        int[] begin = this.floatStart[idx];
                        int dx = (end[0] - begin[0]) * this.floatTimer / 300 + begin[0];
                        int dy = (end[1] - begin[1]) * this.floatTimer / 300 + begin[1];
                        (this.floatPositive[idx] ? GameController.greenDigitAnim : GameController.redDigitAnim).drawString(g, this.floatValues[idx], px + dx, py + dy);
                        GameController.labelFont.drawString(g, this.floatNames[idx], px + dx + this.floatValueWidths[idx], py + dy);
                        break;
                    }
                    case 1:
                        for (int i = 0; i < this.floatCount; i++) {
                            int[] pos = this.floatEnd[i];
                            int dx = pos[0];
                            int dy = pos[1];
                            (this.floatPositive[i] ? GameController.greenDigitAnim : GameController.redDigitAnim).drawString(g, this.floatValues[i], px + dx, py + dy);
                            GameController.labelFont.drawString(g, this.floatNames[i], px + dx + this.floatValueWidths[i], py + dy);
                        }
                        break;
                    case 2: {
                        for (int i = this.floatIndex + 1; i < this.floatCount; i++) {
                            int idx = this.floatCount - 1 - i;
                            int[] pos = this.floatEnd[idx];
                            int dx = pos[0];
                            int dy = pos[1];
                            (this.floatPositive[idx] ? GameController.greenDigitAnim : GameController.redDigitAnim).drawString(g, this.floatValues[idx], px + dx, py + dy);
                            GameController.labelFont.drawString(g, this.floatNames[idx], px + dx + this.floatValueWidths[idx], py + dy);
                        }
                        int idx = this.floatCount - 1 - this.floatIndex;
                        int[] pos = this.floatEnd[idx];
                        int dx = pos[0];
                        int dy = (-GameController.mapViewport.getHeight() - pos[1]) * this.floatTimer / 300 + pos[1];
                        (this.floatPositive[idx] ? GameController.greenDigitAnim : GameController.redDigitAnim).drawString(g, this.floatValues[idx], px + dx, py + dy);
                        GameController.labelFont.drawString(g, this.floatNames[idx], px + dx + this.floatValueWidths[idx], py + dy);
                        break;
                    }
                    default:
                        break;
                }
            }
            MessageOverlay.paintForeground(g, GameController.mapViewport);
            g.translate(GameController.mapViewport.getX(), GameController.mapViewport.getY());
            MessageOverlay.instance.widgets.paint(g);
            if (this.statusWidget.visible) {
                if (this.idleTime < 0L) {
                    this.idleTime = GameUtils.currentTime - GameController.lastFrameTime;
                }
                if (this.idleTime >= 8000L) {
                    int tw = GameController.smallFont.textWidth("");
                    int ty = this.statusWidget.absY + (this.statusWidget.absHeight - GameController.smallFont.cellHeight) / 2;
                    int tx = this.statusWidget.absX + this.statusWidget.absWidth - tw;
                    GameController.smallFont.drawString(g, "", tx, ty);
                }
            }
            if (rules != null) {
                int[] coords = null;
                for (int i = 0; i < rules.edgeArrows.length; i++) {
                    switch (rules.edgeArrows[i]) {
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
                if (rules.quest.started && !rules.finished && rules.goal.index >= 0 && rules.goal.visible && !rules.targetShown && rules.targetUnitId >= 0) {
                    int bx = rules.targetX >= 0 ? rules.targetX : rules.goalX;
                    int by = rules.targetY >= 0 ? rules.targetY : rules.goalY;
                    coords = new int[3];
                    if (GameController.mapViewport.projectToEdge(bx, by, coords)) {
                        g.drawAligned(AssetRegistry.questCompass, coords[0], coords[1], coords[2]);
                    }
                }
                for (int i = 0; i < rules.enemyIds.length; i++) {
                    int eid;
                    Enemy e;
                    if ((eid = rules.enemyIds[i]) >= 0 && eid < GameController.mapRenderer.enemies.length && (e = GameController.mapRenderer.enemies[eid]).active) {
                        short ex = e.x;
                        short ey = e.y;
                        if (coords == null) coords = new int[3];
                        if (GameController.mapViewport.projectToEdge(ex, ey, coords)) {
                            g.drawAligned(AssetRegistry.questCompass, coords[0], coords[1], coords[2]);
                        }
                    }
                }
                for (int i = 0; i < rules.itemIds.length; i++) {
                    int oid;
                    Item obj;
                    if ((oid = rules.itemIds[i]) >= 0 && oid < GameController.currentMap.items.length && (obj = GameController.currentMap.items[oid]).layer == 0) {
                        int refY = obj.y;
                        if (!obj.anchored && obj.decorationIndex >= 0) {
                            Decoration decoration = GameController.decorations[obj.decorationIndex];
                            refY -= decoration.offsetY - decoration.frame.height / 2;
                        }
                        if (!obj.anchored || !GameController.mapViewport.contains(obj.x, obj.y)) {
                            if (coords == null) coords = new int[3];
                            GameController.mapViewport.projectToEdge(obj.x, refY, coords);
                            g.drawAligned(AssetRegistry.questCompass, coords[0], coords[1], coords[2]);
                        }
                    }
                }
            }
            if (this.joystickActive) {
                drawJoystick(g, this.joystickX, this.joystickY, this.joystickRadius, this.knobX, this.knobY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.transitioning) {
            GameController.transitionOverlay.paint(g);
        }
    }

    private static void revealTiles(RuleSet rules) {
        if (rules == null) return;
        for (int i = 0; i < rules.enemyIds.length; i++) {
            int id;
            if ((id = rules.enemyIds[i]) >= 0 && id < GameController.mapRenderer.enemies.length) {
                Enemy e = GameController.mapRenderer.enemies[id];
                if (GameController.mapViewport.contains(e.x, e.y)) {
                    e.revealed = true;
                }
            }
        }
    }

    private static void drawJoystick(Painter painter, int x, int y, int radius, int ptrX, int ptrY) {
        painter.setColor(15987688);
        painter.drawCircle(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
        painter.setColor(1710617);
        painter.drawCircle(x - radius + 1, y - radius + 1, (radius << 1) - 2, (radius << 1) - 2, 0, 360);
        painter.drawCircle(x - radius - 1, y - radius - 1, (radius << 1) + 2, (radius << 1) + 2, 0, 360);
        painter.drawAligned(AssetRegistry.joystickStick, ptrX, ptrY, 3);
    }

    @Override
    public final void hideNotify() {
        GameController.closeStore();
        resetInput();
    }

    public final void resetMovement() {
        this.movePath.clearKeys();
        this.navigator.reset();
    }

    @Override
    public final void handleEvents() {
        EventQueue.instance.processEvents();
        if ((GameController.currentMap.id < 0 || GameController.currentMap.id != Player.defaultInstance.mapId) && Player.defaultInstance.mapId >= 0) {
            this.transitioning = false;
            GameController.reloadMap(false);
        }
    }

    @Override
    public final void update() {
        handleEvents();
        MessageOverlay.instance.widgets.update((int) GameUtils.frameDelta);
        boolean skip;
        if (!GameController.skipFrame && MessageOverlay.instance.isReady()) {
            SpriteTable.instance.update();
            if (this.transitioning) {
                skip = true;
            } else {
                QuestManager.INSTANCE.update(GameController.currentMap, GameController.mapRenderer, Player.defaultInstance);
                QuestManager.INSTANCE.check(Player.defaultInstance);
                skip = false;
            }
        } else {
            GameController.skipFrame = false;
            skip = true;
        }
        if (skip) return;
        floating:
        if (this.floatingActive) {
            if (this.floatDelay > 0) {
                this.floatDelay = (int) (this.floatDelay - GameUtils.frameDelta);
                if (this.floatDelay > 0) {
                    break floating;
                }
            }
            this.floatTimer = (int) (this.floatTimer + GameUtils.frameDelta);
            switch (this.floatPhase) {
                case 0:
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
        updateSlotStates();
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
        if (StateManager.instance.getState() == 4 && !ParticleSystem.instance.isBusy()) {
            this.weatherTimer = (int) (this.weatherTimer + GameUtils.frameDelta);
            if (GameController.currentMap.weatherInterval > 0) {
                while (this.weatherTimer >= GameController.currentMap.weatherInterval) {
                    if (GameUtils.randomBelow(100) < GameController.currentMap.weatherChance) {
                        ParticleSystem.instance.spawnWeather(GameController.currentMap.weatherType, GameController.currentMap.weatherDensity, GameController.mapViewport);
                    }
                    this.weatherTimer -= GameController.currentMap.weatherInterval;
                }
            }
        }
        boolean useAlt = (GameController.score = (int) (GameController.score + GameUtils.frameDelta)) / 333 % 2 == 0;
        GameController.deaths = useAlt ? -2 : 0;
        GameController.kills = useAlt ? 1 : 0;
        this.unitNearby = false;
        RuleSet rules;
        if ((rules = QuestManager.INSTANCE.getActive()) == null
                || GameController.currentMap.items == null
                || GameController.mapRenderer == null
                || (Player.defaultInstance.flags & 2) == 0) {
            rules = null;
        }
        int prevTargetSlot = -1;
        if (rules != null) {
            prevTargetSlot = rules.targetUnitId;
        }
        if (rules != null && rules.targetUnitId >= 0) {
            rules.targetX = -1;
            rules.targetY = -1;
            rules.targetShown = false;
        }
        MessageOverlay.instance.update(GameController.mapViewport);
        if (this.navigator.target != null) {
            this.navigator.target.unit = null;
        }
        if (this.navigator.pressed != null) {
            this.navigator.pressed.unit = null;
        }
        this.movePath.targetUnit = null;
        this.movePath.targetEnemy = -1;
        this.movePath.targetTime = -1L;
        this.selection.unit = null;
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
                            this.movePath.keys[7] = true;
                        } else {
                            this.movePath.keys[3] = true;
                        }
                    }
                    if (dx * dx > quarter) {
                        if (dx < 0) {
                            this.movePath.keys[5] = true;
                            break;
                        }
                        this.movePath.keys[1] = true;
                    }
                }
                break;
            }
            case 1: {
                if ((StateManager.instance.getState() != 4 || MenuController.instance.screens.isModalOpen()) && this.tapFollowing) {
                    this.tapFollowing = false;
                }
                if (!this.tapFollowing) {
                    if (this.pressedUp) {
                        this.pressedUp = false;
                        releaseUp();
                    }
                    if (this.pressedDown) {
                        this.pressedDown = false;
                        releaseDown();
                    }
                    if (this.pressedLeft) {
                        this.pressedLeft = false;
                        releaseLeft();
                    }
                    if (this.pressedRight) {
                        this.pressedRight = false;
                        releaseRight();
                    }
                }
                if (this.tapFollowing) {
                    boolean prevU = this.pressedUp;
                    boolean prevD = this.pressedDown;
                    boolean prevL = this.pressedLeft;
                    boolean prevR = this.pressedRight;
                    this.pressedUp = false;
                    this.pressedDown = false;
                    this.pressedLeft = false;
                    this.pressedRight = false;
                    int dx = GameController.mapViewport.getX() + this.tapX - Player.defaultInstance.x;
                    int dy = GameController.mapViewport.getY() + this.tapY - Player.defaultInstance.y;
                    int threshold = (dx * dx + dy * dy) / 4;
                    if (dy * dy > threshold) {
                        if (dy < 0) {
                            pressUp();
                            this.pressedUp = true;
                        } else {
                            pressDown();
                            this.pressedDown = true;
                        }
                    }
                    if (dx * dx > threshold) {
                        if (dx < 0) {
                            pressLeft();
                            this.pressedLeft = true;
                        } else {
                            pressRight();
                            this.pressedRight = true;
                        }
                    }
                    if (prevU != this.pressedUp && prevU) {
                        releaseUp();
                    }
                    if (prevD != this.pressedDown && prevD) {
                        releaseDown();
                    }
                    if (prevL != this.pressedLeft && prevL) {
                        releaseLeft();
                    }
                    if (prevR != this.pressedRight && prevR) {
                        releaseRight();
                    }
                }
                break;
            }
            default:
                break;
        }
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
                    if (!this.navigator.mover.move(Player.defaultInstance, stepSize, Player.defaultInstance.speed, GameController.currentMap)) {
                        this.navigator.reset();
                        try {
                            System.out.println(new StringBuilder("WARNING Can't achive animateMovement target: on ")
                                    .append(GameController.currentMap.name).append(" ").append(this.navigator.segment[0][0]).append("")
                                    .append(this.navigator.segment[0][1]).append("->").append(this.navigator.segment[1][0]).append("")
                                    .append(this.navigator.segment[1][1]).toString());
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    break;
                default:
                    this.movePath.computeDirection();
                    Player.defaultInstance.move(stepSize, Player.defaultInstance.speed, GameController.currentMap, this.movePath.direction, false, -1, -1);
                    break;
            }
            accumulateTime(stepSize);
        }
        Player.defaultInstance.finishMove();
        switch (GameController.inputMode) {
            case 4: {
                DirectionTracker ff = this.navigator;
                short followX = Player.defaultInstance.x;
                int followY = Player.defaultInstance.y - 24;
                if (ff.lastX != followX || ff.lastY != followY) {
                    GameController.mapViewport.follow(followX, followY);
                }
                ff.lastX = followX;
                ff.lastY = followY;
                break;
            }
            default:
                GameController.mapViewport.follow(Player.defaultInstance.x, Player.defaultInstance.y - 24);
                break;
        }
        if (GameController.currentMap.isCovered((int) MathUtil.floorDiv((long) Player.defaultInstance.x, (long) Viewport.width), (int) MathUtil.floorDiv((long) Player.defaultInstance.y, (long) Viewport.height))) {
            GameController.markLoaded();
        }
        SpriteList list = new SpriteList();
        list.add(Marker.obtain(Player.defaultInstance.x, Player.defaultInstance.y, Player.defaultInstance.y));
        if (GameController.mapViewport.hasMoved()) {
            GameController.currentMap.prepare(GameController.mapViewport);
        }
        this.hover.enemy = null;
        this.hover.enemyIndex = -1;
        this.hover.nearUnit = null;
        this.hover.groupUnit = null;
        this.hover.targetUnit = null;
        this.hover.itemIndex = GameController.currentMap.findItem(Player.defaultInstance.x, Player.defaultInstance.y, this.hover.itemIndex == -1);
        this.hover.exitSide = -1;
        int cell;
        if (Player.defaultInstance.x < Viewport.width && GameController.currentMap.exits[2]
                && (cell = (int) MathUtil.floorDiv((long) Player.defaultInstance.y, (long) Viewport.height)) >= 0
                && cell < GameController.currentMap.westGates.length && GameController.currentMap.westGates[cell]) {
            this.hover.exitSide = 2;
        } else {
            int cellE;
            if (Player.defaultInstance.x > GameController.currentMap.pixelWidth - Viewport.width && GameController.currentMap.exits[0]
                    && (cellE = (int) MathUtil.floorDiv((long) Player.defaultInstance.y, (long) Viewport.height)) >= 0
                    && cellE < GameController.currentMap.eastGates.length && GameController.currentMap.eastGates[cellE]) {
                this.hover.exitSide = 0;
            } else {
                int cellN;
                if (Player.defaultInstance.y < Viewport.height && GameController.currentMap.exits[3]
                        && (cellN = (int) MathUtil.floorDiv((long) Player.defaultInstance.x, (long) Viewport.width)) >= 0
                        && cellN < GameController.currentMap.northGates.length && GameController.currentMap.northGates[cellN]) {
                    this.hover.exitSide = 3;
                } else {
                    int cellS;
                    if (Player.defaultInstance.y > GameController.currentMap.pixelHeight - Viewport.height && GameController.currentMap.exits[1]
                            && (cellS = (int) MathUtil.floorDiv((long) Player.defaultInstance.x, (long) Viewport.width)) >= 0
                            && cellS < GameController.currentMap.southGates.length && GameController.currentMap.southGates[cellS]) {
                        this.hover.exitSide = 1;
                    }
                }
            }
        }
        updateUnits(list, prevTargetSlot, rules);
        MoveController controller;
        switch (GameController.inputMode) {
            case 4:
                controller = this.navigator;
                break;
            default:
                controller = this.movePath;
                break;
        }
        int tab;
        if ((tab = GameController.mapRenderer.resolveTarget(GameController.mapViewport, Player.defaultInstance, GameController.currentMap, list, controller)) >= 0) {
            this.hover.enemyIndex = tab;
            this.hover.enemy = GameController.mapRenderer.enemies[tab];
        }
        this.renderList.clear();
        MessageOverlay.instance.collect(this.renderList);
        Dust selectionDraw;
        if ((selectionDraw = toDust(this.selection, false, false)) != null) {
            this.renderList.add(selectionDraw);
        }
        DirectionTracker dtDraw = this.navigator;
        if (dtDraw.pressed != null) {
            dtDraw.pressed.tick();
        }
        if (dtDraw.target != null && dtDraw.target.unitId >= 0 && dtDraw.target.unit == null) {
            dtDraw.target.unitId = -1;
            dtDraw.reset();
        }
        Dust targetDust;
        if (dtDraw.target != null && (targetDust = toDust(dtDraw.target, true, !dtDraw.talkMode)) != null) {
            this.renderList.add(targetDust);
        }
        if (dtDraw.target != null) {
            dtDraw.target.tick();
        }
        Route route = this.movePath;
        if (route.targetUnitId >= 0 && route.targetUnit == null) {
            route.targetUnit = null;
            route.clearTarget();
        }
        if (route.targetUnit != null) {
            this.renderList.add(route.targetUnit.highlight(1, GameController.currentMap));
        }
        if (route.targetEnemy >= 0) {
            Selection phantom = new Selection();
            phantom.enemyIndex = route.targetEnemy;
            Dust phantomDust;
            if ((phantomDust = toDust(phantom, true, false)) != null) {
                this.renderList.add(phantomDust);
            }
        }
        this.selection.tick();
        SpriteList effectsList = new SpriteList();
        effectsList.add(Marker.obtain(Player.defaultInstance.x, Player.defaultInstance.y, Player.defaultInstance.y));
        GameController.currentMap.collectSprites(GameController.mapViewport, this.renderList, effectsList);
        this.renderList.addAll(list);
        list.clear();
        if (rules != null && this.hover.targetUnit != null) {
            rules.targetX = this.hover.targetUnit.x;
            rules.targetY = this.hover.targetUnit.y;
        }
        revealTiles(rules);
        if (this.hover.enemy != null && !GameController.loggedIn) {
            if (!this.hover.enemy.persistent) {
                this.hover.enemy.active = false;
                ParticleSystem.burst(this.hover.enemy.x, this.hover.enemy.y);
                this.hover.enemy = null;
            } else {
                NetworkFacade.createFightWithMob(this.hover.enemyIndex);
            }
        }
        switch (GameController.inputMode) {
            case 4: {
                if (!GameController.loggedIn) {
                    if (this.hover.enemy != null) {
                        this.navigator.reset();
                        break;
                    }
                    if (!MenuController.instance.screens.isModalOpen() && !GameController.gameScreen.inactive) {
                        Enemy ourE;
                        if (this.navigator.target != null && this.navigator.target.enemyIndex >= 0
                                && isInReach((ourE = GameController.mapRenderer.enemies[this.navigator.target.enemyIndex]).x, ourE.y)) {
                            NetworkFacade.createFightWithMob(this.navigator.target.enemyIndex);
                            this.navigator.reset();
                            break;
                        }
                        Item hovered;
                        if (this.hover.itemIndex >= 0
                                && ((hovered = GameController.currentMap.items[this.hover.itemIndex]).type == 407
                                || hovered.type == 408
                                || hovered.type == 401
                                || hovered.type == 404 && ((DoorState) hovered.state).open
                                || hovered.type == 405 && ((DoorState) hovered.state).open)
                                && QuestHandler.INSTANCE.interact(this.hover.itemIndex, false)) {
                            this.navigator.reset();
                            break;
                        }
                        if (this.navigator.target != null) {
                            if (this.navigator.target.exit >= 0) {
                                if (this.hover.exitSide == this.navigator.target.exit
                                        && MathUtil.floorDiv((long) Player.defaultInstance.x, (long) Viewport.width) == this.navigator.target.cellX
                                        && MathUtil.floorDiv((long) Player.defaultInstance.y, (long) Viewport.height) == this.navigator.target.cellY) {
                                    this.navigator.reset();
                                    if (GameController.tryEnter(this.hover.exitSide)) {
                                        this.transitioning = true;
                                        break;
                                    }
                                }
                            } else if (this.navigator.target.itemIndex >= 0) {
                                Item ourObj = GameController.currentMap.items[this.navigator.target.itemIndex];
                                short playerX = Player.defaultInstance.x;
                                short playerY = Player.defaultInstance.y;
                                if (playerX >= ourObj.x - (ourObj.radius + 1) && playerX <= ourObj.x + (ourObj.radius + 1)
                                        && playerY >= ourObj.y - (ourObj.radius + 1) && playerY <= ourObj.y + (ourObj.radius + 1)) {
                                    int itemIndex = this.navigator.target.itemIndex;
                                    this.navigator.reset();
                                    if (QuestHandler.INSTANCE.interact(itemIndex, false)) {
                                        break;
                                    }
                                }
                            } else if (this.navigator.target.unitId >= 0 && this.navigator.target.unit != null
                                    && isInReach((short) this.navigator.target.unit.x, (short) this.navigator.target.unit.y)) {
                                if (this.navigator.talkMode) {
                                    NetworkFacade.joinFightWithPlayer(this.navigator.target.unit.id);
                                    this.navigator.reset();
                                } else if (this.navigator.target.unit.interactive) {
                                    NetworkFacade.createFightWithPlayer(this.navigator.target.unit.id);
                                    this.navigator.reset();
                                } else {
                                    this.navigator.mover.stop();
                                }
                            }
                        }
                        if (this.hover.groupUnit != null && GameUtils.currentTime - this.navigator.lastGroupTime >= 6000L && !SpriteTable.instance.isBusy()) {
                            NetworkFacade.joinFightWithPlayer(this.hover.groupUnit.id);
                            this.navigator.lastGroupTime = GameUtils.currentTime;
                            this.navigator.reset();
                        }
                    }
                }
                break;
            }
            default: {
                if (!GameController.loggedIn && this.hover.enemy == null) {
                    if (this.hover.exitSide != -1) {
                        if (this.movePath.exitArmed) {
                            this.movePath.exitArmed = false;
                            if (GameController.tryEnter(this.hover.exitSide)) {
                                this.transitioning = true;
                            }
                            break;
                        }
                    } else {
                        this.movePath.exitArmed = true;
                    }
                    if (!MenuController.instance.screens.isModalOpen() && !GameController.gameScreen.inactive
                            && (this.hover.itemIndex < 0 || !QuestHandler.INSTANCE.interact(this.hover.itemIndex, false))) {
                        if (this.movePath.targetUnitId >= 0 && this.movePath.targetUnit != null && this.movePath.targetUnit.interactive
                                && isInReach((short) this.movePath.targetUnit.x, (short) this.movePath.targetUnit.y)) {
                            NetworkFacade.createFightWithPlayer(this.movePath.targetUnitId);
                            this.movePath.clearTarget();
                            this.movePath.clearKeys();
                        }
                        if (this.hover.nearUnit != null && GameUtils.currentTime - this.movePath.lastTalkTime >= 6000L) {
                            NetworkFacade.showOpponentDialog(this.hover.nearUnit.id);
                            this.movePath.lastTalkTime = GameUtils.currentTime;
                            break;
                        }
                        if (this.hover.groupUnit != null && GameUtils.currentTime - this.movePath.lastGroupTime >= 6000L && !SpriteTable.instance.isBusy()) {
                            NetworkFacade.joinFightWithPlayer(this.hover.groupUnit.id);
                            this.movePath.lastGroupTime = GameUtils.currentTime;
                        }
                    }
                }
                break;
            }
        }
        layoutWidgets();
        MessageOverlay.updateCamera(GameController.mapViewport);
        if (GameController.gameScreen.isObscured(this)) {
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

    private void updateUnits(SpriteList list, int prevTargetSlot, RuleSet rules) {
        if (SpriteTable.instance.mapId != GameController.currentMap.id) return;
        for (int i = 0; i < SpriteTable.instance.units.size(); i++) {
            Unit piece;
            (piece = (Unit) SpriteTable.instance.units.elementAt(i)).animate((int) GameUtils.frameDelta);
            piece.flags = 0;
            if (piece.id == prevTargetSlot) piece.flags |= 2;
            if (piece.id == this.selection.unitId) this.selection.unit = piece;
            if (piece.groupId >= 0 && piece.groupId == Player.defaultInstance.groupId && Math.abs(piece.x - Player.defaultInstance.x) <= GameController.talkRangeX
                    && Math.abs(piece.y - Player.defaultInstance.y) <= GameController.talkRangeY) {
                piece.flags |= 4;
                this.unitNearby = true;
            }
            if (piece.destX >= 0 && piece.destY >= 0) {
                if (piece.followX >= 0 && piece.followY >= 0) {
                    int dx = piece.x - piece.followX;
                    int dy = piece.y - piece.followY;
                    while (dx * dx + dy * dy > GameController.screenHeightRef) {
                        if (dy < 0) {
                            if (dx < GameController.bounceFactor) {
                                piece.followX--;
                                piece.facing = 1;
                            }
                            if (dx > GameController.bounceFactor) {
                                piece.followX++;
                                piece.facing = 0;
                            }
                            piece.followY--;
                        } else {
                            if (dx < 0) {
                                piece.followX--;
                                piece.facing = 1;
                            }
                            if (dx > 0) {
                                piece.followX++;
                                piece.facing = 0;
                            }
                            if (dy > 0) {
                                piece.followY++;
                            }
                        }
                        dx = piece.x - piece.followX;
                        dy = piece.y - piece.followY;
                    }
                } else {
                    piece.followX = piece.x + GameController.followOffsetX;
                    piece.followY = piece.y + GameController.followOffsetY;
                    piece.facing = GameUtils.randomBelow(2) == 0 ? 1 : 0;
                }
            }
            int roomX = (int) MathUtil.floorDiv((long) piece.x, (long) Viewport.width);
            int roomY = (int) MathUtil.floorDiv((long) piece.y, (long) Viewport.height);
            if (!GameController.currentMap.isCovered(roomX, roomY)) {
                CellSprite ed = CellSprite.bridge((short) piece.x, (short) piece.y, (short) piece.y, i);
                list.add(ed);
                Unit owner;
                Turret turret;
                if (SpriteTable.instance.mapId == GameController.currentMap.id
                        && (owner = (Unit) SpriteTable.instance.units.elementAt(ed.unitIndex)) != null && owner.kind != 0
                        && owner.enemyIndex >= 0 && owner.enemyIndex < GameController.mapRenderer.enemies.length) {
                    Enemy ownerEnemy = GameController.mapRenderer.enemies[owner.enemyIndex];
                    int phase = (int) ((GameUtils.currentTime - owner.spawnTime) % (Battle.rangeLimit << 2));
                    if (ownerEnemy.active) {
                        turret = Turret.bridge(ed.x, ed.y, (short) 32767, ed.unitIndex, owner.enemyIndex, phase);
                    } else {
                        turret = null;
                    }
                } else {
                    turret = null;
                }
                if (turret != null) {
                    list.add(turret);
                }
            }
            switch (piece.kind) {
                case 1:
                    if (this.hover.nearUnit == null && Math.abs(piece.x - Player.defaultInstance.x) <= 24 && Math.abs(piece.y - Player.defaultInstance.y) <= 24) {
                        this.hover.nearUnit = piece;
                    }
                    if (this.hover.groupUnit == null && Player.defaultInstance.status != 2 && piece.groupId == Player.defaultInstance.groupId
                            && Math.abs(piece.x - Player.defaultInstance.x) <= GameController.bubbleCount * Viewport.width
                            && Math.abs(piece.y - Player.defaultInstance.y) <= GameController.bubbleCount * Viewport.height) {
                        this.hover.groupUnit = piece;
                    }
                    break;
                default:
                    break;
            }
            if (piece.id == prevTargetSlot) this.hover.targetUnit = piece;
            if (piece.id == prevTargetSlot && rules != null && GameController.mapViewport.contains(piece.x, piece.y)) {
                rules.targetX = piece.x;
                rules.targetY = piece.y;
                rules.targetShown = true;
            }
            this.navigator.trackUnit(piece);
            Route path = this.movePath;
            if (path.targetUnitId >= 0 && piece.id == path.targetUnitId) {
                path.targetUnit = piece;
            }
        }
    }

    private static boolean isInReach(short sx, short sy) {
        int dx = Player.defaultInstance.x - sx;
        int dy = Player.defaultInstance.y - sy;
        int dv;
        if (dx * dx + dy * dy <= Player.defaultInstance.reach * Player.defaultInstance.reach
                && (dv = GameController.currentMap.pathLength(Player.defaultInstance.x, Player.defaultInstance.y, sx, sy, true)) >= 0
                && dv - Player.defaultInstance.reach <= Viewport.diagonal) {
            return true;
        }
        return false;
    }

    private void layoutWidgets() {
        String[][] pRows;
        synchronized (Player.defaultInstance.statsLock) {
            pRows = Player.defaultInstance.stats;
        }
        boolean hasLayout = this.layoutReady;
        this.layoutReady = true;
        boolean wasVisibleA = this.prevVisibleA;
        boolean wasVisibleB = this.prevVisibleB;
        boolean wasVisibleC = this.prevVisibleC;
        boolean wasVisibleD = this.prevVisibleD;
        boolean wasVisibleE = this.prevVisibleE;
        if (!hasLayout) {
            wasVisibleA = this.killsWidget.visible;
            wasVisibleB = this.deathsWidget.visible;
            wasVisibleC = this.bestTimeWidget.visible;
            wasVisibleD = this.secondBestTimeWidget.visible;
            wasVisibleE = this.minimapWidget.visible;
        }
        switch (GameController.inputMode) {
            case 4:
                if (this.overlayWidgetA != null) this.overlayWidgetA.visible = true;
                if (this.overlayWidgetB != null) this.overlayWidgetB.visible = false;
                if (this.overlayWidgetC != null) this.overlayWidgetC.visible = false;
                break;
            default:
                if (this.movePath.targetEnemy < 0) {
                    if (this.overlayWidgetA != null) this.overlayWidgetA.visible = true;
                    if (this.overlayWidgetB != null) this.overlayWidgetB.visible = false;
                    if (this.overlayWidgetC != null) this.overlayWidgetC.visible = false;
                    break;
                }
                if (this.overlayWidgetA != null) this.overlayWidgetA.visible = false;
                if (this.overlayWidgetB != null) this.overlayWidgetB.visible = true;
                if (this.overlayWidgetC != null) this.overlayWidgetC.visible = true;
                break;
        }
        this.titleWidget.visible = true;
        this.timeWidget.visible = true;
        this.prevVisibleA = (GameController.mapViewport.isOverview() || Player.defaultInstance.hudMode == 2) && Player.defaultInstance.hudMode != 0;
        this.prevVisibleB = (GameController.mapViewport.isOverview() || Player.defaultInstance.hudMode == 2) && Player.defaultInstance.hudMode != 0;
        this.prevVisibleC = Player.defaultInstance.timerIndex >= 0 && (GameController.mapViewport.isOverview() || Player.defaultInstance.hudMode == 2) && Player.defaultInstance.hudMode != 0;
        this.prevVisibleD = Player.defaultInstance.hasSecondTimer && (GameController.mapViewport.isOverview() || Player.defaultInstance.hudMode == 2) && Player.defaultInstance.hudMode != 0;
        this.levelNameWidget.visible = true;
        this.statusWidget.visible = true;
        this.slot1Widget.visible = true;
        this.slot2Widget.visible = true;
        this.slot3Widget.visible = true;
        this.slot4Widget.visible = true;
        this.listWidget.visible = pRows.length > 0;
        this.inventoryWidget.visible = Player.defaultInstance.battles.size() > 0;
        this.questWidget.visible = MessageQueue.INSTANCE.size() > 0;
        this.hintWidget.visible = (Player.defaultInstance.flags & 1) != 0 && QuestManager.hasHint();
        this.prevVisibleE = (GameController.mapViewport.isOverview() || Player.defaultInstance.hudMode == 2 || this.dragActive) && Player.defaultInstance.minimapAllowed && Player.defaultInstance.hudMode != 0;
        this.statusBarWidget.visible = true;
        this.idleTime = -1L;
        this.levelNameWidget.color = -1;
        if (GameController.currentMap.safeZone) {
            this.levelNameWidget.color = 684039;
        } else if (!GameController.currentMap.neutralZone) {
            if (GameController.currentMap.arena) {
                this.levelNameWidget.color = 7960953;
            } else {
                this.levelNameWidget.color = 9765121;
            }
        }
        int gw = GameController.bigFont.textWidth(Player.defaultInstance.classGlyph);
        int gw2 = GameController.smallFont.textWidth(Player.defaultInstance.name);
        this.mapWidget.layout(this.viewWidth, this.viewHeight, 0, 0, 4, 0, 0, GameController.mapViewport.getWidth(), 0, GameController.mapViewport.getHeight(), true);
        switch (GameController.inputMode) {
            case 2:
            case 3:
                this.joystickWidget.visible = !MenuController.instance.screens.isModalOpen();
                this.joystickWidget.layout(this.viewWidth, this.viewHeight, GameController.inputMode == 2 ? 0 : 2, AssetRegistry.joystickStick.getWidth() / 2, 5, BattleScreen.drawLabelWidth(GameController.smallFont, MessageOverlay.instance.delay) + 4 + AssetRegistry.joystickStick.getHeight() / 2, 0, (this.joystickRadius << 1) + 2, 0, (this.joystickRadius << 1) + 2, true);
                this.joystickX = this.joystickWidget.frameWidth / 2;
                this.joystickY = this.joystickWidget.frameHeight / 2;
                break;
            default:
                this.joystickWidget.visible = false;
                break;
        }
        Widget w = this.titleWidget.layout(this.viewWidth, this.viewHeight, 0, 0, 8, 4, 0, gw + gw2 + 2, 0, GameController.smallFont.cellHeight, true);
        w = this.timeWidget.layout(this.viewWidth, this.viewHeight, 0, 0, 8, w.offsetY + w.height + 4, 0, GameController.digitFont.textWidth(formatPercent()) + 2, 0, GameController.digitFont.cellHeight, true);
        w = this.killsWidget.layout(this.viewWidth, this.viewHeight, 0, 0, 8, w.offsetY + w.height + 4, 0, GameController.digitFont.textWidth(formatKills()) + GameController.smallFont.textWidth("") + 2, 0, GameController.digitFont.cellHeight, true);
        w = this.deathsWidget.layout(this.viewWidth, this.viewHeight, 0, 0, 8, w.offsetY + w.height + 4, 0, GameController.digitFont.textWidth(formatDeaths()) + GameController.smallFont.textWidth("") + 2, 0, GameController.digitFont.cellHeight, true);
        if (this.bestTimeWidget.visible || this.prevVisibleC) {
            w = this.bestTimeWidget.layout(this.viewWidth, this.viewHeight, 0, 0, 8, w.offsetY + w.height + 4, 0, GameController.digitFont.textWidth(formatElapsed()) + GameController.smallFont.textWidth("") + 2, 0, GameController.digitFont.cellHeight, true);
        }
        if (this.secondBestTimeWidget.visible || this.prevVisibleD) {
            w = this.secondBestTimeWidget.layout(this.viewWidth, this.viewHeight, 0, 0, 8, w.offsetY + w.height + 4, 0, GameController.digitFont.textWidth(formatBestTime()) + GameController.smallFont.textWidth("") + 2, 0, GameController.digitFont.cellHeight, true);
        }
        if (this.slot1Widget.visible) {
            w = this.slot1Widget.layout(this.viewWidth, this.viewHeight, 0, 0, 5, BattleScreen.drawLabelWidth(GameController.smallFont, MessageOverlay.instance.delay) + 25, 0, 35, 0, 25, true);
        }
        if (this.slot2Widget.visible) {
            w = this.slot2Widget.layout(this.viewWidth, this.viewHeight, 0, 0, 5, this.viewHeight - w.offsetY, 0, 35, 0, 25, true);
        }
        if (this.slot3Widget.visible) {
            w = this.slot3Widget.layout(this.viewWidth, this.viewHeight, 0, 0, 5, this.viewHeight - w.offsetY, 0, 35, 0, 25, true);
        }
        if (this.slot4Widget.visible) {
            this.slot4Widget.layout(this.viewWidth, this.viewHeight, 0, 0, 5, this.viewHeight - w.offsetY, 0, 35, 0, 25, true);
        }
        w = this.levelNameWidget.layout(this.viewWidth, this.viewHeight, 2, 0, 8, 4, 0, GameController.smallFont.textWidth(formatLevelTitle()) + 2, 0, GameController.smallFont.cellHeight, true);
        int rw = GameController.digitFont.textWidth(GameController.getEventBadge());
        int pw = GameController.digitFont.textWidth(formatTicks());
        int mw = GameController.smallFont.textWidth(formatSuffix());
        w = this.statusWidget.layout(this.viewWidth, this.viewHeight, 2, 0, 8, w.offsetY + w.height + 4, 0, rw + pw + 2 + 2 + AssetRegistry.headIcon.getWidth() + mw, 0, GameController.digitFont.cellHeight, true);
        if (this.minimapWidget.visible || this.prevVisibleE) {
            w = this.minimapWidget.layout(this.viewWidth, this.viewHeight, 2, 0, 8, w.offsetY + w.height + 4, 0, GameController.currentMap.columns << 1, 0, GameController.currentMap.rows << 1, true);
        }
        if (this.hintWidget.visible) {
            w = this.hintWidget.layout(this.viewWidth, this.viewHeight, 2, 0, 8, w.offsetY + w.height + 4, 0, Math.min(QuestManager.INSTANCE.hintWidth, 8 * GameController.labelFont.charWidth) + 4, 0, GameUtils.computeStep((QuestManager.INSTANCE.getCount() >= 0 ? 1 : 0) + 1 + (QuestManager.INSTANCE.lineWidths == null ? 0 : QuestManager.INSTANCE.lineWidths.length), GameController.labelFont.cellHeight, 1), true);
        }
        this.statusHeight = w.posY + w.paddingBottom + w.paddingTop + w.frameHeight;
        Widget bar = this.statusBarWidget.layout(this.viewWidth, this.viewHeight, 3, 0, 5, BattleScreen.drawLabelWidth(GameController.smallFont, MessageOverlay.instance.delay) + 4, 0, 125, 0, 8, true);
        if (this.listWidget.visible) {
            int totalH = pRows.length * 25;
            int maxW = 0;
            for (int i = 0; i < pRows.length; i++) {
                maxW = Math.max(maxW, GameController.smallFont.textWidth(pRows[i][0]));
            }
            this.listWidget.layout(this.viewWidth, this.viewHeight, 2, 1, 5, BattleScreen.drawLabelWidth(GameController.smallFont, MessageOverlay.instance.delay) + 25, 0, maxW, 0, totalH, true);
        }
        if (this.questWidget.visible) {
            int displayed = Math.min(3, MessageQueue.INSTANCE.size());
            int totalH = displayed * (GameController.smallFont.cellHeight + 1);
            int maxW = 0;
            Vector msgList = MessageQueue.INSTANCE.getMessages();
            for (int i = 0; i < displayed; i++) {
                Message msg = (Message) msgList.elementAt(i);
                int tw = GameController.smallFont.textWidth(msg.getText());
                maxW = Math.max(maxW, tw);
                this.questWidths[i] = tw;
            }
            bar = this.questWidget.layout(this.viewWidth, this.viewHeight, 3, 0, 10, bar.posY, 0, maxW, 0, totalH, true);
        }
        if (this.inventoryWidget.visible) {
            int displayed = Math.min(3, Player.defaultInstance.battles.size());
            int totalH = displayed * (GameController.smallFont.cellHeight + 1);
            int maxW = 0;
            for (int i = 0; i < displayed; i++) {
                BattleMatch room = (BattleMatch) Player.defaultInstance.battles.elementAt(i);
                BattleSide side = room.getSide(Player.defaultInstance.side);
                int tw = GameController.smallFont.textWidth(side.getTitle());
                maxW = Math.max(maxW, tw);
                this.itemWidths[i] = tw;
            }
            this.inventoryWidget.layout(this.viewWidth, this.viewHeight, 3, 0, 10, bar.posY, 0, maxW, 0, totalH, true);
        }
        animateSlide(this.killsWidget, this.prevVisibleA, wasVisibleA);
        animateSlide(this.deathsWidget, this.prevVisibleB, wasVisibleB);
        animateSlide(this.bestTimeWidget, this.prevVisibleC, wasVisibleC);
        animateSlide(this.secondBestTimeWidget, this.prevVisibleD, wasVisibleD);
        animateSlideFromTop(this.minimapWidget, this.prevVisibleE, wasVisibleE);
    }

    private static void animateSlide(Widget w, boolean targetVisible, boolean wasVisible) {
        if (MessageOverlay.instance.enabled) {
            if (targetVisible != wasVisible) {
                w.visible = true;
                if (targetVisible) {
                    w.slide(-w.width, w.x, 140L);
                    return;
                }
                w.slide(w.x, -w.width, 140L);
            }
        } else {
            w.visible = targetVisible;
        }
    }

    private void animateSlideFromTop(Widget w, boolean targetVisible, boolean wasVisible) {
        if (MessageOverlay.instance.enabled) {
            if (targetVisible != wasVisible) {
                w.visible = true;
                if (targetVisible) {
                    w.slide(this.viewWidth, w.x, 140L);
                    return;
                }
                w.slide(w.x, this.viewWidth, 140L);
            }
        } else {
            w.visible = targetVisible;
        }
    }

    private static String formatPercent() {
        long ratio = Player.defaultInstance.experience * 10000L / Player.defaultInstance.experienceNeeded;
        return Player.defaultInstance.level + "" + Long.toString(ratio / 100L) + "." + GameUtils.padLeft(String.valueOf(ratio % 100L), '0', 2) + "%";
    }

    private static String formatDeaths() {
        return String.valueOf(Player.defaultInstance.deaths);
    }

    private static String formatKills() {
        return String.valueOf(Player.defaultInstance.kills);
    }

    private static String formatElapsed() {
        long total = Player.defaultInstance.elapsedTime / 1000L;
        int secs = (int) (total % 60L);
        int mins = (int) (total / 60L);
        return (mins < 10 ? new StringBuilder("0").append(mins).toString() : new StringBuilder().append(mins).toString())
                + ":"
                + (secs < 10 ? new StringBuilder("0").append(secs).toString() : new StringBuilder().append(secs).toString());
    }

    private static String formatBestTime() {
        long total = Player.defaultInstance.shieldTime / 1000L;
        int secs = (int) (total % 60L);
        int mins = (int) (total / 60L);
        return (mins < 10 ? new StringBuilder("0").append(mins).toString() : new StringBuilder().append(mins).toString())
                + ":"
                + (secs < 10 ? new StringBuilder("0").append(secs).toString() : new StringBuilder().append(secs).toString());
    }

    private static String formatLevelTitle() {
        return BitmapFont.truncateText(16, GameController.currentMap.title, "");
    }

    private String formatTicks() {
        if (this.idleTime < 0L) {
            this.idleTime = GameUtils.currentTime - GameController.lastFrameTime;
        }
        if (this.idleTime >= 8000L) {
            return String.valueOf(this.idleTime);
        }
        return String.valueOf(GameController.pingInterval);
    }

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
        MessageOverlay.drawWidgetLabel(painter, widget, text, 1, false);
    }

    @Override
    public final void paintWidgetBackground(Widget widget, Painter painter) {
        switch (widget.id) {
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
                if (QuestManager.hasHint()) {
                    if (widget.state == 1) {
                        painter.setColor(4210752);
                        painter.fillRect(widget.absX + widget.absWidth - 4 - QuestManager.INSTANCE.hintWidth, widget.absY, QuestManager.INSTANCE.hintWidth + 4, widget.absHeight);
                    }
                    GameController.labelFont.drawString(painter, QuestManager.INSTANCE.title, widget.absX + widget.absWidth - 4 - QuestManager.INSTANCE.titleWidth, 0 + widget.absY, ChatStrings.textColor);
                    int y = 0 + (GameController.labelFont.cellHeight + 1);
                    int killAmount;
                    if ((killAmount = QuestManager.INSTANCE.getCount()) >= 0) {
                        String text = killAmount + "";
                        GameController.labelFont.drawString(painter, text, widget.absX + widget.absWidth - 4 - GameController.labelFont.textWidth(text), y + widget.absY, ChatStrings.textColor);
                        y += GameController.labelFont.cellHeight + 1;
                    }
                    for (int i = 0; i < QuestManager.INSTANCE.lines.length; i++) {
                        GameController.labelFont.drawString(painter, QuestManager.INSTANCE.lines[i], widget.absX + widget.absWidth - 4 - QuestManager.INSTANCE.lineWidths[i], y + widget.absY, ChatStrings.textColor);
                        y += GameController.labelFont.cellHeight + 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void paintWidget(Widget widget, Painter painter) {
        switch (widget.id) {
            case 10001: {
                int gw = GameController.bigFont.textWidth(Player.defaultInstance.classGlyph);
                GameController.bigFont.drawString(painter, Player.defaultInstance.classGlyph, 1, (widget.absHeight - GameController.bigFont.cellHeight) / 2);
                GameController.smallFont.drawString(painter, Player.defaultInstance.name, gw + 1, 0);
                return;
            }
            case 10002:
                GameController.digitFont.drawString(painter, formatPercent(), 1, 0);
                return;
            case 10003:
                GameController.digitFont.drawString(painter, formatKills(), 1, 0);
                return;
            case 10004:
                GameController.digitFont.drawString(painter, formatDeaths(), 1, 0);
                return;
            case 10005:
                GameController.digitFont.drawString(painter, formatElapsed(), 1, 0);
                return;
            case 10006:
                GameController.digitFont.drawString(painter, formatBestTime(), 1, 0);
                return;
            case 10007:
                GameController.smallFont.drawString(painter, formatLevelTitle(), 1, 0);
                return;
            case 10008: {
                String eventBadge = GameController.getEventBadge();
                int badgeWidth = GameController.digitFont.textWidth(eventBadge);
                GameController.digitFont.drawString(painter, eventBadge, 1, 0);
                painter.drawImage(AssetRegistry.headIcon, badgeWidth + 1 + 1, (widget.absHeight - AssetRegistry.headIcon.getHeight()) / 2, 0);
                int startX = badgeWidth + 1 + 1 + AssetRegistry.headIcon.getWidth() + 1;
                if (this.idleTime < 0L) {
                    this.idleTime = GameUtils.currentTime - GameController.lastFrameTime;
                }
                if (this.idleTime >= 8000L) {
                    String latencyVal = String.valueOf(this.idleTime);
                    GameController.redDigitFont.drawString(painter, latencyVal, startX + 1, 0);
                    break;
                }
                String latencyVal = String.valueOf(GameController.pingInterval);
                GameController.digitFont.drawString(painter, latencyVal, startX + 1, 0);
                return;
            }
            case 10010: {
                painter.drawImage(AssetRegistry.slotBackground, 0, 0, 0);
                if (this.slotOneState <= 0) {
                    painter.drawImage(AssetRegistry.backgroundIcon, (widget.width - AssetRegistry.backgroundIcon.getWidth()) / 2, (widget.height - AssetRegistry.backgroundIcon.getHeight()) / 2, 0);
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
                painter.drawImage(AssetRegistry.slotBackground, 0, 0, 0);
                if (this.slotTwoState <= 0) {
                    painter.drawImage(AssetRegistry.backgroundIcon, (widget.width - AssetRegistry.backgroundIcon.getWidth()) / 2, (widget.height - AssetRegistry.backgroundIcon.getHeight()) / 2, 0);
                    return;
                }
                painter.drawImage(AssetRegistry.slotBackground, 0, 0, 0);
                if (this.slotTwoBlink > 0 && this.slotTwoBlink % 800 < 300) {
                    break;
                }
                Sprite maskedIcon = this.slotTwoState == 2 ? AssetRegistry.post2SelectIcon : AssetRegistry.post2Icon;
                painter.drawAligned(maskedIcon, (widget.width - maskedIcon.getWidth()) / 2, (widget.height - maskedIcon.getHeight()) / 2, 0);
                return;
            }
            case 10012: {
                painter.drawImage(AssetRegistry.slotBackground, 0, 0, 0);
                if (this.slotThreeState <= 0) {
                    painter.drawImage(AssetRegistry.backgroundIcon, (widget.width - AssetRegistry.backgroundIcon.getWidth()) / 2, (widget.height - AssetRegistry.backgroundIcon.getHeight()) / 2, 0);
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
                painter.drawImage(AssetRegistry.slotBackground, 0, 0, 0);
                if (this.slotFourState <= 0) {
                    painter.drawImage(AssetRegistry.backgroundIcon, (widget.width - AssetRegistry.backgroundIcon.getWidth()) / 2, (widget.height - AssetRegistry.backgroundIcon.getHeight()) / 2, 0);
                    return;
                }
                if (this.slotFourBlink > 0 && this.slotFourBlink % 800 < 300) {
                    break;
                }
                Sprite maskedIcon = this.slotFourState == 2 ? AssetRegistry.post4SelectIcon : AssetRegistry.post4Icon;
                painter.drawAligned(maskedIcon, (widget.width - maskedIcon.getWidth()) / 2, (widget.height - maskedIcon.getHeight()) / 2, 0);
                return;
            }
            case 10014: {
                String[][] pRows;
                int y;
                int row;
                synchronized (Player.defaultInstance.statsLock) {
                    pRows = Player.defaultInstance.stats;
                    y = 0;
                    row = 0;
                }
                for (; row < pRows.length; row++) {
                    int rowY = y + 12 - GameController.smallFont.cellHeight / 2;
                    GameController.smallFont.drawString(painter, pRows[row][0], 0, rowY);
                    GameController.drawSkillRow(painter, 2, rowY + GameController.smallFont.cellHeight + 1, 40, 2,
                            Integer.parseInt(pRows[row][1]), Integer.parseInt(pRows[row][2]), true);
                    y += 25;
                }
                return;
            }
            case 10015: {
                TileMap map;
                if ((map = GameController.currentMap).minimap == null && map.minimapSize != null) {
                    map.minimap = Sprite.createBlank(map.minimapSize[0], map.minimapSize[1]);
                    Painter minimapPainter = map.minimap.getPainter();
                    for (int x = 0; x < map.columns; x++) {
                        for (int y = 0; y < map.rows; y++) {
                            TileLink[] links = map.cells[x][y].links;
                            int color = GameController.tileSets[map.cells[x][y].tileSet].minimapColor;
                            for (TileLink link : links) {
                                if (link.decorationIndex >= 0 && GameController.decorations[link.decorationIndex].minimapColor >= 0) {
                                    color = GameController.decorations[link.decorationIndex].minimapColor;
                                }
                            }
                            minimapPainter.setColor(color);
                            minimapPainter.fillRect(x << 1, y << 1, 2, 2);
                        }
                    }
                }
                painter.drawImage(GameController.currentMap.minimap, 0, 0, 0);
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
                if (SpriteTable.instance.mapId == GameController.currentMap.id) {
                    for (int i = 0; i < SpriteTable.instance.units.size(); i++) {
                        Unit unit;
                        if ((unit = (Unit) SpriteTable.instance.units.elementAt(i)).x >= 0) {
                            painter.fillRect(unit.x / Viewport.width << 1, unit.y / Viewport.height << 1, 2, 2);
                        }
                    }
                }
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
                for (int i = 0; i < GameController.currentMap.strategies.length; i++) {
                    StrategyTable point;
                    if ((point = GameController.currentMap.strategies[i]).kind == 4 || point.kind == 2) {
                        Item marked = GameController.currentMap.items[point.itemIndex];
                        int itemLeft = (marked.cellX << 1) + 1;
                        int itemTop = (marked.cellY << 1) + 1;
                        painter.drawAligned(point.kind == 4 ? AssetRegistry.loadingSmoke0 : AssetRegistry.loadingSmoke1, itemLeft, itemTop + (point.kind == 4 ? floatTick : 0), 3);
                    }
                }
                return;
            }
            case 10016:
                GameController.drawBar(painter, 0, 0, 125, 8, Player.defaultInstance.energy, Player.defaultInstance.maxEnergy);
                return;
            case 10019:
                drawJoystick(painter, this.joystickX, this.joystickY, this.joystickRadius, this.joystickDragging ? this.knobX : this.joystickX, this.joystickDragging ? this.knobY : this.joystickY);
                return;
            case 10021:
                try {
                    int itemCount = Math.min(3, Player.defaultInstance.battles.size());
                    int y = 0;
                    for (int i = 0; i < itemCount; i++) {
                        BattleMatch battleset;
                        if ((battleset = (BattleMatch) Player.defaultInstance.battles.elementAt(i)).first.ready || battleset.second.ready) {
                            painter.setColor(2651681);
                            painter.fillRect(0, y, widget.absWidth, GameController.smallFont.cellHeight);
                        }
                        BattleSide side = battleset.getSide(Player.defaultInstance.side);
                        GameController.smallFont.drawString(painter, side.getTitle(), (widget.absWidth - this.itemWidths[i]) / 2, y);
                        y += GameController.smallFont.cellHeight + 1;
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 10022:
                try {
                    int questCount = Math.min(3, MessageQueue.INSTANCE.size());
                    Vector vector = MessageQueue.INSTANCE.getMessages();
                    int y = 0;
                    for (int i = 0; i < questCount; i++) {
                        Message message;
                        if (!(message = (Message) vector.elementAt(i)).read) {
                            painter.setColor(11865875);
                            painter.fillRect(0, y, widget.absWidth, GameController.smallFont.cellHeight);
                        }
                        GameController.smallFont.drawString(painter, message.getText(), (widget.absWidth - this.questWidths[i]) / 2, y);
                        y += GameController.smallFont.cellHeight + 1;
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            default:
                BattleScreen.drawWidgetText(widget, painter, "", "",
                        "", GameController.smallFont, MessageOverlay.instance.delay);
                break;
        }
    }

    @Override
    public final void onWidgetClick(Widget widget) {
        switch (widget.id) {
            case 10:
            case 12:
                pressSelect();
                break;
            case 11:
                pressAction();
                return;
            case 10001:
            case 10002:
                MessageOverlay.instance.forceRedraw = true;
                new GameMenu().openStats();
                return;
            case 10003:
                if (Player.defaultInstance.deaths <= 0) {
                    ShopScreen.promptCrystalsWithCancel(null, null, 1);
                    return;
                }
                new ShopScreen(106, -2, "1|1").show(true);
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
                new GameMenu().openMap();
                return;
            case 10008:
                return;
            case 10010:
                if (this.slotOneState > 0) {
                    openSlotOne();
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
                    ChatManager.INSTANCE.openSlotThree();
                    return;
                }
                break;
            case 10013:
                if (this.slotFourState > 0) {
                    MessageOverlay.instance.forceRedraw = true;
                    ChatManager.INSTANCE.openSlotFour();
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
                        new GameMenu().openMap();
                        return;
                }
            case 10016:
                return;
            case 10020:
                MessageOverlay.instance.forceRedraw = true;
                MenuController.instance.openMenu(199);
                return;
            case 10021:
                try {
                    if (Player.defaultInstance.battles.size() > 0) {
                        if (Player.defaultInstance.battles.size() == 1) {
                            BattleMatch set = (BattleMatch) Player.defaultInstance.battles.elementAt(0);
                            TradeMenu.INSTANCE.startDeal(set.id, -1, -2);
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
            case 10022:
                try {
                    if (MessageQueue.INSTANCE.size() > 0) {
                        if (MessageQueue.INSTANCE.size() == 1) {
                            Message message = (Message) MessageQueue.INSTANCE.getMessages().elementAt(0);
                            MessageOverlay.instance.forceRedraw = true;
                            new DuelMenu(-1, -1, "").startDuel(message.senderId, message.channel, message.read, false);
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

    @Override
    public final void pressDown() {
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.keys[3] = true;
                return;
        }
    }

    @Override
    public final void pressLeft() {
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.keys[5] = true;
                return;
        }
    }

    @Override
    public final void pressRight() {
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.keys[1] = true;
                return;
        }
    }

    @Override
    public final void pressUp() {
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.keys[7] = true;
                return;
        }
    }

    @Override
    public final void pressFire() {
        switch (GameController.inputMode) {
            case 4:
                resetMovement();
                MessageOverlay.instance.forceRedraw = false;
                MenuController.instance.openMenu(0);
                return;
            default:
                if (Player.defaultInstance.canAct()) {
                    resetMovement();
                    this.movePath.clearTarget();
                    MessageOverlay.instance.forceRedraw = false;
                    MenuController.instance.openMenu(0);
                }
                return;
        }
    }

    @Override
    public final void releaseDown() {
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.keys[3] = false;
                return;
        }
    }

    @Override
    public final void releaseLeft() {
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.keys[5] = false;
                return;
        }
    }

    @Override
    public final void releaseRight() {
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.keys[1] = false;
                return;
        }
    }

    @Override
    public final void releaseUp() {
        switch (GameController.inputMode) {
            case 4:
                return;
            default:
                this.movePath.keys[7] = false;
                return;
        }
    }

    @Override
    public final void releaseFire() {
    }

    @Override
    public final void pressSelect() {
        switch (GameController.inputMode) {
            case 4:
                resetMovement();
                MessageOverlay.instance.forceRedraw = false;
                MenuController.instance.openMenu(0);
                return;
            default:
                if (Player.defaultInstance.canAct()) {
                    resetMovement();
                    this.movePath.clearTarget();
                    MessageOverlay.instance.forceRedraw = false;
                    MenuController.instance.openMenu(0);
                }
                return;
        }
    }

    @Override
    public final void pressAction() {
        if (this.movePath.targetEnemy >= 0) {
            short px = GameController.mapRenderer.enemies[this.movePath.targetEnemy].x;
            short py = GameController.mapRenderer.enemies[this.movePath.targetEnemy].y;
            int distance;
            if ((distance = GameController.currentMap.pathLength(Player.defaultInstance.x, Player.defaultInstance.y, px, py, true)) < 0 || distance - Player.defaultInstance.reach > Viewport.diagonal) {
                MessageOverlay.instance.show("Далеко, подойдите ближе", 3000);
                return;
            }
            NetworkFacade.createFightWithMob(this.movePath.targetEnemy);
        } else {
            pressSelect();
        }
    }

    @Override
    public final void openStats() {
        MessageOverlay.instance.forceRedraw = true;
        MenuController.instance.openMenu(37);
    }

    @Override
    public final void openSlotOne() {
        if (Player.defaultInstance.level < 2) {
            MessageOverlay.instance.show("Нужно быть уровня 2", 3000);
            return;
        }
        MessageOverlay.instance.forceRedraw = true;
        ChatManager.INSTANCE.openSlotOne();
    }

    @Override
    public final void openSettings() {
        MessageOverlay.instance.forceRedraw = true;
        MenuController.instance.openMenu(70);
    }

    @Override
    public final void enablePackets() {
        PacketWriter.setEnabled(true);
    }

    @Override
    public final void openItems() {
        new ItemMenu().refreshSlots(true, true);
    }

    @Override
    public final void openHelp() {
        MessageOverlay.instance.forceRedraw = true;
        MenuController.instance.openMenu(4);
    }

    @Override
    public final void openFriends() {
        MessageOverlay.instance.forceRedraw = true;
        MenuController.instance.openMenu(58);
    }

    @Override
    public final void onSoftLeft() {
    }

    @Override
    public final void onSoftRight() {
    }

    @Override
    public final void onKeyStar() {
    }

    @Override
    public final void onKeyPound() {
    }

    @Override
    public final void cancelInput() {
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

    @Override
    public final boolean isInputEnabled() {
        return true;
    }

    @Override
    public final void keyRepeated(int keyCode) {
    }

    @Override
    public final void pointerMoved(int x, int y) {
    }

    @Override
    public final void pointerPressed(int x, int y) {
        if (MessageOverlay.instance.widgets.pointerPressed(x, y)) {
            return;
        }
    }

    @Override
    public final void pointerDragged(int x, int y) {
        MessageOverlay.instance.widgets.pointerDragged(x, y);
    }

    @Override
    public final void onPointerEnter() {
    }

    @Override
    public final void onPointerExit() {
    }

    @Override
    public final void pointerReleased(int x, int y) {
        MessageOverlay.instance.widgets.pointerReleased(x, y);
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

    @Override
    public final void onWidgetTap(Widget widget, int dx, int dy) {
        switch (widget.id) {
            case 10017:
                switch (GameController.inputMode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        tapUnitAt(dx, dy);
                        return;
                    case 4: {
                        DirectionTracker nav = this.navigator;
                        short tx = (short) (GameController.mapViewport.getX() + dx);
                        short ty = (short) (GameController.mapViewport.getY() + dy);
                        nav.reset();
                        Selection pressed;
                        if (nav.pressed != null && !((pressed = nav.pressed).unitId == -1 && pressed.enemyIndex == -1 && pressed.itemIndex == -1 && pressed.exit == -1)) {
                            nav.target = new Selection();
                            DirectionTracker.copy(nav.target, nav.pressed);
                            short goalX = tx;
                            short goalY = ty;
                            if (nav.target.itemIndex >= 0) {
                                goalX = GameController.currentMap.items[nav.target.itemIndex].x;
                                goalY = GameController.currentMap.items[nav.target.itemIndex].y;
                            } else if (nav.target.enemyIndex >= 0) {
                                Enemy enemy = GameController.mapRenderer.enemies[nav.target.enemyIndex];
                                goalX = enemy.x;
                                goalY = enemy.y;
                                nav.targetX = goalX;
                                nav.targetY = goalY;
                            } else if (nav.target.unitId >= 0 && nav.target.unit != null) {
                                try {
                                    if (nav.target.unit.kind == 1) {
                                        NetworkFacade.showOpponentDialog(nav.target.unitId);
                                    } else {
                                        GameController.sendRequestCode(nav.target.unitId, 0);
                                    }
                                } catch (Exception e) {
                                    MessageOverlay.instance.show("Произошла ошибка!");
                                    e.printStackTrace();
                                }
                                nav.target = null;
                            } else if (nav.target.exit >= 0) {
                                goalX = (short) (nav.target.cellX * Viewport.width + Viewport.halfWidth);
                                goalY = (short) (nav.target.cellY * Viewport.height + Viewport.halfHeight);
                            }
                            if (nav.target != null) {
                                nav.moveTo(goalX, goalY);
                            }
                        } else {
                            nav.moveTo(tx, ty);
                            AnimSprite marker = AssetRegistry.tapMarkers[8];
                            short[] point = nav.mover.points.size() > 0 ? (short[]) nav.mover.points.elementAt(nav.mover.points.size() - 1)
                                    : new short[]{tx, ty};
                            MessageOverlay.instance.addEffect(new TapMarker((short) (point[0] - marker.pivotX), (short) (point[1] - marker.pivotY), point[1], marker));
                        }
                        nav.pressed = null;
                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private boolean tapUnitAt(int mx, int my) {
        int unitId;
        if ((unitId = pickAt(GameController.mapViewport.getX() + mx, GameController.mapViewport.getY() + my).unitId) >= 0) {
            try {
                GameController.sendRequestCode(unitId, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    private Selection pickAt(int mx, int my) {
        Selection result = new Selection();
        if (this.renderList.head != null) {
            MapObject o = this.renderList.head;
            do {
                if (o instanceof CellSprite) {
                    if (SpriteTable.instance.mapId == GameController.currentMap.id) {
                        int unitIndex = ((CellSprite) o).unitIndex;
                        short px = o.x;
                        short py = o.y;
                        Unit unit;
                        int[] bounds = (unit = (Unit) SpriteTable.instance.units.elementAt(unitIndex)).animation.getFrameBounds(unit.direction);
                        if (mx > px - bounds[0] && mx < px + bounds[1] && my > py - bounds[2] && my < py + bounds[3]
                                && !unit.animation.isTransparentAt(mx - px, my - py, unit.direction, unit.pose, unit.frame, true, false, 0, false)) {
                            result.unitId = unit.id;
                            result.unit = unit;
                        }
                    }
                } else if (o instanceof EnemySprite) {
                    short enemyIndex = ((EnemySprite) o).enemyIndex;
                    short px = o.x;
                    short py = o.y;
                    Enemy enemy;
                    if ((enemy = GameController.mapRenderer.enemies[enemyIndex]).isVisible()) {
                        int[] bounds = ObjectTable.getBounds(enemy.type, enemy.direction, enemy.frame);
                        if (mx >= px - bounds[0] && mx <= px + bounds[1] && my >= py - bounds[2] && my <= py + bounds[3]
                                && (mx >= px - Viewport.tileSize && mx <= px + Viewport.tileSize && my >= py - Viewport.spacing && my <= py
                                || !ObjectTable.canMove(mx - px, my - py, enemy.type, enemy.direction, enemy.frame, 0, 0, false))) {
                            result.enemyIndex = enemyIndex;
                        }
                    }
                } else if (o instanceof Marker) {
                    short px = o.x;
                    short py = o.y;
                    int[] bounds = Player.defaultInstance.animation.getFrameBounds(Player.defaultInstance.direction);
                    if (mx >= px - bounds[0] && mx <= px + bounds[1] && my >= py - bounds[2] && my <= py + bounds[3]
                            && (mx >= px - Viewport.tileSize && mx <= px + Viewport.tileSize && my >= py - Viewport.spacing && my <= py
                            || !Player.defaultInstance.animation.isTransparentAt(mx - px, my - py, Player.defaultInstance.direction,
                            Player.defaultInstance.isMounted() ? Tile.KIND_OBJECT : Tile.KIND_FLOOR, Player.defaultInstance.frame, true, false, 0, false))) {
                        result.player = true;
                    }
                }
            } while ((o = o.next) != null);
        }
        result.itemIndex = GameController.currentMap.itemIndexAt(mx, my, true);
        result.exit = GameController.currentMap.exitAt(mx, my);
        result.cellX = Math.min(Math.max(0, (int) MathUtil.floorDiv((long) mx, (long) Viewport.width)), GameController.currentMap.columns - 1);
        result.cellY = Math.min(Math.max(0, (int) MathUtil.floorDiv((long) my, (long) Viewport.height)), GameController.currentMap.rows - 1);
        return result;
    }

    public static Dust toDust(Selection selection, boolean active, boolean alternate) {
        if (selection.itemIndex != -1 && selection.itemIndex < GameController.currentMap.items.length) {
            Item item;
            int[] bounds = (item = GameController.currentMap.items[selection.itemIndex]).getBounds(GameController.currentMap);
            return new Dust(item.x, (short) (item.y + item.heightOffset), (short) (GameController.currentMap.pixelHeight + Viewport.height), bounds[0] - 2, bounds[1] - 2, bounds[3] - 2,
                    bounds[2] - 2, active ? 3 : 2);
        }
        if (selection.exit != -1) {
            return new Dust((short) (selection.cellX * Viewport.width + Viewport.halfWidth), (short) (selection.cellY * Viewport.height + Viewport.halfHeight), (short) (GameController.currentMap.pixelHeight + Viewport.height), Viewport.halfWidth - 2,
                    Viewport.halfWidth - 2, Viewport.halfHeight - 2, Viewport.halfHeight - 2, active ? 3 : 2);
        }
        Enemy enemy;
        if (selection.enemyIndex != -1 && selection.enemyIndex < GameController.mapRenderer.enemies.length && (enemy = GameController.mapRenderer.enemies[selection.enemyIndex]) != null) {
            int[] bounds = ObjectTable.getBounds(enemy.type, enemy.direction, enemy.frame);
            return new Dust(enemy.x, enemy.y, (short) (GameController.currentMap.pixelHeight + Viewport.height), bounds[0] - 2, bounds[1] - 2, bounds[3] - 2, bounds[2] - 2, active ? 4 : 2);
        }
        if (selection.unit != null) {
            return selection.unit.highlight(!active ? 0 : alternate ? 1 : 2, GameController.currentMap);
        }
        return null;
    }

    @Override
    public final void onWidgetHold(Widget widget, int dx, int dy, boolean up) {
        switch (widget.id) {
            case 10015:
                switch (GameController.inputMode) {
                    case 4:
                        GameController.mapViewport.centerOn(dx * Viewport.width / 2 + Viewport.halfWidth, dy * Viewport.height / 2 + Viewport.halfHeight);
                        this.navigator.reset();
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
            int dist = (int) MathUtil.integerSqrt((long) distSq);
            int radius = this.joystickRadius;
            this.knobX = this.joystickX + dx * radius / dist;
            this.knobY = this.joystickY + dy * radius / dist;
        }
    }

    @Override
    public final void onWidgetDrag(Widget widget, int dx, int dy, int x, int y) {
        switch (widget.id) {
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
                        camera.centerOn(camera.getTargetX() - dx, GameController.mapViewport.getTargetY() - dy);
                        this.navigator.reset();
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

    @Override
    public final void onWidgetScroll(Widget widget, int dx, int dy) {
        switch (widget.id) {
            case 10017:
                switch (GameController.inputMode) {
                    case 4:
                        if (Player.defaultInstance.canAct()) {
                            Camera camera = GameController.mapViewport;
                            camera.centerOn(camera.getTargetX() - dx, GameController.mapViewport.getTargetY() - dy);
                            return;
                        }
                        widget.release();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    @Override
    public final void onWidgetPress(Widget widget, int dx, int dy) {
        switch (widget.id) {
            case 10015:
                switch (GameController.inputMode) {
                    case 4:
                        this.dragActive = true;
                        return;
                    default:
                        return;
                }
            case 10017:
                switch (GameController.inputMode) {
                    case 0:
                        this.selection.clear();
                        this.selection.unitId = pickAt(GameController.mapViewport.getX() + dx, GameController.mapViewport.getY() + dy).unitId;
                        this.joystickX = dx;
                        this.joystickY = dy;
                        break;
                    case 1:
                        this.selection.clear();
                        this.selection.unitId = pickAt(GameController.mapViewport.getX() + dx, GameController.mapViewport.getY() + dy).unitId;
                        if (this.selection.unitId < 0) {
                            this.tapStarted = true;
                            this.tapFollowing = true;
                            this.tapX = dx;
                            this.tapY = dy;
                            return;
                        }
                        break;
                    case 4:
                        this.navigator.pressed = pickAt(GameController.mapViewport.getX() + dx, GameController.mapViewport.getY() + dy);
                        DirectionTracker.copy(this.selection, this.navigator.pressed);
                        return;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    @Override
    public final void onWidgetRelease(Widget widget) {
        switch (widget.id) {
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

    @Override
    public final void onWidgetCancel(Widget widget) {
        switch (widget.id) {
            case 10017:
                switch (GameController.inputMode) {
                    case 4:
                        this.selection.clear();
                        this.navigator.pressed = null;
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
    public final void onWidgetExit(Widget widget, int dx, int dy) {
        switch (widget.id) {
            case 10017:
                switch (GameController.inputMode) {
                    case 4:
                        this.selection.clear();
                        this.navigator.pressed = null;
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
    public final void onWidgetFocus(Widget widget, int direction) {
    }

    @Override
    public final void onWidgetBlur(Widget widget, int direction) {
    }

    @Override
    public final void onWidgetShown(Widget widget) {
    }

    @Override
    public final void onWidgetSelect(Widget widget, int achieved) {
    }

    @Override
    public final void onWidgetHidden(Widget widget) {
    }

    @Override
    public final void onSlideFinished(Widget widget) {
        switch (widget.id) {
            case 10003:
                this.killsWidget.visible = this.prevVisibleA;
                return;
            case 10004:
                this.deathsWidget.visible = this.prevVisibleB;
                return;
            case 10005:
                this.bestTimeWidget.visible = this.prevVisibleC;
                return;
            case 10006:
                this.secondBestTimeWidget.visible = this.prevVisibleD;
                return;
            case 10015:
                this.minimapWidget.visible = this.prevVisibleE;
                break;
            default:
                break;
        }
    }

    @Override
    public final void getContentRange(int[] range) {
        range[0] = 2;
        range[1] = (this.statusBarWidget.visible ? this.statusBarWidget.posY : GameController.mainViewport.getHeight() - BattleScreen.drawLabelWidth(GameController.smallFont, MessageOverlay.instance.delay)) - 2;
    }
}
