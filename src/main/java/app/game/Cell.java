package app.game;

/**
 * Result of GridPathFinder's search. passable set means there is nothing to walk back from (same
 * cell, nothing reached, or an error); visible says whether the target cell itself was reached;
 * x and y are the cell the route ends in.
 */
public final class Cell {
	public boolean passable;
	public boolean visible;
	public short x;
	public short y;

	public Cell(boolean passable, boolean visible, short x, short y) {
		this.passable = passable;
		this.visible = visible;
		this.x = x;
		this.y = y;
	}
}
