/*
 * Shows a non-interactive acknowledgement screen whose only content is button labels built from
 * the top task's label. enter posts event 18 to the top task and listener. Every acknowledgement
 * path (onResume, any focus change, or a change on a priority 12 widget) goes through onShow,
 * which posts event 17. The screen requests no item space and keeps no state of its own.
 */
package app.anim;

import javax.graphics.render.Painter;

public final class OkScreen extends BaseScreen implements WidgetListener {
	public OkScreen(BattleScreen display, Object object) {
		super(display, object);
	}
	
	@Override
	public final void enter() {
		super.enter();
		game.prepareTop();
		// Event 18 is posted after prepareTop and before the widgets are built; pending events are
		// flushed last.
		if (game.topTask != null) {
			game.postEvent(game.topTask, 18, null);
		}
		if (game.topListener != null) {
			game.postEvent(game.topListener, 18, null);
		}
		game.refreshLayout();
		buildWidgets();
		game.flushPending();
	}
	
	@Override
	protected final void buildWidgets() {
		widgets.clearWidgets();
		BattleScreen.addButtons(true, widgets, this, game.ownerHp, game.opponentHp, game.owner, game.speed);
		game.topBar.setOwner(this);
	}
	
	@Override
	public final void resize(int width, int height) {
		super.resize(width, height);
		buildWidgets();
	}
	
	@Override
	public final int getItemSpan(int width) {
		// Requests no item space, since the screen shows only buttons.
		return 0;
	}
	
	@Override
	public final boolean isInteractive() {
		return false;
	}
	
	@Override
	public final void onShow() {
		super.onShow();
		if (game.topTask != null) {
			game.postEvent(game.topTask, 17, null);
		}
		if (game.topListener != null) {
			game.postEvent(game.topListener, 17, null);
		}
	}
	
	@Override
	public final void onFocusChanged(boolean hasFocus) {
		super.onFocusChanged(hasFocus);
		// Gaining focus and losing focus both acknowledge.
		onShow();
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		onShow();
	}
	
	@Override
	public final void onPaintForeground(Widget widget, Painter painter) {
	}
	
	@Override
	public final void onPaintBackground(Widget widget, Painter painter) {
		// A missing task and a null label both give an empty prefix.
		String dialogText = game.topTask == null ? "" : game.topTask.getLabel();
		if (dialogText == null) {
			dialogText = "";
		}
		BattleScreen.drawButtonLabel(widget, painter, "", "", dialogText + "\u0292\u0293OK", game.owner, game.speed);
	}
	
	@Override
	public final void onChanged(Widget widget) {
		switch (widget.priority) {
		case 12: 
			onShow();
			return;
		default: 
	return;
		}
	}
	@Override
	public final void onBoundsChanged(Widget widget, int i, int i2, int i3, int i4) {
	}
	@Override
	public final void onSizeChanged(Widget widget, int i, int i2) {
	}
	@Override
	public final void onMoved(Widget widget, int i, int i2) {
	}
	@Override
	public final void onShown(Widget widget) {
	}
	@Override
	public final void onHidden(Widget widget) {
	}
	@Override
	public final void onDetached(Widget widget) {
	}
	@Override
	public final void onScrolled(Widget widget, int i, int i2) {
	}
	@Override
	public final void onYChanged(Widget widget, int i) {
	}
	@Override
	public final void onXSettled(Widget widget) {
	}
	@Override
	public final void onYSettled(Widget widget) {
	}
	@Override
	public final void onWidthChanged(Widget widget, int i) {
	}
	@Override
	public final void onHeightChanged(Widget widget, int i) {
	}
	@Override
	public final void onInsetsChanged(Widget widget, int i, int i2) {
	}
	@Override
	public final void onScrollEnd(Widget widget, int x, int y, boolean fromTouch) {
	}
}
