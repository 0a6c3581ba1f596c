package app;

import app.anim.BattleScreen;
import app.anim.MenuController;
import app.core.BitmapFont;
import app.core.Camera;
import app.core.GameUtils;
import app.game.Cache;
import app.game.Level;
import app.game.SpriteGrid;
import app.game.SpriteSet;
import app.game.Sprite2;
import app.game.TileMap;
import app.game.TileScroller;
import app.game.Viewport;
import game.sprite.SpriteTable;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;
import javax.recordstore.RecordStore;
import javax.recordstore.RecordStoreException;

/**
 * Общее статическое состояние клиента: экраны, шрифты, карта, настройки,
 * цены и таблицы с сервера, запросы к серверу.
 */
public class GameController {
	/** Порт игрового сервера. */
	public static final int PORT = 7777;

	// Экраны и устройство
	public static MainMidlet deviceInfo;
	public static javax.graphics.render.DisplayManager mainCanvas;
	public static GameScreen gameScreen;
	public static GameScreen mainViewport;
	public static SplashScreen tickTimer;
	public static LoadingScreen loadingScreen;
	public static BattleScreen menuScreen;
	public static GameScreen2 playerManager;
	public static ParticleSystem transitionOverlay;
	public static javax.connection.SocketConnection socketConnection;

	// Шрифты
	public static BitmapFont smallFont;
	public static BitmapFont bigFont;
	public static BitmapFont digitFont;
	public static BitmapFont labelFont;
	public static BitmapFont fontAnimation;
	public static BitmapFont greenDigitAnim;
	public static BitmapFont redDigitAnim;
	public static BitmapFont redDigitFont;
	public static int fontHeight;
	public static int hudPadding;

	// Карта и мир
	public static TileMap currentMap;
	public static TileMap secondaryMap;
	public static TileMap world;
	public static TileMap terrain;
	public static SpriteGrid mapRenderer;
	public static TileScroller mapUpdater;
	public static Camera mapViewport;
	public static Camera chatViewport;
	public static SpriteTable scene;
	public static Viewport[] tileSets;
	public static Level[] decorations;
	public static int[] decorationIndexes;
	public static Cache[] items;
	public static SpriteSet[] heroes;
	public static Sprite2[] monsters;
	public static Sprite collisionMap;
	public static int mapWidth, mapHeight, tileWidth, tileHeight;
	public static int maxDecorationHeight, maxDecorationSpan, maxDecorationWidth, minDecorationY;

	// Состояние
	public static boolean isOnline;
	public static boolean isPaused;
	public static boolean busy;
	public static boolean debugEnabled;
	public static boolean hasUpdate;
	public static boolean loggedIn;
	public static boolean needsRedraw;
	public static boolean screenChanged;
	public static boolean skipFrame;
	public static boolean versionMismatch;
	public static String advertId = "";
	public static int lastResponseCode;
	public static long lastActivity;
	public static long lastFrameTime;
	public static long connectionStartTime;
	public static int bytesSent, bytesReceived;
	public static long serverTime;
	public static int score, kills, deaths;
	public static int screenLevel, gold, unreadCount;
	public static int pingInterval;
	public static int protocolVersion;

	// Настройки
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled;
	public static boolean largeFontEnabled;
	public static boolean autoLoginEnabled;
	public static int clientVersion;
	public static int inputMode;
	public static int graphicsQuality;
	public static int currentRecordIndex;
	public static String savedLogin = "";
	public static String sessionToken = "";

