package app.anim;

import app.GameController;

/** Test helper: taps through the splash of a headless start until the start menu is up. */
final class SplashTaps {
	static void tapThrough() throws InterruptedException {
		for (int i = 0; i < 20 && MenuController.instance.getCurrent() == null; i++) {
			GameController.tickTimer.onPointerDragged(0, 0);
		}
		for (int i = 0; i < 1200 && MenuController.instance.getCurrent() == null; i++) {
			Thread.sleep(50); // the splash may end on the game loop's clock: startMidlet runs there then
		}
	}
}
