/*
 * Shows each logo sprite centred on black, then a cover image with a random tip laid out along the
 * bottom edge. tick advances when the current item's delay in frameDelays has passed, and a
 * left-soft release or a drag skips ahead. loadLogos must run before setMode or start, because
 * both read logos. start sets the mode, hides the menus and makes this the current screen; at the
 * step past the cover, mode 0 frees the logos and starts the midlet, and modes 2 and 3 exit the
 * game.
 */
package app;

import app.anim.MenuController;
import app.core.GameUtils;
import app.core.GlyphParser;
import app.core.LineLayout;
import app.game.Callbacks;
import text.ChatStrings;
import java.util.Vector;
import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

/**
 * Класс SplashScreen для показа заставки
 * 
 *
 */
public final class SplashScreen implements Callbacks {
	// Переменные класса.
	/** sprite обложки */
	public Sprite coverImage;
	
	/** Последовательность логотипов */
	private Sprite[] logos;
	/**
	 * Tip text laid out across the full viewport width; setMode builds a new one on each call.
	 */
	private LineLayout footerLayout;
	private int mode;
	/**
	 * Line count times line step; drawFrame puts the footer's top this far above the bottom, so 3
	 * lines of step 12 start at height minus 36.
	 */
	private int footerHeight;

	/** Индекс текущего логотипа */
	private int logoIndex = 0;
	/**
	 * Value of GameUtils.currentTime when the current item appeared; tick compares the elapsed
	 * time with frameDelays[logoIndex].
	 */
	private long startTime;
	private boolean finished;
	/**
	 * tick advances only while true; advance clears it after the last step.
	 */
	private boolean animating;

	/** Задержки для отображения логотипа */
	private static int frameDelays[] = { 5000, 2000, 2000, 2000, 2000, 2000,
			2000, 2000, 2000 };

	/**
	 * Set once mode 0 has finished; advance then does nothing until setMode clears it.
	 */
	private boolean done = false;
	private boolean skipped = false;
	
	public final void start(int mode) {
		setMode(mode);
		MenuController instance = MenuController.instance;
		instance.hideAll();
		GameController.gameScreen.resume();
		GameController.gameScreen.setCurrentScreen(this);
	}
	
	public final void setMode(int mode) {
		done = false;
		this.mode = mode;
		footerLayout = new LineLayout();
		
		final String[] tips = ChatStrings.tips;
		final int tipIndex = GameUtils.randomBelow(49);
		{
			final GlyphParser parser = new GlyphParser();
			parser.parse(ChatStrings.tips[tipIndex],
					GameController.smallFont);
			footerLayout.layout(parser, GameController.mainViewport.getWidth(),
					1, GameController.smallFont);
			footerHeight = footerLayout.getLineWidths().length * footerLayout.getLineStep();
		}
		startTime = GameUtils.currentTime;
		animating = true;
		
		finished = true;
		// Modes 2 and 3 start directly at the cover; other modes start at the first logo.
		if (mode == 3 || mode == 2) {
			logoIndex = logos.length;
		}	else {
			if (logoIndex >= logos.length) {
				// With startTime at 0 the delay has already passed, so the next tick calls
				// advance and the sequence ends.
				startTime = 0;
				return;
			}
			logoIndex = 0;
		}
	}
	
	/**
	 * Загрузка обложки и логотипов из ресурсов
	 */
	public final void loadLogos() {
		// Добавляем логотипы в Vector по мере их чтения
		try {
			// The cover is loaded only when soundEnabled is true; otherwise it stays null and
			// drawFrame skips it.
			if (!GameController.soundEnabled) {
				coverImage = null;
			} else {
				coverImage = Sprite
						.loadFromPath("/Data/All/Cover.png");
			}
			
			final Vector vec = new Vector();
			try {
				// Loads logo0, logo1 and so on until a load throws; that exception ends the loop
				// and the sprites gathered so far, possibly none, become logos.
				for (int i = 0;; i++) {
					vec.addElement(Sprite.loadFromPath("/Data/All/logo"
							+ i + ".png"));
				}
			} catch (Exception e) {
				logos = new Sprite[vec.size()];
				for (int i = 0; i < vec.size(); i++) {
					logos[i] = (Sprite) vec.elementAt(i);
				}
			}
		} catch (Exception ex) {
		}
	}
	
