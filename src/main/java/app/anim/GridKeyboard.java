/*
 * Presents an on-screen keyboard as pages of text cells indexed cells[page][row][col] and turns
 * key activations into edits of the input string. A touch ending inside the grid (onScrollEnd)
 * picks a cell and sets pressed and editing. onResume then applies that cell once: a special cell
 * switches page, cancels, confirms or deletes, and any other cell appends its text. After each
 * edit, normalizeText runs and notifyTextChanged posts the text, so subclasses reshape both
 * through these hooks. Adjacent cells with equal text act as one key for cursor moves,
 * highlighting and frame edges, and computeLayout supplies all cell geometry.
 */
package app.anim;

import app.core.GameUtils;
import text.ChatStrings;
import com.platform.core.Scheduler;
import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

public class GridKeyboard extends BaseScreen implements WidgetListener {
	/**
	 * Page currently shown; it wraps through cells.length when the next-page cell is applied.
	 */
	private int pageIndex = 0;
	/**
	 * Marks a key waiting to be applied by onResume and selects the pressed look; onHide sets it,
	 * while onResume, onPause, onScrollEnd and resetScrollState clear it.
	 */
	private boolean editing = false;
	/**
	 * Set only by a touch that lands inside the grid; while set, the focus widget paints the key
	 * preview and onPause applies the key before clearing it.
	 */
	private boolean pressed = false;
	/**
	 * cursorCol is the column index and cursorRow the row index within the current page.
	 */
	private int cursorCol = 0;
	private int cursorRow = 0;
	/**
	 * Can be set before enter through restoreState or a subclass; enter normalizes and publishes
	 * whatever it holds then.
	 */
	protected String input;
	/**
	 * Sprite cache used only in scheduler mode 1 and rebuilt when the cell size changes: fullImage
	 * holds the plain cell, normalImage the focused cell and focusImage the pressed cell.
	 */
	private Sprite fullImage = null;
	private Sprite normalImage = null;
	private Sprite focusImage = null;
	/**
	 * Copied from ToothSkin.toothBorderWidth in enter and counted on both sides of each row in
	 * getItemSpan.
	 */
	private int padding;
	private String[][][] cells = null;
	
	/**
	 * Pixel width of each cell's text, parallel to cells and filled in enter, so painting can
	 * centre text without measuring it every frame.
	 */
	private int[][][] cellWidths = null;
	
	/**
	 * onResume compares the *Row fields with cursorCol and the *Col fields with cursorRow, and the
	 * default constructor fills them that way; -1 disables a special cell, as NumberKeyboard does
	 * for all but delete.
	 */
	private int nextPageRow = -1;
	private int nextPageCol = -1;
	private int deleteRow = -1;
	private int deleteCol = -1;
	private int confirmRow = -1;
	private int confirmCol = -1;
	private int cancelRow = -1;
	private int cancelCol = -1;
	
	/**
	 * Priority 500 widget painted as the pressed-key preview; placeCursor moves it over the cursor
	 * cell.
	 */
	private Widget focusWidget = new Widget(this, BattleScreen.defaultStyle, 500, 0, false);
	
	
	
	/**
	 * Keeps a reference to the caller's cells array rather than a copy; the focus widget is marked
	 * focused here.
	 */
	public GridKeyboard(BattleScreen display, 
			String[][][] cells, int nextPageRow, int nextPageCol, 
			int deleteRow, int deleteCol, int confirmRow, int confirmCol, int cancelRow, int cancelCol, 
			Object object) {
		super(display, 300, 300, 300, 300, object);
		this.cells = cells;
		this.nextPageRow = nextPageRow;
		this.nextPageCol = nextPageCol;
		this.deleteRow = deleteRow;
		this.deleteCol = deleteCol;
		this.confirmRow = confirmRow;
		this.confirmCol = confirmCol;
		this.cancelRow = cancelRow;
		this.cancelCol = cancelCol;
		focusWidget.focused = true;
	}
	
