/*
 * Declares the callbacks that a screen driven by GameScreen receives: frame drawing, show and
 * focus, per-tick updates, disposal, the press and release of individual keys, pointer, scroll and
 * drag events, and a busy query. Only the key 1 release, the star press and the right release have
 * empty defaults, so each screen must implement every other callback.
 */
package app.game;

import javax.graphics.render.Painter;

/**
 * Экран, которым управляет GameScreen: рисование, показ/скрытие, клавиши и касания.
 */
public interface Callbacks {
	void drawFrame(Painter g, boolean paintContent);
	void onLeftSoftPressed();
	void onLeftSoftReleased();
	void onRightSoftPressed();
	void onRightSoftReleased();
	void onUpReleased();
	void onLeftPressed();
	void onKey7Released();
	void onKey9Released();
	void onKey3Pressed();
	void onKey1Pressed();
	void onKey7Pressed();
	void onKey0Pressed();
	void onDownReleased();
	void onKey3Released();
	void clearScreen();
	void onRightPressed();
	void onFirePressed();
	void onFocus();
	void onKeyPoundPressed();
	void onScroll(int direction);
	void onDragStart();
	void onDragEnd();
	void onLeftReleased();
	void onUpPressed();
	void onDownPressed();
	void onKey9Pressed();
	void onFireReleased();
	void onShow();
	void tick();
	void dispose();
	void onPointerPressed(int x, int y);
	void onPointerDragged(int x, int y);
	void onPointerReleased(int x, int y);
	void onPointerMoved(int x, int y);
	boolean isBusy();

	/** Клавиши 1, * и «вправо»: экран, которому они не нужны, их пропускает. */
	default void onKey1Released() {
	}

	default void onKeyStarPressed() {
	}

	default void onRightReleased() {
	}
}