	// Параметры с сервера
	public static int bounceFactor, bubbleCount, friction, gravity, screenHeightRef;
	public static int followOffsetX, followOffsetY, talkRangeX, talkRangeY;
	public static int minOffset, maxOffset, speedLimit, spawnLimit, despawnLimit;
	public static int minLobbySize, maxLobbySize, maxDrop, maxRetries;
	public static int eventCount, eventLevel, coins, pendingActions, heroId;
	public static int animSpeed, baseCost, costMultiplier, costStep, frameCount, spriteSize, maxCost;
	public static int repairStep, upgradeStep, respawnTime, reviveTime, dashLimit, repairCost;
	public static int retryCount, retryDelay, retryLimit, retryStep, jumpLimit, cacheTimeout;
	public static long dayLength, weekLength;
	public static int[] xpTable, manaTable, capTable, damageTable, staminaTable, levelThresholds;
	public static int[] sharpenBonusTable, sharpenChanceTable, shopIds, unlockLevels;
	public static int[] panelTable, panelTable2, panelTable3, panelTable4, panelTable5, panelTable6, panelTable7;
	public static String panelTitle, panelTitle2, panelTitle3, panelTitle4, panelTitle5, panelTitle6, panelTitle7, panelTitle8;
	public static boolean panelVisible, panelVisible2, panelVisible3, panelVisible4, panelVisible5, panelVisible6, panelVisible7, panelVisible8;
	public static int panelWidth, panelWidth2, panelWidth3, panelWidth4, panelWidth5, panelWidth6, panelWidth7, panelWidth8;
	public static boolean shopOpen;
	public static int shopStamp;
	public static String shopTitle;
	public static String[] locations = new String[0];
	public static String[] regions = new String[0];

	// Оплата (значения только с сервера)
	public static boolean[] fontFlags = new boolean[0];
	public static boolean fontsLoaded, animsLoaded, autoUpdate;
	public static String buyUrl = "", donateTitle = "", donateThanks = "";
	public static String playerNickname = "", serverMessage = "", versionLabel = "";
	public static int lastError;

	private static RecordStore store;

	public static int clampIndex(int[] table, int index) {
		return table[Math.max(0, Math.min(index, table.length - 1))];
	}

	public static void restoreState() {
		// stat: fonts, menus, screens and splash are created here
	}

	public static void startMidlet() {
		// stat
	}

	public static void getClampedIndex() {
		// stat
	}

	public static void checkForEvents() {
		// stat
	}

	public static void startGameSession() {
		// stat
	}

	public static boolean isDemoMode() {
		return false; // stat
	}

	public static boolean isWidgetLocked() {
		return false; // stat
	}

	public static void onSmsUnavailable() {
	}

	public static String getEventBadge() {
		return String.valueOf(screenLevel);
	}

	public static void closeStore() {
	}

	public static void openStore() {
	}

	public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
		return RecordStore.openStore(name, create);
	}

	public static void releaseStore(RecordStore rs) throws RecordStoreException {
	}

	public static DataInputStream readRecord(int index) {
		return null; // stat
	}

	public static void writeRecord(int index, byte[] data) {
		// stat
	}

	public static void saveGame(int slot) {
		// stat
	}

	public static void reportError(String msg, boolean log, boolean send, Throwable t) {
		if (msg != null) System.err.println(msg);
		if (t != null) t.printStackTrace();
	}

	public static void showError(String msg) {
		// stat
	}

	public static void refreshScreen() {
	}

	public static void resizeScreen(int w, int h, boolean force) {
		GameUtils.createCanvas(w, h);
	}

	public static void prepareScreen() {
	}

	public static void markLoaded() {
	}

	public static void notifyBusy() {
	}

	public static void setQuestsChanged(boolean changed) {
	}

	public static void refreshPlayersAsync(boolean force) {
	}

	public static void updateTimers() {
	}

	public static void drawBar(Painter g, int x, int y, int w, int h, int value, int max) {
		// stat
	}

	public static void drawSkillRow(Painter g, int x, int y, int w, int h, int value, int max, boolean active) {
		// stat
	}

	// Сеть (net)

	public static boolean receive(PacketWriter p) {
		return false; // net
	}

	public static void applyResponse(PacketWriter p) {
		// net
	}

	public static void sendAction(int id) {
		// net
	}

	public static void sendRequestCode(int unitId, int code) {
		// net
	}

	public static void sendEvent(int code) {
		// net
	}

	public static void login(String name) {
		// net
	}

	public static boolean tryEnter(int side) {
		return false; // net
	}

	public static void reloadMap(boolean force) {
		// net
	}
}
