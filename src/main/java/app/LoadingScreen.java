/*
 * Draws a loading overlay: a smoke-and-snake animation centred on the viewport, an optional
 * percentage and an optional text message in a Widget box. show resets the elapsed time, progress
 * and message and turns on forced repainting, starting ProgressTimer. setProgress and setMessage
 * store values under the object's lock, which paintProgress also holds while it reads them and
 * draws. The widget calls back onPaintBackground to draw the laid-out message inside its clip, and
 * hide stops the timer, drops forced repainting and reactivates the game screens.
 */
package app;

import app.anim.ToothSkin;
import app.anim.Widget;
import app.anim.WidgetListener;
import app.core.GameUtils;
import app.core.GlyphParser;
import app.core.LineLayout;
import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

/**
 * Класс, отвечающий за показ экрана загрузки (прокрутка + вывод текста)
 * 
 *
 */
public final class LoadingScreen implements WidgetListener {
	// Параметры класса
	private Widget loadingView;
	/**
	 * Set by setMessage and cleared by reset; while true, paintProgress draws the message box and
	 * shows the animation without waiting 400 ms.
	 */
	private boolean loadingActive = false;
	
	private String msg = "";
	/**
	 * Holds the text that msgLayout was built from, so the layout is built on the first paint with
	 * a message and rebuilt only when msg changes between paints.
	 */
	private String compiledMsg = "";
	private LineLayout msgLayout = null;

	/**
	 * Percentage to print; reset sets it to -1, which hides the number until setProgress stores a
	 * value of 0 or more.
	 */
	private int pos;
	/**
	 * Time of the last paintProgress call, so each paint adds only the milliseconds since the
	 * previous one.
	 */
	private long prevTime;
	/**
	 * Milliseconds summed from paint deltas since the last reset; drives both the 400 ms delay and
	 * the animation frame.
	 */
	private long time = 0;
	/**
	 * Only state 0, the animation, is drawn; reset returns to it.
	 */
	private int state;


	/**
	 * The widget gets this object as its listener, so painting it calls back onPaintBackground.
	 */
	public LoadingScreen(){
		loadingView = new Widget(this, ToothSkin.INSTANCE, 9,
				7, false);
	}
	
	/**
	 * Установить позицию.
	 */
	public final void setProgress(int pos) {
		synchronized(this){
			this.pos = pos;
		}
	}
	
	/**
	 * Задать сообщение
	 */
	public final void setMessage(String msg) {
		// Ignored while smallFont is null, since paintProgress needs that font to lay out the
		// message.
		if(GameController.smallFont == null)
			return;
		
		synchronized(this){
			loadingActive = true;
			this.msg = msg;
		}
	}
	
	/**
	 * Остановить таймер прогресса и сбросить экран.
	 */
	public final void hide() {
		// The timer is stopped and forceRepaint cleared before GameUtils timing is refreshed and
		// the game screens are reactivated.
		ProgressTimer.stop();
		
		synchronized(this){
			GameController.gameScreen.forceRepaint = false;
		}
		
		GameUtils.updateTimer();
		GameUtils.clampFrameDelta();
		
		GameController.gameScreen.deactivateScreens();
		GameController.gameScreen.activateScreen();
	}

	/**
	 * Перезапустить отображение.
	 */
	public final void show(boolean startTimer) {
		// Включить перерисовку.
		reset(true, false, 0, false, "");
	}
	
	/**
	 * Сбросить до начального состояния
	 */
	private void reset(boolean enableRepaintMode, boolean startListener,
			int pos, boolean startTimer, String msg) {
		GameController.gameScreen.deactivateScreens();
		this.loadingActive = false;
		this.msg = msg;
		this.time = 0;
		
		this.pos = -1;
		// Starting prevTime now makes the first paint's delta count from this reset rather than
		// from an older paint.
		this.prevTime = System.currentTimeMillis();
		
		// Включить перерисовку.
		synchronized(this) {
			state = 0;
			// ProgressTimer starts only when forceRepaint changes from false to true, so calling
			// show again while repainting is already on starts no second timer.
			if (!GameController.gameScreen.forceRepaint) {
				GameController.gameScreen.forceRepaint = true;
				
				if (enableRepaintMode) {
					ProgressTimer.start(false, 0);
				}
			}
		}
	}
	
