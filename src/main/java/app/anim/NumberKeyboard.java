/*
 * Turns the grid keyboard into an entry for an integer between minValue and maxValue, using one
 * row of ten digit cells and a last cell that deletes. A header built from the bounds is painted
 * above the grid, followed by the input and its unit. Each edit posts event 9 with the value
 * clamped to the range. Confirming posts 11 when the text is in range and otherwise replaces the
 * text with the clamped value, and cancelling posts 10. configure must run before enter, which
 * normalizes and publishes input.
 */
package app.anim;

import app.core.GameUtils;
import app.core.GlyphParser;
import app.core.LineLayout;
import javax.graphics.render.Painter;

public final class NumberKeyboard extends GridKeyboard implements WidgetListener {
	private int minValue;
	private int maxValue;
	private String unit;
	private LineLayout menu = new LineLayout();
	
	public NumberKeyboard(BattleScreen display, Object object) {
		// Only the delete cell is set, at column 10 of row 0; with the other coordinates at -1,
		// confirm and cancel come from the buttons through onChanged.
		super(display, new String[][][] {
			{
				{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "\u033a\u033b"}
			}
		}, -1, -1, 10, 0, -1, -1, -1, -1, object);
	}
	
	/**
	 * Must precede enter: input becomes the decimal text of selectedValue, and the bounds feed the
	 * header, normalizeText and the range checks.
	 */
	protected final void configure(int selectedValue, int minValue, int maxValue, String unit) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.unit = unit;
		input = String.valueOf(selectedValue);
	}
	@Override
	public final void enter() {
		super.enter();
	}
	
	@Override
	protected final void buildWidgets() {
		String template = "\u043e\u0442 % \u0434\u043e %:";
		// Each '%' in the template is filled by minValue and then maxValue, and the result is laid
		// out to the top bar's text width.
		String unit = GameUtils.replaceCharAll(template, '%', new String[] {
			String.valueOf(minValue), String.valueOf(maxValue)
		});
		menu = new LineLayout();
		GlyphParser parser;
		(parser = new GlyphParser()).parse(unit, game.owner);
		menu.layout(parser, getTextWidth(), game.level, game.owner);
		
		game.refreshLayout();
		// Runs after the header layout, because placing the cursor reads getHeaderHeight, which
		// counts menu lines.
		super.buildWidgets();
	}
	
	private int getTextWidth() {
		return Math.max(1, game.topBar.clipWidth - 4);
	}
	
	@Override
	protected final int[] computeLayout() {
		return super.computeLayout();
	}
	
	@Override
	public final int getPadding() {
		return BattleScreen.paddedHeight(game.owner, game.speed) + 8;
	}
	
	@Override
	protected final int getHeaderHeight() {
		// Header lines plus one line for input and unit, each font height plus game.level, then 2
		// px; e.g. 1 line, height 12, level 2 give 2 * 14 + 2 = 30.
		int lineCount = menu.lineCount() + 1;
		return lineCount * (game.owner.cellHeight + game.level) + 2;
	}
	
	@Override
	public final void onPaintBackground(Widget widget, Painter painter) {
		super.onPaintBackground(widget, painter);
		switch (widget.priority) {
		case 100: 
			menu.drawLines(painter, 2, 2, getTextWidth(), getHeaderHeight(), 
					0, 0, 
					game.owner);
			// Centred on the line right after the header text.
			String displayText = input + unit;
			int textWidth = game.owner.textWidth(displayText);
			game.owner.draw(painter, displayText, 
					(widget.clipWidth - textWidth) / 2, 
					menu.lineCount() * (game.owner.cellHeight + game.level) + 2);
			return;
		default: 
		}
	}
	
	@Override
	protected final String getConfirmLabel() {
		// An out-of-range input swaps the confirm label for another text.
		return isInRange(input) ? super.getConfirmLabel() : "\u0340\u0341\u0412 \u0440\u0430\u043c\u043a\u0438";
	}
	
	// Strips leading zeros and keeps at most one digit more than the maximum has
	@Override
	protected final String normalizeText(String text) {
		// E.g. with maximum 50, up to 3 digits are kept: "0070" becomes "70", "1234" becomes
		// "123", and empty text becomes "0".
		while (text.length() > 1 && text.charAt(0) == '0') {
			text = text.substring(1);
		}
		
		if (text.length() == 0) {
			text = "0";
		}
		String maxValueStr = String.valueOf(maxValue);
		while (text.length() > maxValueStr.length() + 1) {
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}
	
	@Override
	protected final void notifyTextChanged(String input) {
		game.topBar.dirty = true;
		// The posted value is clamped, so listeners get a number in range even while the text is
		// out of range.
		int value = clampToRange(input);
		if (game.topTask != null) {
			game.postEvent(game.topTask, 9, 
					Integer.valueOf(value));
		}
		if (game.topListener != null) {
			game.postEvent(game.topListener, 9, 
					Integer.valueOf(value));
		}
	}
	
	@Override
	protected final void notifyValueChanged(String input) {
		if (isInRange(input)) {
			int value = clampToRange(input);
			if (game.topTask != null) {
				game.postEvent(game.topTask, 11, 
						Integer.valueOf(value));
			}
			if (game.topListener != null) {
				game.postEvent(game.topListener, 11, 
						Integer.valueOf(value));
			}
		} else {
			// Instead of confirming, the text becomes the nearer bound and is republished as event
			// 9; e.g. bounds 5..50 turn "70" into "50".
			this.input = String.valueOf(clampToRange(input));
			this.input = normalizeText(this.input);
			notifyTextChanged(this.input);
		}
	}
	
	@Override
	protected final void notifyCancelled() {
		if (game.topTask != null) {
			game.postEvent(game.topTask, 10, null);
		}
		if (game.topListener != null) {
			game.postEvent(game.topListener, 10, null);
		}
	}
	
	private boolean isInRange(String input) {
		try {
			// Text that does not parse, including values beyond int range, counts as out of range.
			int value = Integer.parseInt(input);
			if (value >= minValue && value <= maxValue) {
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}
	
	private int clampToRange(String input) {
		try {
			int value = Integer.parseInt(input);
			if (value < minValue) {
				return minValue;
			}
			if (value > maxValue) {
				return maxValue;
			}
			return value;
		} catch (Exception ex) {
			// Unparseable text clamps to minValue.
			return minValue;
		}
	}
	
	@Override
	public final void onChanged(Widget widget) {
		super.onChanged(widget);
		// A priority 10 widget confirms and a priority 11 widget cancels.
		switch (widget.priority) {
		case 10: 
			onShow();
			return;
		case 11: 
			onFocusChanged(false);
			return;
		default: 
		}
	}
}