	/**
	 * Uses the shared ChatStrings grid and puts next page, delete, confirm and cancel in the last
	 * four columns of the last row, measured on page 0; e.g. 12 columns and 4 rows give columns 8,
	 * 9, 10 and 11 on row 3.
	 */
	public GridKeyboard(BattleScreen display, Object object) {
		this(display, 
			ChatStrings.cells, ChatStrings.cells[0][0].length - 4, ChatStrings.cells[0].length - 1, 
			ChatStrings.cells[0][0].length - 3, ChatStrings.cells[0].length - 1, 
			ChatStrings.cells[0][0].length - 2, ChatStrings.cells[0].length - 1, 
			ChatStrings.cells[0][0].length - 1, ChatStrings.cells[0].length - 1,
			object
		);
	}
	
	/**
	 * Must run before enter for the text to be normalized and published there; pageIndex must name
	 * an existing page, because the row and column counts index cells by it.
	 */
	protected final void restoreState(String text, int pageIndex) {
		this.input = text;
		this.pageIndex = pageIndex;
	}
	
	@Override
	public void enter() {
		super.enter();
		// Widths are measured for every page, not only the current one, so a page switch needs no
		// new measuring.
		cellWidths = new int[cells.length][][];
		for (int i = 0; i < cells.length; i++) {
			cellWidths[i] = new int[cells[i].length][];
			for (int row = 0; row < cells[i].length; row++) {
				cellWidths[i][row] = new int[cells[i][row].length];
				for (int col = 0; col < cells[i][row].length; col++) {
					cellWidths[i][row][col] = game.owner.textWidth(cells[i][row][col]);
				}
			}
		}
		padding = ToothSkin.toothBorderWidth;
		
		// The top bar is prepared and its layout refreshed before buildWidgets, which places the
		// cursor from the top bar's clip size.
		game.prepareTop();
		game.refreshLayout();
		buildWidgets();
		
		// The starting text goes through the same normalize-and-notify step as every edit, and
		// pending events are flushed last.
		input = normalizeText(input);
		notifyTextChanged(input);
		game.flushPending();
	}
	
	
	/**
	 * Height reserved above the grid inside the top bar; NumberKeyboard overrides it to make room
	 * for its text lines.
	 */
	protected int getHeaderHeight() {
		return 0;
	}
	
	/**
	 * Hook applied on enter and after every edit; its result replaces input, so a subclass can
	 * trim or rewrite the text.
	 */
	protected String normalizeText(String input) {
		return input;
	}
	
	/**
	 * Posts event 12 with the text to the top task and then to the top listener, skipping
	 * whichever is null; the confirm (13) and cancel (14) methods below follow the same pattern.
	 */
	protected void notifyTextChanged(String input) {
		if (game.topTask != null) {
			game.postEvent(game.topTask, 12, input);
		}
		if (game.topListener != null) {
			game.postEvent(game.topListener, 12, input);
		}
	}
	
	/**
	 * Reached from onShow, which onResume calls when the confirm cell is applied.
	 */
	protected void notifyValueChanged(String input) {
		if (game.topTask != null) {
			game.postEvent(game.topTask, 13, input);
		}
		if (game.topListener != null) {
			game.postEvent(game.topListener, 13, input);
		}
	}
	
	/**
	 * Reached from onFocusChanged(false), which the cancel cell also calls.
	 */
	protected void notifyCancelled() {
		if (game.topTask != null) {
			game.postEvent(game.topTask, 14, null);
		}
		if (game.topListener != null) {
			game.postEvent(game.topListener, 14, null);
		}
	}
	
	
	@Override
	protected void buildWidgets() {
		// The list is cleared first, so resize and subclasses can rebuild repeatedly.
		widgets.clearWidgets();
		BattleScreen.addButtons(false, widgets, this, game.ownerHp, game.opponentHp, game.owner, game.speed);
		widgets.addWidget(game.topBar);
		widgets.addWidget(focusWidget);
		// Must come after the widgets are laid out, because computeLayout reads game.topBar'
		// clip size.
		placeCursor();
		game.topBar.setOwner(this);
	}
	
