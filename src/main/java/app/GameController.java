package app;

import app.anim.BattleScreen;
import app.anim.MenuController;
import app.anim.ToothSkin;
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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
	public static TextInputForm textForm;
	public static GameScreen2 playerManager;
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
	public static SpriteGrid mapRenderer;
	public static TileScroller mapUpdater;
	public static Camera mapViewport;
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
	// time of the last reply (GlobalMapSync's keep-alive, GameScreen2's lag figure)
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
	public static boolean autoLoginEnabled;
	public static int clientVersion;
	/** How the hero walks (GameScreen2): 1 by the arrow keys, 4 by a path to the cell clicked; an arrow key or a press on the map switches. */
	public static int inputMode = 4;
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
	/** Признаки демо-версии и блокировки оплаты: приходят с сервера при входе. */
	public static boolean demoMode, widgetLocked;

	/** Хранилище кэша ресурсов (записи BundleCache) и хранилище настроек (записи saveGame). */
	private static final String STORE_NAME = "game";
	private static final String SETTINGS_NAME = "settings";
	private static RecordStore store;

	public static int clampIndex(int[] table, int index) {
		return table[Math.max(0, Math.min(index, table.length - 1))];
	}

	/**
	 * Первый запуск: настройки из хранилища, шрифты, меню, экраны и заставка.
	 * Заставку запускает MainMidlet (tickTimer.start(0)).
	 */
	public static void restoreState() {
		// The splash times its logos from GameUtils.currentTime, which the worker only sets once it runs.
		GameUtils.updateTimer();
		loadSettings();
		smallFont = new BitmapFont("/Data/All/fonts/small.png", null, 8, 14, null, 200, 0);
		fontAnimation = new BitmapFont("/Data/All/fonts/small.png", "/Data/All/fonts/small_fx", 8, 14, null, 200, 1);
		digitFont = new BitmapFont("/Data/All/fonts/small.png", null, 8, 14, null, 200, 0);
		labelFont = new BitmapFont("/Data/All/fonts/small.png", null, 8, 14, null, 200, 0);
		bigFont = new BitmapFont("/Data/All/fonts/big.png", null, 11, 20, null, 200, 0);
		greenDigitAnim = new BitmapFont("/Data/All/fonts/small_green.png", null, 8, 14, null, 200, 0);
		redDigitAnim = new BitmapFont("/Data/All/fonts/small_red.png", null, 8, 14, null, 200, 0);
		redDigitFont = new BitmapFont("/Data/All/fonts/small_red.png", null, 8, 14, null, 200, 0);
		BitmapFont.tagTable.put("re", new int[] { 255, 0, 0 }); // received duel offers (DuelMenu 250)
		fontHeight = digitFont.cellHeight;
		hudPadding = fontAnimation.cellWidth;
		// A hero's pet (Hero.tick, refreshTarget; GameScreen2.updateUnits for the other heroes') appears
		// 32 px to his left and keeps within 32 px of him, 16 px to his left when in front of him.
		screenHeightRef = 32 * 32;
		bounceFactor = 16;
		gravity = followOffsetX = -32;
		// A monster's level-gap badge and minimap colour (Enemy, GameScreen2) mark 5 levels above or below the hero's.
		maxOffset = minOffset = 5;
		// A squad-mate within a cell's pixels has the marker under him (GameScreen2), and his fight within a cell brings the hero in.
		talkRangeX = talkRangeY = 36;
		bubbleCount = 1;
		mainViewport = gameScreen;
		AssetRegistry.loadLoadingIcons();
		AssetRegistry.loadImages();
		AssetRegistry.initAttacks();
		ToothSkin.loadTextures(true);
		BattleScreen.getLabel();
		// The menu host: list font, count font, animated, row text offset 3, button pad 3, line gap 2.
		MenuController.instance.screens.setup(smallFont, digitFont, true, 3, 3, 2, mainViewport.getWidth(), mainViewport.getHeight(), MenuController.instance);
		if (mainViewport.getWidth() > 0 && mainViewport.getHeight() > 0) {
			// Буфер кадра сразу, а не после первого сообщения о размере.
			resizeScreen(mainViewport.getWidth(), mainViewport.getHeight(), true);
		}
		loadingScreen = new LoadingScreen();
		// The overlay draws and times the messages (refusals, hints) only once started.
		MessageOverlay.instance.start();
		textForm = new TextInputForm();
		playerManager = new GameScreen2();
		SplashScreen splash = new SplashScreen();
		splash.loadLogos();
		tickTimer = splash;
	}

	/** Конец заставки: картинки и таблицы с сервера, затем автовход по сохранённому логину или стартовое меню (экран 1). */
	public static void startMidlet() {
		loadResources();
		// Заставка остановила меню (hideAll); с её концом меню снова закрываются — и при автовходе.
		MenuController.instance.screens.setPaused(false);
		// A refused or failed auto-login ends on the start menu, as a start without it.
		if (!(autoLoginEnabled && savedLogin.length() > 0 && login(savedLogin))) {
			MenuController.instance.openMenu(1);
		}
	}

	/** Номер записи настроек не выходит за начало хранилища. */
	public static void getClampedIndex() {
		if (currentRecordIndex < 0) currentRecordIndex = 0;
	}

	/** Выход из игры подтверждён: закрыть движок и завершить программу. */
	public static void exitGame() {
		if (applet.Main.instance != null) {
			applet.Main.instance.destroy();
		} else if (deviceInfo != null) {
			deviceInfo.destroy();
		}
	}

	/**
	 * Сессия нарушена (ответ о нарушении целостности): синхронизация мира остановлена,
	 * экран карты снят, после обложки снова стартовое меню.
	 */
	public static void startGameSession() {
		GlobalMapSync.stop();
		loggedIn = false;
		if (playerManager != null) playerManager.stop();
		tickTimer.start(0);
	}

	public static boolean isDemoMode() {
		return demoMode;
	}

	public static boolean isWidgetLocked() {
		return widgetLocked;
	}

	public static void onSmsUnavailable() {
	}

	public static String getEventBadge() {
		return String.valueOf(screenLevel);
	}

	public static void closeStore() {
		store = null;
	}

	public static void openStore() {
		try {
			if (store == null) store = openRecordStore(STORE_NAME, true);
		} catch (RecordStoreException e) {
			reportError("openStore", true, false, e);
		}
	}

	public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
		return RecordStore.openStore(name, create);
	}

	public static void releaseStore(RecordStore rs) throws RecordStoreException {
	}

	/**
	 * Сохранённый ответ (writeRecord(i, p.data)) без его 4-байтного кода ответа: поток стоит там же,
	 * где p.input после readInt() кода. null, если записи нет.
	 */
	public static DataInputStream readRecord(int index) {
		openStore();
		byte[] data = recordBytes(store, index);
		if (data == null || data.length < 4) return null;
		return new DataInputStream(new ByteArrayInputStream(data, 4, data.length - 4));
	}

	private static byte[] recordBytes(RecordStore rs, int index) {
		if (rs == null || index < 0 || index + 1 > rs.getNumRecords()) return null;
		return rs.getRecord(index + 1);
	}

	public static void writeRecord(int index, byte[] data) {
		openStore();
		writeRecord(store, index, data);
	}

	private static void writeRecord(RecordStore rs, int index, byte[] data) {
		if (rs == null) return;
		while (rs.getNumRecords() < index + 1) {
			rs.addRecord(new byte[0], 0, 0);
		}
		rs.setRecord(index + 1, data, 0, data.length);
	}

	/** Логин, пароль и настройки в запись slot. */
	public static void saveGame(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(savedLogin);
			out.writeUTF(sessionToken);
			out.writeBoolean(autoLoginEnabled);
			out.writeInt(clientVersion);
			writeRecord(openRecordStore(SETTINGS_NAME, true), slot, bytes.toByteArray());
		} catch (Exception e) {
			reportError("saveGame", true, false, e);
		}
	}

	private static void loadSettings() {
		try {
			byte[] data = recordBytes(openRecordStore(SETTINGS_NAME, true), currentRecordIndex);
			if (data == null || data.length == 0) return;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			savedLogin = in.readUTF();
			sessionToken = in.readUTF();
			autoLoginEnabled = in.readBoolean();
			clientVersion = in.readInt();
		} catch (Exception e) {
			reportError("loadSettings", true, false, e);
		}
	}

	public static void reportError(String msg, boolean log, boolean send, Throwable t) {
		if (msg != null) System.err.println(msg);
		if (t != null) t.printStackTrace();
	}

	/** Сообщение игроку о серьёзной ошибке (вход с другого устройства, ускорение, обрыв связи). */
	public static void showError(String msg) {
		reportError(msg, true, false, null);
		MessageOverlay.instance.showMessage(msg);
	}

	/** Перерисовать текущий экран. */
	public static void refreshScreen() {
		if (gameScreen != null) gameScreen.updateFrame();
	}

	/** Новый размер холста: буфер кадра и окно карты. */
	public static void resizeScreen(int w, int h, boolean force) {
		GameUtils.createCanvas(w, h);
		MenuController.instance.showScreen(w, h, true);
		if (mapViewport != null) {
			mapViewport.setWidth(w);
			mapViewport.setHeight(h);
		}
	}

	/** Перед показом карты: окно карты по размеру экрана в границах карты, прокрутка фона. */
	public static void prepareScreen() {
		if (mapViewport == null) {
			mapViewport = new Camera(0, 0, 0, 0, 0, 0, 0, 0, 0);
		}
		mapViewport.setWidth(mainViewport.getWidth());
		mapViewport.setHeight(mainViewport.getHeight());
		mapViewport.setBounds(0, 0, currentMap.pixelWidth, currentMap.pixelHeight);
		if (mapUpdater == null) {
			mapUpdater = new TileScroller();
		}
		hasUpdate = true;
	}

	public static void markLoaded() {
	}

	public static void notifyBusy() {
	}

	/** Список заданий изменился: QuestManager пересчитает его на следующем кадре карты (silent: без уведомления). */
	public static void setQuestsChanged(boolean silent) {
		app.model.QuestManager.INSTANCE.markDirty();
	}

	public static void refreshPlayersAsync(boolean force) {
	}

	/**
	 * Called by the network threads after each exchange: their clock (GameUtils.currentTime, read by
	 * Battle and the chat) moves on. The frame time (frameDelta) stays the game thread's own: taken
	 * here, it was lost to the world map's walk and animations.
	 */
	public static void updateTimers() {
		long now = System.currentTimeMillis();
		if (now > GameUtils.currentTime) {
			GameUtils.currentTime = now;
		}
	}

	/** Полоса: тёмный фон и заполненная доля value/max. */
	public static void drawBar(Painter g, int x, int y, int w, int h, int value, int max) {
		g.setColor(0x202020);
		g.fillRect(x, y, w, h);
		g.setColor(0xE0C040);
		g.fillRect(x, y, max <= 0 ? 0 : w * Math.max(0, Math.min(value, max)) / max, h);
	}

	/** Строка умения: как drawBar, неактивная строка серая. */
	public static void drawSkillRow(Painter g, int x, int y, int w, int h, int value, int max, boolean active) {
		g.setColor(0x202020);
		g.fillRect(x, y, w, h);
		g.setColor(active ? 0x40C040 : 0x808080);
		g.fillRect(x, y, max <= 0 ? 0 : w * Math.max(0, Math.min(value, max)) / max, h);
	}

	// Сеть (net)

	static {
		// Event parsers: strategy events and the indirect events of code -125.
		EventQueue.instance.addEventParser(new app.events.EventFactory());
		EventQueue.instance.addEventParser(new game.indirect.IndirectEventParser());
	}

	/** Streams of the one game socket, opened once SocketConnector has connected. */
	private static javax.connection.SocketConnection netConnection;
	private static DataInputStream netInput;
	private static java.io.DataOutputStream netOutput;

	/** Clan prices and limits, sent with the log-in reply. */
	public static int clanPrice, clanMinLevel, clanTextMaxLength;

	/** Stage masks of TileMap.readStage, in the order the map reply carries them. */
	private static final int[] MAP_STAGES = { 1, 2, 3, 4, 16, 5, 6, 7, 18 };

	/**
	 * One round trip on the one socket (UI thread, GlobalMapSync and BattleNetThread share it).
	 * Frame both ways: int body length, then the body. Returns false when the connection fails.
	 */
	public static synchronized boolean receive(PacketWriter p) {
		try {
			if (socketConnection == null) {
				SocketConnector connector = new SocketConnector(PORT);
				connector.run();
				if (!connector.connected) {
					return false;
				}
			}
			if (netConnection != socketConnection) {
				netInput = socketConnection.openDataInputStream();
				netOutput = socketConnection.openDataOutputStream();
				netConnection = socketConnection;
				connectionStartTime = System.currentTimeMillis();
			}
			// The body length goes into the four header bytes PacketWriter reserves.
			byte[] request = p.buffer.toByteArray();
			int length = request.length - 4;
			request[0] = (byte) (length >> 24);
			request[1] = (byte) (length >> 16);
			request[2] = (byte) (length >> 8);
			request[3] = (byte) length;
			long sentAt = System.currentTimeMillis();
			netOutput.write(request);
			netOutput.flush();
			int replyLength = netInput.readInt();
			if (replyLength < 0) {
				throw new java.io.IOException("wrong reply length " + replyLength);
			}
			byte[] reply = new byte[replyLength];
			netInput.readFully(reply);
			p.bufferInput = new ByteArrayInputStream(reply);
			p.input = new DataInputStream(p.bufferInput);
			// The raw reply (its code included) is kept only where the writer asks for it.
			p.data = p.compressed ? reply : null;
			p.closed = true;
			p.ready = true;
			bytesSent += request.length;
			bytesReceived += reply.length + 4;
			lastFrameTime = System.currentTimeMillis();
			pingInterval = (int) (lastFrameTime - sentAt);
			return true;
		} catch (java.io.IOException e) {
			reportError("Can't send request " + e.toString(), true, false, e);
			closeConnection();
			return false;
		}
	}

	private static void closeConnection() {
		try {
			if (socketConnection != null) {
				socketConnection.close();
			}
		} catch (java.io.IOException e) {
		}
		socketConnection = null;
		netConnection = null;
		netInput = null;
		netOutput = null;
	}

	public static void applyResponse(PacketWriter p) {
		EventQueue.instance.readEvents(p.input);
	}

	/**
	 * Images (bundle 1, keys 0..63) and the tables the map and the race picker read (1120000):
	 * data frames, tile sets, decorations, hero parts, monsters, battle units, races.
	 */
	public static void loadResources() {
		loadingScreen.show(true);
		try {
			int[] keys = new int[64];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = i;
			}
			BundleCache.loadBundle("Картинки", "Картинка", 0, keys, false, false, 1);
			PacketWriter p = new PacketWriter();
			p.writeInt(1120000);
			if (receive(p) && p.input.readInt() == 1120001) {
				DataInputStream in = p.input;
				AssetRegistry.loadDataItems(in);
				tileSets = new Viewport[in.readInt()];
				for (int i = 0; i < tileSets.length; i++) {
					tileSets[i] = new Viewport(in);
				}
				decorations = new Level[in.readInt()];
				int animated = 0;
				for (int i = 0; i < decorations.length; i++) {
					decorations[i] = new Level(in);
					if (decorations[i].animated) animated++;
					// TileMap.collectSprites takes the decorations this far past the screen's edges: they reach into it.
					maxDecorationWidth = maxDecorationHeight = Math.max(maxDecorationWidth, decorations[i].width);
					maxDecorationSpan = minDecorationY = Math.max(maxDecorationSpan, decorations[i].height);
				}
				// The map view redraws the tiles of the animated decorations only.
				decorationIndexes = new int[animated];
				for (int i = decorations.length - 1; i >= 0; i--) {
					if (decorations[i].animated) decorationIndexes[--animated] = i;
				}
				heroes = new SpriteSet[in.readInt()];
				for (int i = 0; i < heroes.length; i++) {
					heroes[i] = new SpriteSet(in);
				}
				monsters = new Sprite2[in.readInt()];
				for (int i = 0; i < monsters.length; i++) {
					monsters[i] = new Sprite2(in);
				}
				AssetRegistry.loadBattleUnits(in);
				app.game.Stage[] stages = new app.game.Stage[in.readInt()];
				for (int i = 0; i < stages.length; i++) {
					app.game.Stage stage = new app.game.Stage();
					int variants = in.readByte();
					stage.names = new String[variants];
					for (int v = 0; v < variants; v++) {
						stage.names[v] = in.readUTF();
					}
					stage.labels = new String[variants];
					for (int v = 0; v < variants; v++) {
						stage.labels[v] = in.readUTF();
					}
					stage.looping = in.readBoolean();
					stage.layers = new byte[in.readByte()];
					for (int l = 0; l < stage.layers.length; l++) {
						stage.layers[l] = in.readByte();
					}
					stage.frames = new short[stage.layers.length][][];
					for (int l = 0; l < stage.layers.length; l++) {
						stage.frames[l] = new short[in.readByte()][variants];
						for (int e = 0; e < stage.frames[l].length; e++) {
							for (int v = 0; v < variants; v++) {
								stage.frames[l][e][v] = in.readShort();
							}
						}
					}
					stages[i] = stage;
				}
				app.game.Stage.all = stages;
				// Auras (a name, an animation of battleUnits) drawn on the units that have one.
				items = new Cache[in.readInt()];
				for (int i = 0; i < items.length; i++) {
					items[i] = new Cache(in, true);
				}
			}
			loadItemRules();
			loadPasswordRules();
			loadDealRules();
			loadSkills();
			loadShopRules();
			loadWorldMap();
			loadClanRules();
		} catch (Exception e) {
			reportError("Can't load resources", true, true, e);
		}
		loadingScreen.hide();
	}

	/**
	 * Правила вещей и рынка с сервера (4300000): проценты рынка и скупки, курс кристалла, пороги
	 * уровней категорий, таблицы заточки и обучения питомцев; место в сумке, разброс урона.
	 */
	public static void loadItemRules() throws java.io.IOException {
		PacketWriter p = new PacketWriter();
		p.writeInt(4300000);
		if (!receive(p) || p.input.readInt() != 4300001) {
			return;
		}
		DataInputStream in = p.input;
		retryLimit = in.readInt();
		retryStep = in.readInt();
		retryDelay = in.readInt();
		jumpLimit = in.readInt();
		maxCost = in.readInt();
		levelThresholds = readInts(in);
		sharpenBonusTable = readInts(in);
		sharpenChanceTable = readInts(in);
		damageTable = readInts(in);
		shopIds = readInts(in);
		shopStamp = in.readInt();
		shopTitle = in.readUTF();
		shopOpen = in.readBoolean();
		manaTable = readInts(in);
		capTable = readInts(in);
		staminaTable = readInts(in);
		xpTable = readInts(in);
		panelTable = readInts(in);
		panelTable2 = readInts(in);
		panelTable3 = readInts(in);
		panelTable4 = readInts(in);
		panelTable5 = readInts(in);
		panelTable6 = readInts(in);
		panelTable7 = readInts(in);
		String[] titles = new String[8];
		int[] widths = new int[8];
		boolean[] visible = new boolean[8];
		for (int i = 0; i < 8; i++) {
			titles[i] = in.readUTF();
			widths[i] = in.readInt();
			visible[i] = in.readBoolean();
		}
		panelTitle = titles[0]; panelTitle2 = titles[1]; panelTitle3 = titles[2]; panelTitle4 = titles[3];
		panelTitle5 = titles[4]; panelTitle6 = titles[5]; panelTitle7 = titles[6]; panelTitle8 = titles[7];
		panelWidth = widths[0]; panelWidth2 = widths[1]; panelWidth3 = widths[2]; panelWidth4 = widths[3];
		panelWidth5 = widths[4]; panelWidth6 = widths[5]; panelWidth7 = widths[6]; panelWidth8 = widths[7];
		panelVisible = visible[0]; panelVisible2 = visible[1]; panelVisible3 = visible[2]; panelVisible4 = visible[3];
		panelVisible5 = visible[4]; panelVisible6 = visible[5]; panelVisible7 = visible[6]; panelVisible8 = visible[7];
		speedLimit = in.readInt();
		spawnLimit = in.readInt();
		despawnLimit = in.readInt();
	}

	/**
	 * Правила кланов с сервера (4400000 → 4400001): уровень для заявки (maxDrop), цена заявки
	 * (upgradeStep) и перемещения к другу (repairStep) в кристаллах, доля казны в день на переводы
	 * (%, maxRetries), два множителя остатка казны при переводе (reviveTime, respawnTime, ‰).
	 */
	public static void loadClanRules() throws java.io.IOException {
		PacketWriter p = new PacketWriter();
		p.writeInt(4400000);
		if (receive(p) && p.input.readInt() == 4400001) {
			maxDrop = p.input.readInt();
			upgradeStep = p.input.readInt();
			repairStep = p.input.readInt();
			maxRetries = p.input.readInt();
			reviveTime = p.input.readInt();
			respawnTime = p.input.readInt();
		}
	}

	/** Длина пароля с сервера (1160000 → 1160001 {int min, int max}): её проверяют новый герой и смена пароля. */
	public static void loadPasswordRules() throws java.io.IOException {
		PacketWriter p = new PacketWriter();
		p.writeInt(1160000);
		if (receive(p) && p.input.readInt() == 1160001) {
			minLobbySize = p.input.readInt();
			maxLobbySize = p.input.readInt();
		}
	}

	/**
	 * Правила сделок с сервера (4360000 → 4360001): срок сделки (мс, отсчёт в окне сделки), налог на
	 * золото (%) открытой и завершённой сделки, наибольшее число вещей в сделке.
	 */
	public static void loadDealRules() throws java.io.IOException {
		PacketWriter p = new PacketWriter();
		p.writeInt(4360000);
		if (receive(p) && p.input.readInt() == 4360001) {
			cacheTimeout = p.input.readInt();
			dashLimit = p.input.readInt();
			repairCost = p.input.readInt();
			retryCount = p.input.readInt();
		}
	}

	/**
	 * Навыки героя с сервера (1120200 → 1120201): int n, n × {UTF name, UTF hint, UTF description,
	 * UTF sound, int id (делитель), int[] links (значение по уровням), int price (ячейка tally),
	 * int[] frames (уровень героя по расе)} — Location.all, их читает SkillUpgradeMenu (меню 7).
	 */
	public static void loadSkills() throws java.io.IOException {
		PacketWriter p = new PacketWriter();
		p.writeInt(1120200);
		if (receive(p) && p.input.readInt() == 1120201) {
			app.game.Location[] all = new app.game.Location[p.input.readInt()];
			for (int i = 0; i < all.length; i++) {
				app.game.Location skill = all[i] = new app.game.Location();
				skill.name = p.input.readUTF();
				skill.hint = p.input.readUTF();
				skill.description = p.input.readUTF();
				skill.sound = p.input.readUTF();
				skill.id = p.input.readInt();
				skill.links = readInts(p.input);
				skill.price = p.input.readInt();
				skill.frames = readInts(p.input);
			}
			app.game.Location.all = all;
			app.game.Location.count = all.length;
		}
	}

	/**
	 * Цены бонусов с сервера (1455000 → 1455001), в кристаллах: переобучение, безопасность за срок
	 * (long dayLength, мс), место в инвентаре, смена расы, смена пола, имя питомца, срок премиума
	 * (long weekLength, мс), затем int n × {UTF множитель опыта, UTF множитель золота, int цена} —
	 * премиумы ShopScreen (меню 37, 92).
	 */
	public static void loadShopRules() throws java.io.IOException {
		PacketWriter p = new PacketWriter();
		p.writeInt(1455000);
		if (!receive(p) || p.input.readInt() != 1455001) {
			return;
		}
		DataInputStream in = p.input;
		baseCost = in.readInt();
		spriteSize = in.readInt();
		dayLength = in.readLong();
		frameCount = in.readInt();
		costStep = in.readInt();
		animSpeed = in.readInt();
		costMultiplier = in.readInt();
		weekLength = in.readLong();
		String[] xp = new String[in.readInt()];
		String[] gold = new String[xp.length];
		int[] prices = new int[xp.length];
		for (int i = 0; i < xp.length; i++) {
			xp[i] = in.readUTF();
			gold[i] = in.readUTF();
			prices[i] = in.readInt();
		}
		locations = xp;
		regions = gold;
		unlockLevels = prices;
	}

	/** int n, затем n чисел. */
	private static int[] readInts(DataInputStream in) throws java.io.IOException {
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	/**
	 * Clan action confirmed in dialog id (116 leave, 127 call to a friend, 128 kick, 129 hand over)
	 * for the chosen member.
	 */
	public static void sendAction(int id) {
		loadingScreen.show(true);
		try {
			PacketWriter p = new PacketWriter();
			p.writeInt(4490020);
			p.output.writeInt(app.anim.Config.Session.playerId);
			p.output.writeInt(id);
			if (receive(p)) {
				if (p.input.readInt() == 4490021) {
					applyResponse(p);
				} else {
					MessageOverlay.instance.showMessage("Произошла ошибка!");
				}
			}
		} catch (Exception e) {
			reportError("Error in sendAction", true, true, e);
		}
		loadingScreen.hide();
	}

	/**
	 * Player card (menu 63) of hero unitId: code 0 for a hero tapped on the map, 1 for a row of
	 * the neighbours list.
	 */
	public static void sendRequestCode(int unitId, int code) {
		loadingScreen.show(true);
		try {
			PacketWriter p = new PacketWriter();
			p.writeInt(1140000);
			p.output.writeInt(unitId);
			p.output.writeInt(code);
			if (receive(p)) {
				if (p.input.readInt() == 1140001) {
					app.anim.Config card = app.anim.Config.session;
					card.viewedHero = new app.anim.ItemInfo(p.input);
					card.viewedLevel = p.input.readInt();
					card.viewedClan = p.input.readUTF();
					card.viewedRating = p.input.readInt();
					card.viewedStatus = p.input.readUTF();
					card.attackInfo = p.input.readUTF();
					card.noAttackZone = p.input.readBoolean();
					card.heroViewMode = code;
					MenuController.instance.openMenu(63);
				} else {
					MessageOverlay.instance.showMessageFor("Герой недоступен", 3000);
				}
			}
		} catch (Exception e) {
			reportError("Error in sendRequestCode", true, true, e);
		}
		loadingScreen.hide();
	}

	/** Tells the server that the client left a state: from * 100 + to. */
	public static void sendEvent(int code) {
		try {
			PacketWriter p = new PacketWriter();
			p.writeInt(1150000);
			p.output.writeInt(code);
			receive(p);
		} catch (Exception e) {
			reportError("Error in sendEvent " + code, true, true, e);
		}
	}

	/**
	 * Вход героем name с паролем sessionToken. null: с автовходом входит под сохранённым именем,
	 * иначе спрашивает имя (меню 1, поле 170) и пароль (поле 171); ответы передаёт MenuEntryG. true: герой в мире.
	 */
	public static boolean login(String name) {
		if (name == null) {
			if (app.anim.Config.session.entryMode == 0 && autoLoginEnabled && savedLogin.length() > 0) {
				name = savedLogin;
			} else {
				textForm.open(0, "Имя героя", savedLogin, 1, 170, false, 32);
				return false;
			}
		}
		savedLogin = name;
		PacketWriter p = new PacketWriter();
		try {
			p.writeInt(1100000);
			p.output.writeUTF(savedLogin);
			p.output.writeUTF(sessionToken);
			p.output.writeUTF(String.valueOf(protocolVersion));
			return enterGame(p, 1100001);
		} catch (Exception e) {
			reportError("Error in login", true, true, e);
		}
		return false;
	}

	/** Новый герой: имя, пароль, раса (стадия) и вариант облика. */
	public static void register(String name, String password, int race, int variant) {
		savedLogin = name;
		sessionToken = password;
		PacketWriter p = new PacketWriter();
		try {
			p.writeInt(1100100);
			p.output.writeUTF(name);
			p.output.writeUTF(password);
			p.output.writeInt(race);
			p.output.writeInt(variant);
			enterGame(p, 1100101);
		} catch (Exception e) {
			reportError("Error in register", true, true, e);
		}
	}

	/** Забыл пароль: показывает ответ сервера. */
	public static void forgotPassword(String name) {
		loadingScreen.show(true);
		try {
			PacketWriter p = new PacketWriter();
			p.writeInt(1100200);
			p.output.writeUTF(name);
			if (receive(p)) {
				p.input.readInt();
				MessageOverlay.instance.showMessage(p.input.readUTF());
			}
		} catch (Exception e) {
			reportError("Error in forgotPassword", true, true, e);
		}
		loadingScreen.hide();
	}

	/**
	 * Sends a log-in or new-hero request; on okCode reads the session values and the hero, loads
	 * his map, shows the world and starts the world sync. A refusal shows the server's text.
	 */
	private static boolean enterGame(PacketWriter p, int okCode) throws java.io.IOException {
		loadingScreen.show(true);
		try {
			if (!receive(p)) {
				MessageOverlay.instance.showMessage("Нет связи с сервером");
				return false;
			}
			if (p.input.readInt() != okCode) {
				MessageOverlay.instance.showMessage(p.input.readUTF());
				return false;
			}
			heroId = p.input.readInt();
			serverTime = p.input.readLong();
			game.chat.ChatManager.INSTANCE.setClockOffset(System.currentTimeMillis() - serverTime);
			clanPrice = p.input.readInt();
			clanMinLevel = p.input.readInt();
			clanTextMaxLength = p.input.readInt();
			demoMode = p.input.readBoolean();
			widgetLocked = p.input.readBoolean();
			// A new session counts its event blocks from the start.
			EventQueue.instance.reset();
			applyResponse(p);
			saveGame(currentRecordIndex);
		} finally {
			loadingScreen.hide();
		}
		// In the world: the start menu (or the new hero's prompt) closes; a refusal above leaves it open.
		MenuController.instance.screens.tickPending();
		reloadMap(true);
		StateManager.instance.setState(4);
		GlobalMapSync.start2();
		GlobalMapSync.instance.resume();
		return true;
	}

	/** Goes through the map exit on side (0 east, 1 south, 2 west, 3 north). */
	public static boolean tryEnter(int side) {
		loadingScreen.show(true);
		try {
			PacketWriter p = new PacketWriter();
			p.writeInt(1130000);
			p.output.writeByte(side);
			if (receive(p) && p.input.readInt() == 1130001) {
				// The block moves the hero (-67); GameScreen2 then reloads the map.
				applyResponse(p);
				return true;
			}
		} catch (Exception e) {
			reportError("Error in tryEnter", true, true, e);
		} finally {
			loadingScreen.hide();
		}
		return false;
	}

	/**
	 * Loads the hero's map (Hero.selectedIndex): the object table, then the map stages. Without
	 * force, a map that is already loaded is kept.
	 */
	/** {map id, column, row}: where each map lies on the world map (menu 96). */
	public static int[][] worldPlaces = new int[0][];

	/**
	 * The world map (menu 96, MapScreen): its picture, the size of its cells, its margin and where
	 * each map lies on it (WORLD_MAP 1120100); reloadMap puts the hero's marker (eventCount,
	 * eventLevel) on his map's cell.
	 */
	public static void loadWorldMap() throws java.io.IOException {
		collisionMap = Sprite.loadFromPath("/Data/All/world_map.png");
		PacketWriter p = new PacketWriter();
		p.writeInt(1120100);
		if (!receive(p) || p.input.readInt() != 1120101) {
			return;
		}
		tileWidth = p.input.readInt();
		tileHeight = p.input.readInt();
		mapWidth = p.input.readInt();
		mapHeight = p.input.readInt();
		worldPlaces = new int[p.input.readInt()][];
		for (int i = 0; i < worldPlaces.length; i++) {
			worldPlaces[i] = new int[] { p.input.readInt(), p.input.readInt(), p.input.readInt() };
		}
	}

	public static void reloadMap(boolean force) {
		int mapId = app.game.Hero.defaultInstance.selectedIndex;
		if (mapId < 0 || !force && currentMap != null && currentMap.id == mapId) {
			return;
		}
		GameScreen2.running = true;
		loadingScreen.show(true);
		try {
			PacketWriter p = new PacketWriter();
			p.writeInt(1110000);
			p.output.writeInt(mapId);
			if (receive(p)) {
				if (p.input.readInt() == 1110001) {
					app.game.ObjectTable.loadAll(p);
					if (mapRenderer == null) {
						mapRenderer = new SpriteGrid();
					}
					TileMap map = new TileMap();
					for (int i = 0; i < MAP_STAGES.length; i++) {
						map.readStage(p, p.input, smallFont, MAP_STAGES[i]);
					}
					map.id = (short) mapId;
					for (int i = 0; i < worldPlaces.length; i++) {
						if (worldPlaces[i][0] == mapId) {
							eventCount = worldPlaces[i][1];
							eventLevel = worldPlaces[i][2];
						}
					}
					currentMap = map;
					map.finishLoad();
					// Cleared by the first world sync reply on the new map.
					loggedIn = true;
					if (StateManager.instance.getState() == 4 && playerManager != null) {
						playerManager.start();
					}
				} else {
					MessageOverlay.instance.showMessage(p.input.readUTF());
				}
			}
		} catch (Exception e) {
			reportError("Can't load map " + mapId, true, true, e);
		} finally {
			loadingScreen.hide();
			GameScreen2.running = false;
		}
	}
}
