/*
 * A pooled actor that paints a Unit against a Battle and reports collision bounds taken from the
 * unit's mask. obtain() takes an instance from a shared ObjectPool and fills in its position,
 * depth, source, mask and battle. recycle() drops those references and hands the instance back to
 * the pool.
 */
package app.battle;

import app.game.Actor2;
import app.game.ObjectPool;
import app2.Battle;
import app2.Unit;

import javax.graphics.render.Painter;

public final class PooledSprite extends Actor2 {
    /**
     * All arguments are ignored; instances start blank and get their data only in obtain().
     */
    private PooledSprite(final short n, final short n2, final short n3, final Unit object, final Battle object2) {
        super((short)(-1), (short)(-1), (short)(-1));
        this.bounds = null;
        this.source = null;
        this.animation = null;
    }
    
    @Override
    public final void recycle() {
        this.animation = null;
        this.source = null;
        this.bounds = null;
        // The references are cleared before release, so a pooled instance does not keep the unit
        // or battle reachable.
        PooledSprite.POOL.release(this);
    }
    
    @Override
    public final void paint(final Painter g) {
        this.source.draw(g, this.animation.selectedUnit, this.animation);
    }
    
    @Override
    public final boolean isSolid() {
        return true;
    }
    
    @Override
    public final int toKey() {
        // The mask is read as offsets: index 0 left of x, 1 right of x, 2 above y and 3 below y.
        // The key is the left edge.
        return this.x - this.bounds[0];
    }
    
    @Override
    public final int getRight() {
        return this.x + this.bounds[1];
    }
    
    @Override
    public final int getTop() {
        return this.y - this.bounds[2];
    }
    
    @Override
    public final int getBottom() {
        return this.y + this.bounds[3];
    }
    
    public static PooledSprite obtain(final short x, final short y, final short depth, final Unit source, final Battle animation) {
        final PooledSprite obj = (PooledSprite)PooledSprite.POOL.acquire();
        obj.x = x;
        obj.y = y;
        obj.depth = depth;
        obj.source = source;
        // The mask array is stored as returned by getMask(), so it must have at least four entries
        // for the edge methods.
        obj.bounds = source.getMask();
        obj.animation = animation;
        return obj;
    }
    
    @Override
    public final Actor2 create() {
        // Returns another blank instance, of the same kind as the prototype given to the pool.
        return new PooledSprite((short)(-1), (short)(-1), (short)(-1), null, null);
    }
    
    private static final ObjectPool POOL;
    
    static {
        POOL = new ObjectPool(new PooledSprite((short)(-1), (short)(-1), (short)(-1), null, null));
    }
    
    private Unit source;
    private int[] bounds;
    private Battle animation;
}
