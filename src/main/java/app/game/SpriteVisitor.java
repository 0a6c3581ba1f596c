/*
 * Called by SpriteGrid.findHit with each flipped enemy and its array index.
 */
package app.game;

public interface SpriteVisitor {

	public void visit(int index, Enemy enemy);
}