	private void placeCursor() {
		// Places the widget 3 px left of the cursor cell and one cell height plus 14 px above it,
		// 6 px wider and taller plus the arrow's extra height; e.g. gridLeft 2, cell width 30 and
		// column 3 give x = topBar.drawX + 2 + 90 - 3.
		int[] layout = computeLayout();
		focusWidget.layout(game.ownerHp, game.opponentHp, 0, 
				game.topBar.drawX + layout[0] + this.cursorCol * layout[2] - 3, 4, 
				game.topBar.drawY + layout[1] + this.cursorRow * layout[3] - layout[3] - 3 - 11, 1, 
				layout[2] + 6, 1, 
				layout[3] + 6 + (ToothSkin.toothArrowPressHeight - ToothSkin.toothBorderPressWidth));
		focusWidget.dirty = true;
	}
	
	/**
	 * Returns {gridLeft, gridTop, cellWidth, cellHeight} relative to the top bar; sizes are
	 * floored with a minimum of 1, and leftover pixels are split to centre the grid, e.g. a 305 by
	 * 100 clip with 10 columns and 4 rows gives 30 by 25 cells, left 2, top 0.
	 */
	protected int[] computeLayout() {
		int availableHeight = Math.max(1, game.topBar.clipHeight - getHeaderHeight());
		int cellWidth = Math.max(1, game.topBar.clipWidth / getColumnCount());
		int cellHeight = Math.max(1, availableHeight / getRowCount());
		int gridTop = getHeaderHeight() + (availableHeight - cellHeight * getRowCount()) / 2;
		int gridLeft = (game.topBar.clipWidth - cellWidth * getColumnCount()) / 2;
		return new int[] { gridLeft, gridTop, cellWidth, cellHeight };
	}
	
	@Override
	public final void resize(int width, int height) {
		super.resize(width, height);
		buildWidgets();
	}
	
	@Override
	public int getPadding() {
		return 0;
	}
	
	@Override
	public final int getItemSpan(int width) {
		int maxWidth = width - MenuItem.lineSpan(2, game);
		return Math.min(maxWidth, getRowCount() * (game.getPanelHeight() + (padding << 1)) + getHeaderHeight());
	}
	
	@Override
	public final int getViewWidth() {
		// The owner HP width less the claw border pad on both sides, rounded down to whole
		// columns; e.g. 200 - 2 * 5 = 190 over 11 columns gives 17 each, so 187.
		int gridWidth = game.ownerHp - (ToothSkin.clawBorderPad << 1);
		int cellWidth = gridWidth / getColumnCount();
		return cellWidth * getColumnCount();
	}
	
	/**
	 * Both counts follow the current page, and the column count is read from row 0, so layout and
	 * hit testing treat every row of a page as that wide.
	 */
	private int getRowCount() {
		return cells[pageIndex].length;
	}
	
	private int getColumnCount() {
		return cells[pageIndex][0].length;
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		if (pressed) {
			onResume();
		}
		pressed = false;
		editing = false;
	}
	
	@Override
	public final void onShow() {
		super.onShow();
		notifyValueChanged(input);
	}
	
	@Override
	public final void onFocusChanged(boolean hasFocus) {
		super.onFocusChanged(hasFocus);
		if (!hasFocus) {
			notifyCancelled();
		}
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		if (!editing) {
			return;
		}
		editing = false;
		game.topBar.dirty = true;
		
		// Special cells: next page, cancel, confirm and delete; any other cell appends its text
		boolean handled = false;
		// These are separate ifs, so a cell registered as two specials runs both actions, and a
		// special cell does not append its own text.
		if (cursorCol == nextPageRow && cursorRow == nextPageCol) {
            handled = true;
            pageIndex = GameUtils.positiveMod(pageIndex + 1, cells.length);
            game.topBar.dirty = true;
        }
		
		if (cursorCol == cancelRow && cursorRow == cancelCol) {
            handled = true;
            
            onFocusChanged(false);
            
        }
		
		if (cursorCol == confirmRow && cursorRow == confirmCol) {
            handled = true;
            onShow();
        }
		
		if (cursorCol == deleteRow && cursorRow == deleteCol) {
            handled = true;
            // Delete on empty input changes nothing and posts no event.
            if (input.length() > 0) {
                input = input.substring(0, input.length() - 1);
                input = normalizeText(input);
                notifyTextChanged(input);
            }
        }
		
		if (!handled) {
			String text = cells[pageIndex][cursorRow][cursorCol];
			input = input + text;
			input = normalizeText(input);
			notifyTextChanged(input);
		}
	}
	
