package app;

import app.game.Enemy;
import game.sprite.Sprite;

/**
 * What stands next to the player on the map screen this frame: the enemy in reach, the other
 * players met, the object and the map exit under the player. GameScreen2 refills it every frame.
 */
public final class HoverState
{
    public Enemy enemy = null;
    public int enemyIndex = -1;
    public Sprite nearUnit = null;
    public Sprite groupUnit = null;
    public Sprite targetUnit = null;
    public int itemIndex = -1;
    /** 0 east, 1 south, 2 west, 3 north; -1 when no exit is under the player. */
    public int exitSide = -1;
}
