/*
 * Pairs a LineLayout with its rectangle (x, y, width, height) and carries a mutable index,
 * initially 0, and a visited flag, initially false.
 */
package app;

import app.core.LineLayout;

public final class LineInfo {
	public final LineLayout layout;
	public final int x;
	public final int y;
	public final int width;
	public final int height;
	public int index = 0;
	public boolean visited = false;
	
	public LineInfo(LineLayout layout, int x, int y, int width, int height) {
		this.layout = layout;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