	@Override
	public final void onHide() {
		super.onHide();
		// Arms the cell under the cursor without a touch, so the next onResume applies it.
		editing = true;
		game.topBar.dirty = true;
	}
	
	@Override
	public final void scrollVertical(int amount) {
		super.scrollVertical(amount);
		if (amount == 0) {
			return;
		}
		
		String cellType = cells[pageIndex][cursorRow][cursorCol];
		int columnCount = getColumnCount();
		cursorCol = GameUtils.positiveMod(cursorCol + amount, columnCount);
		
		// Skip neighbouring cells that belong to the same key
		int attempts = 0;
		// The attempts cap of columnCount + 1 steps ends the loop on a row where every cell holds
		// the same text.
		while (cells[pageIndex][cursorRow][cursorCol].equals(cellType) && attempts <= columnCount) {
			cursorCol = GameUtils.positiveMod(cursorCol + (amount > 0 ? 1 : -1), columnCount);
			attempts++;
		}
		game.topBar.dirty = true;
	}
	
	@Override
	public final void scrollHorizontal(int amount) {
		super.scrollHorizontal(amount);
		if (amount == 0) {
			return;
		}
		
		String cellType = cells[pageIndex][cursorRow][cursorCol];
		int rowCount = getRowCount();
		cursorRow = GameUtils.positiveMod(cursorRow + amount, rowCount);
		
		// Skip neighbouring cells that belong to the same key
		int attempts = 0;
		while (cells[pageIndex][cursorRow][cursorCol].equals(cellType) && attempts <= rowCount) {
			cursorRow = GameUtils.positiveMod(cursorRow + (amount > 0 ? 1 : -1), rowCount);
			attempts++;
		}
		game.topBar.dirty = true;
	}
	
