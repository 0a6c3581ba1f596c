/*
 * Holds the mutable state of one item sprite at a position. The constructor sets speed to 8 and
 * duration to 1200, and starts frame and countdown at zero. Callers read and change the public
 * fields directly.
 */
package app.battle;

import javax.graphics.render.Sprite;

public final class ItemInfo {
    public ItemInfo(final Sprite sprite, final int x, final int y) {
        this.frame = 0;
        this.image = sprite;
        this.y = y;
        this.x = x;
        this.speed = 8;
        this.duration = 1200;
        this.countdown = 0;
    }
    
    public Sprite image;
    public int x;
    public int y;
    public int speed;
    public int duration;
    public int countdown;
    public int frame;
}
