/*
 * A pooled screen sprite. obtain projects a source point through the camera and keeps the result
 * as an anchor point plus alignment flags. attachImage then turns that anchor and the image size
 * into a left/top/right/bottom box. If the camera rejects the point, obtain returns the object to
 * the pool and yields null. reset drops only the image, so the other fields keep stale values
 * until obtain overwrites them.
 */
package app.battle;

import app.core.Camera;
import app.pool.ObjectPool;
import app.pool.PoolableBase;
import javax.graphics.render.Sprite;

public final class BattleSprite extends PoolableBase {

    public static final ObjectPool POOL = new BattleSpriteFactory();

	public int left;

	public int top;

    public int right;

    public int bottom;

    private Sprite image;

    public int srcX;

    public int srcY;

    private short centerX;

    private short centerY;

    private int flags;

    /**
     * Receives x, y and flags from Camera.clampPoint and is reused on every obtain.
     */
    private int[] scratch = new int[3];

    public final short getCenterX() {
        return centerX;
    }

    public final short getCenterY() {
        return centerY;
    }

    public final int getFlags() {
        return flags;
    }

    public final Sprite getImage() {
        return image;
    }

    /**
     * Flag 8 anchors the right edge and 1 centres horizontally, with 8 winning; 32 anchors the
     * bottom and 2 centres vertically. With none set, the anchor is the top-left corner. Example:
     * centerX 100, width 40 and flag 1 give left 80 and right 120.
     */
    public final void attachImage(Sprite sprite) {
        image = sprite;
        int width;
        width = sprite.getWidth();
        int height;
        height = sprite.getHeight();
        left = centerX;
        top = centerY;
        if ((flags & 8) > 0) {
            left = centerX - width;
        } else if ((flags & 1) > 0) {
            left = centerX - width / 2;
        }
        if ((flags & 32) > 0) {
            top = centerY - height;
        } else if ((flags & 2) > 0) {
            top = centerY - height / 2;
        }
        right = left + width;
        bottom = top + height;
    }

    @Override
    public final void reset() {
        image = null;
    }

    public static BattleSprite obtain(Camera camera, short srcX, short srcY) {
        BattleSprite sprite = (BattleSprite) POOL.acquire();
        if (camera.clampPoint(srcX, srcY, sprite.scratch)) {
            sprite.srcX = srcX;
            sprite.srcY = srcY;
            sprite.centerX = (short) sprite.scratch[0];
            sprite.centerY = (short) sprite.scratch[1];
            sprite.flags = sprite.scratch[2];
            return sprite;
        }
        POOL.release(sprite);
        return null;
    }
}