	@Override
	public void onPaintBackground(Widget widget, Painter painter) {
		// Geometry is recomputed on each paint, so it follows size and header changes.
		int[] bounds = computeLayout();
		int cellWidth = bounds[2];
		int cellHeight = bounds[3];
		// Priority 100 paints the key grid, 500 the focus widget's key preview, and any other
		// priority the button labels.
		switch (widget.priority) {
		case 100: 
			// In mode 1 the three cell backgrounds are cached as sprites of the current cell size
			if (Scheduler.getInstance().getMode() == 1 && (
					fullImage == null || fullImage.getWidth() != cellWidth || fullImage.getHeight() != cellHeight)) {
				
				fullImage = Sprite.createBlank(cellWidth, cellHeight);
				paintNormalCell(cellWidth, cellHeight, fullImage.createPainter(), 0, 0);
				
				normalImage = Sprite.createBlank(cellWidth, cellHeight);
				paintFocusedCell(cellWidth, cellHeight, normalImage.createPainter(), 0, 0);
				
				focusImage = Sprite.createBlank(cellWidth, cellHeight);
				paintPressedCell(cellWidth, cellHeight, focusImage.createPainter(), 0, 0);
			}
			// Every cell whose text equals the cursor cell's text is painted as focused, so a key
			// spanning several cells lights up as a whole.
			String focusedCell = cells[pageIndex][cursorRow][cursorCol];
			
			int currentY = bounds[1];
			
			for (int row = 0, rowLength = cells[pageIndex].length; row < rowLength; row++) {
				int currentX = bounds[0];
				
				for (int col = 0, colLength = cells[pageIndex][row].length; col < colLength; col++) {
					String cellValue = cells[pageIndex][row][col];
					boolean[] neighborEdges = getNeighborEdges(col, row, cellValue);
					
					if (cellValue.equals(focusedCell)) {
						// A single-cell key (edges on all four sides) uses the filled styles;
						// cells of a wider key get a coloured frame, with the edge flags telling
						// drawFrameColored which sides end the key.
						if (neighborEdges[0] && neighborEdges[1] && neighborEdges[2] && neighborEdges[3]) {
							if (Scheduler.getInstance().getMode() == 1) {
								// editing picks the pressed look (focusImage or style 2);
								// otherwise the focused look (normalImage or style 1) is used.
								painter.drawAligned(editing ? focusImage : normalImage, currentX, currentY, 0);
							} else {
								paintCellStyle(editing ? 2 : 1, cellWidth, cellHeight, painter, currentX, currentY);
							}
						} else if (editing) {
							Widget.drawFrameColored(painter, currentX, currentY, cellWidth, cellHeight, 
									ToothSkin.toothCornerPressTexture, 
									ToothSkin.toothBorderPressTexture, 
									ToothSkin.toothCornerPressWidth, ToothSkin.toothCornerPressHeight, 
									ToothSkin.toothBorderPressWidth, ToothSkin.toothBorderPressWidth, ToothSkin.toothBorderPressWidth, 
									ToothSkin.toothBorderPressHeight, 
									neighborEdges[0], neighborEdges[1], neighborEdges[2], neighborEdges[3], 
									2119968
								);
						} else {
							Widget.drawFrameColored(painter, currentX, currentY, cellWidth, cellHeight, 
									ToothSkin.toothCornerSelectTexture, 
									ToothSkin.toothBorderSelectTexture, 
									ToothSkin.toothCornerSelectWidth, ToothSkin.toothCornerSelectHeight, 
									ToothSkin.toothBorderSelectWidth, ToothSkin.toothBorderSelectWidth, ToothSkin.toothBorderSelectWidth, 
									ToothSkin.toothBorderSelectHeight, 
									neighborEdges[0], neighborEdges[1], neighborEdges[2], neighborEdges[3], 
									4539700
								);
						}
					} else if (neighborEdges[0] && neighborEdges[1] && neighborEdges[2] && neighborEdges[3]) {
						if (Scheduler.getInstance().getMode() == 1) {
							painter.drawAligned(fullImage, currentX, currentY, 0);
						} else {
							paintCellStyle(0, cellWidth, cellHeight, painter, currentX, currentY);
						}
					} else {
						Widget.drawFrameColored(painter, currentX, currentY, cellWidth, cellHeight, 
								ToothSkin.toothCornerTexture, 
								ToothSkin.toothBorderTexture, 
								ToothSkin.toothCornerWidth, ToothSkin.toothCornerHeight, 
								ToothSkin.toothBorderWidth, ToothSkin.toothBorderWidth, ToothSkin.toothBorderWidth, 
								ToothSkin.toothBorderHeight, 
								neighborEdges[0], neighborEdges[1], neighborEdges[2], neighborEdges[3], 
								263172
							);
					}
					
					// Text is centred using the width cached in enter and the font's cellHeight;
					// each cell of a wide key draws its own copy.
					int cellWidth2 = cellWidths[pageIndex][row][col];
					game.owner.draw(painter, cellValue, currentX + ((cellWidth - cellWidth2) / 2), 
							currentY + ((cellHeight - game.owner.cellHeight) / 2));
					currentX += cellWidth;
				}
				currentY += cellHeight;
			}
			return;
		case 500: 
			// The preview appears only while pressed and only for single-cell keys: a frame over
			// the widget less the arrow's extra height, the arrow centred at the bottom, and the
			// key text centred within one grid cell's height.
			if (pressed) {
				String activeCell = cells[pageIndex][cursorRow][cursorCol];
				boolean[] activeEdges = getNeighborEdges(cursorCol, cursorRow, activeCell);
				if (activeEdges[0] && activeEdges[1] && activeEdges[2] && activeEdges[3]) {
					int tabWidth = widget.width;
					int tabHeight = widget.height - (ToothSkin.toothArrowPressHeight - ToothSkin.toothBorderPressWidth);
					Widget.drawFrameColored(painter, 0, 0, tabWidth, tabHeight, 
							ToothSkin.toothCornerPressTexture, 
							ToothSkin.toothBorderPressTexture, 
							ToothSkin.toothCornerPressWidth, ToothSkin.toothCornerPressHeight, 
							ToothSkin.toothBorderPressWidth, ToothSkin.toothBorderPressWidth, ToothSkin.toothBorderPressWidth, 
							ToothSkin.toothBorderPressHeight, 
							true, true, true, true, 
							2119968
						);
					painter.drawAligned(ToothSkin.toothArrowPressTexture, 
							widget.width / 2 - ToothSkin.toothArrowPressWidth / 2, 
							widget.height - ToothSkin.toothArrowPressHeight, 
							0);
					int activeCellWidth = cellWidths[pageIndex][cursorRow][cursorCol];
					game.owner.draw(painter, activeCell, 
							(widget.clipWidth - activeCellWidth) / 2, 
							(cellHeight - game.owner.cellHeight) / 2);
				}
			}
			return;
		default: 
			// The confirm text is prefixed with the top task's label, or left empty when
			// getConfirmLabel returns an empty string.
			String confirmLabel = getConfirmLabel();
			BattleScreen.drawButtonLabel(widget, painter, 
					confirmLabel.length() > 0 
							? game.topTask.getLabel() + confirmLabel 
									: "", 
					game.topTask.getLabel() + "\u0294\u0295\u041d\u0435\u0442", "", 
							game.owner, game.speed);
			return;
		}
	}
	