	private void advance() {
		if (done) return;
		
		// Each call restarts the timer and moves one item on; the sequence ends only when the
		// index passes logos.length, after the cover. With two logos in mode 0 the index goes 0,
		// 1, 2 (cover), then 3 is clamped back to 2, animation stops, the logos are freed and the
		// midlet starts.
		startTime = GameUtils.currentTime;
		logoIndex += 1;
		if (logoIndex > logos.length) {
			logoIndex = logos.length;
			animating = false;
			
			// Other modes just stop animating and keep showing the cover.
			switch (mode) {
			case 0:
				for (int i = 0; i < logos.length; i++) {
					logos[i] = null;
				}
				done = true;
				GameController.startMidlet();
				break;
			case 2:
				// In mode 2, advertId is opened through deviceInfo first when versionMismatch is
				// set and advertId is not empty; failures are printed and the game still exits.
				if (GameController.versionMismatch
						&& !GameController.advertId.equals("")) {
					try {
						GameController.deviceInfo.openUrl(GameController.advertId);
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}
				}
				GameController.exitGame();
				break;
			case 3:
				GameController.exitGame();
				break;
			}
		}
	}
	
	@Override
	public final void onShow() {
		// Обрабатываем происходившие события
		EventQueue.instance.processEvents();
	}

	@Override
	public final void tick() {
		// Обрабатываем происходившие события
		EventQueue.instance.processEvents();
		
		GameController.fontAnimation.refresh();
		
		// Обновить анимацию текста
		if (GameController.smallFont != null) {
			GameController.smallFont.refresh();
		}
		
		// Timing is checked on every tick against the delay for the current logo.
		if (animating && (GameUtils.currentTime - startTime >= frameDelays[logoIndex])) {
			advance();
		}
	}

	@Override
	public final void drawFrame(Painter g, boolean enabled) {
		// Below logos.length a logo is centred on black; at logos.length the cover and footer tip
		// are drawn and white is left set on the painter.
		if (logoIndex < logos.length) {
			g.setColor(0x000000);
			g.fillRect(0, 0, GameController.mainViewport.getWidth(), GameController.mainViewport.getHeight());
			
			g.drawAligned(logos[logoIndex], GameController.mainViewport.getWidth() / 2
					- logos[logoIndex].getWidth() / 2, GameController.mainViewport.getHeight()
					/ 2 - logos[logoIndex].getHeight() / 2, 0);
		} else {
			g.setColor(0x000000);
			g.fillRect(0, 0, GameController.mainViewport.getWidth(), GameController.mainViewport.getHeight());
			
			if (coverImage != null) {
				g.drawAligned(coverImage, GameController.mainViewport.getWidth() / 2
						- coverImage.getWidth() / 2, GameController.mainViewport.getHeight()
						/ 2 - coverImage.getHeight() / 2, 0);
			}
					
			footerLayout.drawLines(g, 0, GameController.mainViewport.getHeight() - footerHeight,
					GameController.mainViewport.getWidth(), GameController.mainViewport.getHeight(), 0,
					0, GameController.smallFont);	
			
			g.setColor(0xFFFFFF);
		}
	}

	@Override
	public final void onPointerPressed(final int x, final int y) {
	}

	@Override
	public final void onPointerDragged(final int x, final int y) {
		// A drag skips to the next logo, as onLeftSoftReleased does.
		advance();
	}

	@Override
	public final void onPointerReleased(final int x, final int y) {
	}
	
	@Override
	public final void onPointerMoved(final int x, final int y) {
	}

	@Override
	public final void onDownPressed() {
	}

	@Override
	public final void onScroll(final int direction) {
	}
	
	@Override
	public final boolean isBusy() {
		// Reports busy whenever the splash is the current screen.
		return true;
	}

	@Override
	public final void onFocus() {
		GameController.refreshScreen();
	}

	@Override
	public final void onKeyPoundPressed() {
	}

	@Override
	public final void onFireReleased() {
	}
	
	@Override
	public final void dispose() {
	}
	
	@Override
	public final void onLeftSoftPressed() {
	}

	@Override
	public final void onLeftSoftReleased() {
		// Skips to the next item, as the timer would.
		advance();
	}

	@Override
	public final void onRightSoftPressed() {
	}

	@Override
	public final void onRightSoftReleased() {
	}

	@Override
	public final void onUpReleased() {
	}

	@Override
	public final void onLeftPressed() {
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
	public final void onDownReleased() {
	}

	@Override
	public final void onKey3Released() {
	}

	@Override
	public final void clearScreen() {
	}

	@Override
	public final void onKey9Pressed() {
	}

	@Override
	public final void onRightPressed() {
	}

	@Override
	public final void onFirePressed() {
	}

	@Override
	public final void onDragStart() {
	}

	@Override
	public final void onDragEnd() {
	}

	@Override
	public final void onLeftReleased() {
	}

	@Override
	public final void onUpPressed() {
	}
}
