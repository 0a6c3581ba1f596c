package app.game;

import app.StateManager;
import app.core.Camera;
import java.util.Vector;

/**
 * Grid of enemies by position. Each cell holds Integer indexes into enemies, addressed as
 * cells[column][row].
 */
public final class SpriteGrid {
	
	public Enemy[] enemies;

	public Vector[][] cells;
	
	public int columns;
	
	public int rows;
	
	public int cellWidth;
	
	public int cellHeight;
	
	/* progress marker of findHit */
	public static int lastStage;

	/**
	 * Adds the index to the cell at the sprite's current x and y but never removes it from its old
	 * cell, so the caller must do that. x and y must be non-negative and below columns*cellWidth
	 * and rows*cellHeight, or the cell lookup throws.
	 */
	private void placeInCell(int index) {
		/* reset cell coordinates */
		this.enemies[index].cellX = this.enemies[index].x / this.cellWidth;
		this.enemies[index].cellY = this.enemies[index].y / this.cellHeight;
		this.cells[this.enemies[index].cellX][this.enemies[index].cellY].addElement(index);
	}

	/**
	 * Expects empty cells: each call appends every index once more.
	 */
	public final void rebuildGrid() {
		for(int index = 0; index < this.enemies.length; ++index) {
			this.placeInCell(index);
		}
	}

	/**
	 * Scans at most a 2x2 block of cells around the hero. Returns the index of the last sprite
	 * whose update returned true while the state is 4, else -1.
	 */
	public final int findHit(Camera cam, Hero hero, TileMap map, SpriteList list, SpriteVisitor visitor) {
		int retVal = -1;
		SpriteGrid.lastStage = 10000;
		int startCol;
		int endCol;
		/* determine hero's cell */
		if (this.columns == 1) {
			SpriteGrid.lastStage = 10100;
			startCol = 0;
			endCol = 0;
		} else {
			SpriteGrid.lastStage = 10200;
			/* hero is close to cell edge? i.e. could be in two cells at once */
			if (hero.x % this.cellWidth < this.cellWidth / 2) {
				SpriteGrid.lastStage = 10300;
				startCol = hero.x / this.cellWidth - 1;
				if (startCol < 0) {
					// Column -1 wraps to the last column; endCol then equals columns and is
					// wrapped in the loop below.
					startCol += this.columns;
				}
				endCol = startCol + 1;
			} else {
				SpriteGrid.lastStage = 10400;
				startCol = hero.x / this.cellWidth;
				endCol = startCol + 1;
			}
		}

		int startRow;
		int endRow;
		SpriteGrid.lastStage = 10500;
		if (this.rows == 1) {
			SpriteGrid.lastStage = 10600;
			startRow = 0;
			endRow = 0;
		} else if (hero.y % this.cellHeight < this.cellHeight / 2) {
			SpriteGrid.lastStage = 10700;
			startRow = hero.y / this.cellHeight - 1;
			if (startRow < 0) {
				startRow += this.rows;
			}
			endRow = startRow + 1;
		} else {
			SpriteGrid.lastStage = 10800;
			startRow = hero.y / this.cellHeight;
			endRow = startRow + 1;
		}

		SpriteGrid.lastStage = 10900;
		/* sprites already handled in this call */
		boolean[] handled = new boolean[this.enemies.length];

		/* loop through grid cells */
		for(int col = startCol; col <= endCol; ++col) {
			// Per-cell markers add the column or row to a base, e.g. row 2 at this step's row
			// stage gives 13002.
			SpriteGrid.lastStage = col + 11000;
			int cellCol = col;
			// endCol may reach columns; the modulo maps it back to column 0.
			if (col >= this.columns) {
				cellCol = col % this.columns;
			}
			for(int cellRow = startRow; cellRow <= endRow; ++cellRow) {
				SpriteGrid.lastStage = cellRow + 12000;
				int cellRowTmp = cellRow;
				if (cellRow >= this.rows) {
					cellRowTmp = cellRow % this.rows;
				}
				SpriteGrid.lastStage = cellRow + 13000;
				// Runs backwards so removeElementAt(entry) leaves the entries still to visit at
				// their indexes.
				for(int entry = this.cells[cellCol][cellRowTmp].size() - 1; entry >= 0; --entry) {
					SpriteGrid.lastStage = cellRow + 14000;
					int spriteIndex = (Integer)this.cells[cellCol][cellRowTmp].elementAt(entry);
					if (handled[spriteIndex]) {
						continue;
					}
					handled[spriteIndex] = true;
					/* sprite reference */
					SpriteGrid.lastStage = cellRow + 15000;
					Enemy enemy = this.enemies[spriteIndex];
					if (enemy.flipped) {
						/* Sprite is roughly near the viewport? */
						SpriteGrid.lastStage = cellRow + 16000;
						if (cam.isNearViewport(enemy.x, enemy.y, 11, 36)) {
							/* add sprite to list */
							SpriteGrid.lastStage = cellRow + 18000;
							list.insertSorted(Item.obtain(enemy.x, enemy.y, enemy.y, (short)spriteIndex));
							enemy.inRange = true;
						} else {
							enemy.inRange = false;
						}
						SpriteGrid.lastStage = cellRow + 19000;
						if (enemy.update(cam, hero, map)) {
							SpriteGrid.lastStage = cellRow + 20000;
							if (StateManager.instance.getState() == 4) {
								retVal = spriteIndex;
							}
						}
						/* recompute grid cell */
						SpriteGrid.lastStage = cellRow + 21000;
						int newCellX = enemy.x / this.cellWidth;
						int newCellY = enemy.y / this.cellHeight;
						/* sprite has moved outside of it's cell? */
						SpriteGrid.lastStage = cellRow + 22000;
						if (newCellX != enemy.cellX || newCellY != enemy.cellY) {
							/* readd it in the new cell */
							SpriteGrid.lastStage = cellRow + 23000;
							// Adds to the new cell before removing from this one; the cells
							// differ, so entry still points at this sprite.
							this.placeInCell(spriteIndex);
							/* remove from old cell */
							this.cells[cellCol][cellRowTmp].removeElementAt(entry);
						}
						visitor.visit(spriteIndex, enemy);
					}
				}
			}
		}

		return retVal;
	}
}