	private void paintCellStyle(int style, int cellWidth, int cellHeight, 
			Painter painter, int offsetX, int offsetY) {
		// Style 0 is normal, 1 focused and 2 pressed; any other value paints nothing.
		switch (style) {
		case 0: 
			paintNormalCell(cellWidth, cellHeight, painter, offsetX, offsetY);
			return;
		case 1: 
			paintFocusedCell(cellWidth, cellHeight, painter, offsetX, offsetY);
			return;
		case 2: 
			paintPressedCell(cellWidth, cellHeight, painter, offsetX, offsetY);
		default: 
			return;
		}
	}
	
	/**
	 * Fills the whole cell with 263172, then the inside, inset by the press border width on each
	 * side and at least 1 px, with 2119968, then draws the press frame over it.
	 */
	private static void paintPressedCell(int cellWidth, int cellHeight, 
			Painter painter, int offsetX, int offsetY) {
		painter.setColor(263172);
		painter.fillRect(offsetX, offsetY, cellWidth, cellHeight);
		painter.setColor(2119968);
		painter.fillRect(offsetX + ToothSkin.toothBorderPressWidth, offsetY + ToothSkin.toothBorderPressWidth, Math.max(1, 
				cellWidth - (ToothSkin.toothBorderPressWidth << 1)), 
				Math.max(1, cellHeight - (ToothSkin.toothBorderPressWidth << 1)));
		Widget.drawFrame(painter, offsetX, offsetY, cellWidth, cellHeight, 
				ToothSkin.toothCornerPressTexture,
				ToothSkin.toothBorderPressTexture,
				ToothSkin.toothCornerPressWidth, ToothSkin.toothCornerPressHeight,
				ToothSkin.toothBorderPressWidth, ToothSkin.toothBorderPressWidth, ToothSkin.toothBorderPressWidth,
				ToothSkin.toothBorderPressHeight);
	}
	
	/**
	 * Same steps as paintPressedCell, using the select border width, inner colour 4539700 and the
	 * select textures.
	 */
	private static void paintFocusedCell(int cellWidth, int cellHeight, 
			Painter painter, int offsetX, int offsetY) {
		painter.setColor(263172);
		painter.fillRect(offsetX, offsetY, cellWidth, cellHeight);
		painter.setColor(4539700);
		painter.fillRect(offsetX + ToothSkin.toothBorderSelectWidth, offsetY + ToothSkin.toothBorderSelectWidth, 
				Math.max(1, cellWidth - (ToothSkin.toothBorderSelectWidth << 1)), 
				Math.max(1, cellHeight - (ToothSkin.toothBorderSelectWidth << 1)));
		Widget.drawFrame(painter, offsetX, offsetY, cellWidth, cellHeight, 
				ToothSkin.toothCornerSelectTexture,
				ToothSkin.toothBorderSelectTexture,
				ToothSkin.toothCornerSelectWidth, ToothSkin.toothCornerSelectHeight,
				ToothSkin.toothBorderSelectWidth, ToothSkin.toothBorderSelectWidth, ToothSkin.toothBorderSelectWidth,
				ToothSkin.toothBorderSelectHeight);
	}
	