	/**
	 * Загрузочный экран
	 */
	public final void paintProgress(Painter g) {
		// Same lock as setProgress, setMessage and the forceRepaint updates, so one paint sees a
		// consistent pos, msg and loadingActive.
		synchronized (this) {
			long time = System.currentTimeMillis();
			long delta = time - this.prevTime;
			this.prevTime = time;
			
			if (loadingActive && GameController.smallFont != null) {

				if (msgLayout == null || !compiledMsg.equals(msg)) {
					compiledMsg = msg;

					final GlyphParser parser = new GlyphParser();
					parser.parse(msg, GameController.smallFont);
					msgLayout = new LineLayout();
					msgLayout.layout(parser, getMaxWidth(), 1, GameController.smallFont);
				}

				// Box height is at least two font cells plus one pixel; for example cellHeight 10
				// gives 21 even when a one-line block is shorter.
				final int msgHeight = Math.max(
						2 * GameController.smallFont.cellHeight + 1, msgLayout
								.blockHeight(GameController.smallFont));
				// The box is never narrower than getMaxWidth, and is wider only if a laid-out line
				// exceeds it.
				final int msgWidth = Math.max(getMaxWidth(), msgLayout.getMaxWidth());
				
				// Content width msgWidth + 4 leaves 2 pixels on each side, matching
				// onPaintBackground drawing at x 2 within clipWidth - 4.
				loadingView.layout(
						GameController.mainViewport.getWidth(),
						GameController.mainViewport.getHeight(),
						3, 0, 
						4, 0, 
						0, msgWidth + 4, 
						0, msgHeight, true);
				loadingView.paint(g);
			}
			
			this.time += delta;
			// The animation appears only after 400 ms in total, or at once when a message is
			// active or a percentage is set.
			if (this.time >= 400 || loadingActive || pos >= 0) {
				switch (state) {
				case 0: // Анимация загрузки
					// Each frame lasts 120 ms and a cycle has 8 frames, 960 ms; for example time
					// 1700 gives t 740 and frame 6.
					final int fr = 120;
					final int mod = fr * 8;
					final int t;

					t = (int) (this.time % mod);
					final int frame = t / fr;
					
					final Sprite smoke;
					// Even frames use loadingSmoke0 and odd frames loadingSmoke1, so the two
					// sprites alternate every 120 ms.
					if (frame % 2 == 0) {
						smoke = AssetRegistry.loadingSmoke0;
					} else {
						smoke = AssetRegistry.loadingSmoke1;
					}

					// group runs 0 to 3, two frames each, and picks transform 0, 5, 3 or 6; in
					// groups 0 and 2 the sprite's width centres it horizontally and its height
					// vertically, in groups 1 and 3 the two are swapped. Frame 6 gives group 3 and
					// transform 6.
					final int group = frame / 2;
					int smokeTr = 0;
					// Initial values equal case 0; the switch covers every group because frame
					// always stays below 8.
					int smokeHeight = smoke.getWidth();
					int smokeWidth = smoke.getHeight();
					
					switch (group) {
						case 0:
							smokeTr = 0;
							smokeHeight = smoke.getWidth();
							smokeWidth = smoke.getHeight();
							break;
						case 1:
							smokeTr = 5;
							smokeHeight = smoke.getHeight();
							smokeWidth = smoke.getWidth();
							break;
						case 2:
							smokeTr = 3;
							smokeHeight = smoke.getWidth();
							smokeWidth = smoke.getHeight();
							break;
						case 3:
							smokeTr = 6;
							smokeHeight = smoke.getHeight();
							smokeWidth = smoke.getWidth();
							break;
					}
					// Smoke, snake and percentage all share one centre point, half the snake's
					// height above the viewport centre.
					final int snakeHeight = AssetRegistry.loadingSnake.getHeight();
					
					// Описание кадра:дым
					g.drawTransformed(
							smoke, 0, 0,
							smoke.getWidth(), smoke.getHeight(), 
							smokeTr, 
							GameController.mainViewport.getWidth() / 2 - smokeHeight / 2,
							GameController.mainViewport.getHeight() / 2 - smokeWidth / 2 - snakeHeight / 2);
					
					// Описание кадра:змейка
					g.drawAligned(AssetRegistry.loadingSnake, 
							GameController.mainViewport.getWidth() / 2
									- AssetRegistry.loadingSnake.getWidth() / 2,
							GameController.mainViewport.getHeight() / 2
									- AssetRegistry.loadingSnake.getHeight() / 2
									- snakeHeight / 2, 0);

					// Drawn only when pos is 0 or more and digitFont is loaded; pos 42 prints
					// "42%" centred on its measured text width.
					if (pos >= 0 && GameController.digitFont != null) {
						final String posString = pos + "%";
						final int fontHalfHeight = GameController.digitFont.cellHeight / 2;
						final int fontWidth = GameController.digitFont.textWidth(posString);
						
						GameController.digitFont.draw(
								g, posString,
								GameController.mainViewport.getWidth() / 2 - fontWidth
										/ 2,
								GameController.mainViewport.getHeight() / 2
										- fontHalfHeight - snakeHeight / 2);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Message width limit is 176 pixels or the viewport width minus 14, whichever is smaller: a
	 * 240-wide viewport gives 176, a 160-wide one gives 146.
	 */
	private static int getMaxWidth() {
		return Math.min(176, GameController.mainViewport.getWidth() - 10 - 4);
	}

	@Override
	public final void onPaintForeground(Widget view, Painter g) {}

	@Override
	public final void onPaintBackground(Widget view, Painter g) {
		// Only a view with priority 9 draws the message, centred vertically; clipHeight 30 and a
		// block height of 14 put it at y 8.
		switch (view.priority) {
		case 9:
			msgLayout.drawLines(g, 2, (view.clipHeight - msgLayout.blockHeight(GameController.smallFont)) / 2, 
					loadingView.clipWidth - 4, loadingView.clipHeight, 0,
					0, GameController.smallFont);
			break;
		}
	}

	@Override
	public final void onChanged(Widget view) {}

	@Override
	public final void onScrolled(Widget view, int dx,
			int dy) {}

	@Override
	public final void onScrollEnd(Widget view, int dx, int dy,
			boolean stop) {}

	@Override
	public final void onBoundsChanged(Widget view, int x, int y, int width,
			int height) {}

	@Override
	public final void onSizeChanged(Widget view, int width, int height) {}

	@Override
	public final void onMoved(Widget view, int x,
			int y) {}

	@Override
	public final void onShown(Widget view) {}

	@Override
	public final void onHidden(Widget view) {}

	@Override
	public final void onInsetsChanged(Widget view, int padding, int margin) {}

	@Override
	public final void onWidthChanged(Widget view, int width) {}

	@Override
	public final void onHeightChanged(Widget view,
			int height) {}

	@Override
	public final void onXSettled(Widget view) {}

	@Override
	public final void onYSettled(Widget view) {}

	@Override
	public final void onYChanged(Widget view, int dy) {}

	@Override
	public final void onDetached(Widget view) {}
}
