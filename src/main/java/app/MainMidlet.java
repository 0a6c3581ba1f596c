/*
 * Starts and stops the application: the constructor hands the display and this launcher to
 * GameController and registers with the Scheduler. a() runs first-time setup once, then either
 * brings the game online or resumes it. saveAndPause records whether the screen was inactive and
 * suspends it, and destroy clears the flags and stops the worker, map sync, battle and progress
 * threads and closes the socket.
 */
package app;

import app.battle.BattleNetThread;

/**
 * Класс MainMidlet, осуществляющий запуск приложения.
 * 
 * 
 */
public final class MainMidlet extends javax.browser.link.BrowserLauncher {	
	/**
	 * Set to an empty string by a() when still null.
	 */
	public static String pendingUrl;
	
	/** 
	 * Строка платформы 
	 */
	public static String platform;
	
	/** 
	 * Строка профилей 
	 */
	public static String profiles;
	
	/** 
	 * Строка конфигурации 
	 */
	public static String configuration;
	
	public static String appLabel;
	
	/**
	 * Флаг:инициализирован или еще нет
	 */
	private static boolean initialized = false;
	
	/** 
	 * Сохранённое состояние экрана: 1 — был неактивен, 2 — был активен, 0 — не сохранено
	 */
	private static int pendingAction = 0;

	public MainMidlet() {
		GameController.mainCanvas = javax.graphics.render.DisplayManager.getInstance();
		GameController.deviceInfo = this;

		com.platform.core.Scheduler.getInstance().setApp(this);
	}

	/**
	 * Запустить приложение.
	 */
	@Override
	public final void a() {
		if (!initialized) {
			initialized = true;
			try {
				// Each property is read only when present, so a missing one leaves the field
				// unchanged; any exception is printed and setup continues.
				if (System.getProperty("microedition.platform") != null) {
					platform = System.getProperty("microedition.platform");
				}
				if (System.getProperty("microedition.profiles") != null) {
					profiles = System.getProperty("microedition.profiles");
				}
				if (System.getProperty("microedition.configuration") != null) {
					configuration = System
							.getProperty("microedition.configuration");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}


			if (MainMidlet.pendingUrl == null) {
				MainMidlet.pendingUrl = "";
			}
	
			try {
				GameController.debugEnabled = true;
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
			GameController.debugEnabled = false;
			
			if (GameController.gameScreen == null)
				GameController.gameScreen = new GameScreen();
		}

		// Restores the flag saved by saveAndPause: 1 makes the screen inactive, 2 active, and 0
		// leaves it as it is.
		if (MainMidlet.pendingAction != 0) {
			GameController.gameScreen.inactive = MainMidlet.pendingAction == 1;
		}
		
		GameController.getClampedIndex();
		// isOnline is false on the first start and after destroy, so those calls restore state,
		// start the tick timer and the worker and return; other calls only clear suspended.
		if (!GameController.isOnline) {
			GameController.isPaused = false;
			GameController.isOnline = true;
			GameController.restoreState();
			GameController.tickTimer.start(0);
			GameController.gameScreen.startWorker(GameController.mainCanvas);
			return;
		}
		GameController.gameScreen.suspended = false;
	}

	/**
	 * Сохранить и поставить на паузу.
	 */
	public static void saveAndPause() {
		if (GameController.gameScreen != null) {
			// The old inactive value is saved for a() before inactive and suspended are forced
			// true.
			MainMidlet.pendingAction = GameController.gameScreen.inactive ? 1
					: 2;
			GameController.gameScreen.inactive = true;
			GameController.gameScreen.suspended = true;
			GameController.gameScreen.deactivateScreens();
		}
	}

	/**
	 * Уничтожить приложение.
	 */
	public final void destroy() {
		com.platform.core.Scheduler.getInstance();
		
		GameController.busy = false;
		GameController.isOnline = false;
		GameController.hasUpdate = false;
		// Clearing initialized and pendingAction makes the next a() repeat setup and skip
		// restoring the inactive flag.
		MainMidlet.initialized = false;
		MainMidlet.pendingAction = 0;
		
		if (GameController.gameScreen != null) {
			GameController.gameScreen.stopWorker();
		}
		GlobalMapSync.stop();
		BattleNetThread.stop();
		ProgressTimer.requestStop();
		
		// Close failures are ignored so that shutdown still finishes.
		try {
			if (GameController.socketConnection != null) {
				GameController.socketConnection.close();
			}
		} catch (Exception ex) {
		}
	}
}