	/**
	 * Only the base fill and the plain frame, with no inner fill.
	 */
	private static void paintNormalCell(int cellWidth, int cellHeight, 
			Painter painter, int offsetX, int offsetY) {
		painter.setColor(263172);
		painter.fillRect(offsetX, offsetY, cellWidth, cellHeight);
		Widget.drawFrame(painter, offsetX, offsetY, cellWidth, cellHeight, 
				ToothSkin.toothCornerTexture,
				ToothSkin.toothBorderTexture,
				ToothSkin.toothCornerWidth, ToothSkin.toothCornerHeight,
				ToothSkin.toothBorderWidth, ToothSkin.toothBorderWidth, ToothSkin.toothBorderWidth,
				ToothSkin.toothBorderHeight);
	}
	/**
	 * An empty result blanks the confirm label in onPaintBackground.
	 */
	protected String getConfirmLabel() {
		return "\u0292\u0293\u0414\u0430";
	}
	
	// Tells for each side (left, right, top, bottom) whether the cell ends there, i.e. the neighbour is another key
	private boolean[] getNeighborEdges(int col, int row, String cellValue) {
        // E.g. in a row A B B, the first B gets left true because A differs and right false, so
        // both B cells form one key.
        boolean left = col <= 0 || !cells[pageIndex][row][col - 1].equals(cellValue);
        boolean right = col >= cells[pageIndex][row].length - 1 || 
                !cells[pageIndex][row][col + 1].equals(cellValue);
        boolean top = row <= 0 || !cells[pageIndex][row - 1][col].equals(cellValue);
        boolean bottom = row >= cells[pageIndex].length - 1 || 
                !cells[pageIndex][row + 1][col].equals(cellValue);

        return new boolean[]{left, right, top, bottom};
    }
	
	/**
	 * Of the empty callbacks, only onChanged is left overridable, and NumberKeyboard uses it for
	 * its buttons.
	 */
	@Override
	public void onChanged(Widget widget) {
	}
	@Override
	public final void onSizeChanged(Widget widget, int i, int i2) {
	}
	@Override
	public final void onXSettled(Widget widget) {
	}
	@Override
	public final void onYSettled(Widget widget) {
	}
	@Override
	public final void onPaintForeground(Widget widget, Painter painter) {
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
	public final void onScrolled(Widget widget, int i, int i2) {
	}
	@Override
	public final void onYChanged(Widget widget, int i) {
	}
	@Override
	public final void onDetached(Widget widget) {
	}
	@Override
	public final void onHeightChanged(Widget widget, int i) {
	}
	@Override
	public final void onWidthChanged(Widget widget, int i) {
	}
	@Override
	public final void onBoundsChanged(Widget widget, int i, int i2, int i3, int i4) {
	}
	@Override
	public final void onScrollEnd(Widget widget, int x, int y, boolean fromTouch) {
		// Only the grid widget (priority 100) takes touches; every scroll end there first clears
		// pressed and editing, so a touch outside the grid drops a pending key.
		switch (widget.priority) {
		case 100: 
			int[] bounds = computeLayout();
			pressed = false;
			editing = false;
			// The right and bottom bounds are exclusive, so the divided indices stay below the
			// counts; e.g. gridLeft 2, cell width 30 and x 95 give column (95 - 2) / 30 = 3.
			if (x >= bounds[0] && y >= bounds[1] && 
					x < bounds[0] + bounds[2] * getColumnCount() && 
					y < bounds[1] + bounds[3] * getRowCount()) {
				pressed = true;
				editing = true;
				cursorCol = (x - bounds[0]) / bounds[2];
				cursorRow = (y - bounds[1]) / bounds[3];
				placeCursor();
			}
			game.topBar.dirty = true;
			return;
		default: 
		}
	}
	@Override
	public final void onInsetsChanged(Widget widget, int i, int i2) {
	}
	@Override
	public final void resetScrollState() {
		super.resetScrollState();
		pressed = false;
		editing = false;
	}
}
