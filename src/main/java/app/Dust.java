/*
 * Draws a four-piece effect around its position from one upper and one lower frame, picked from
 * the shared asset table by variant. Each frame is drawn at the left with mode 0 and at the right
 * with mode 2. The upper row sits offsetY above y and the lower row spread below it. tick never
 * reports completion.
 */
package app;

import app.game.Actor2;
import app.game.SpriteFrame;
import javax.graphics.render.Painter;

public final class Dust extends TimedEffect
{
    private int variant=2;
    /**
     * offsetX moves both left pieces left, shiftX moves both right pieces right, offsetY raises
     * the upper row and spread lowers the lower row.
     */
    private int offsetX=0;
    private int shiftX=0;
    private int spread=0;
    private int offsetY=0;

    public Dust(final short x, final short y, final short z, int offsetX, int shiftX, int spread, int offsetY, int variant)
    {
        super(x,y,z);
        this.offsetX=offsetX;
        this.shiftX=shiftX;
        this.spread=spread;
        this.offsetY=offsetY;
        this.variant=variant;
    }

    /**
     * @return завершение анимации
     */
    public final boolean tick(int delta)
    {
        // Always false, so this effect never reports that it finished.
        return false;
    }

    public final void paint(final Painter g)
    {
        SpriteFrame fLower, fUpper;
        if(variant==2)
        {
            fUpper=AssetRegistry.dataItems[35];
            fLower=AssetRegistry.dataItems[38];
        }
        else
        if(variant==3)
        {
            fUpper=AssetRegistry.dataItems[34];
            fLower=AssetRegistry.dataItems[37];
        }
        else
        if(variant==4)
        {
            fUpper=AssetRegistry.dataItems[33];
            fLower=AssetRegistry.dataItems[36];
        }
        else
        {
            // Any variant other than 3 or 4, the default 2 included, uses the variant 2 pair.
            fUpper=AssetRegistry.dataItems[35];
            fLower=AssetRegistry.dataItems[38];
        }

        // верх
        fUpper.drawAt(g, x-fUpper.getEntry(0)-offsetX, y-offsetY-fUpper.getEntry(1), 0);
        // правый верх
        fUpper.drawAt(g, x-(fUpper.cellWidth-fUpper.getEntry(0))+shiftX, y-offsetY-fUpper.getEntry(1), 2);
        // низ
        fLower.drawAt(g, x-fLower.getEntry(0)-offsetX, y+spread-fLower.getEntry(1), 0);
        // правый низ
        fLower.drawAt(g, x-(fLower.cellWidth-fLower.getEntry(0))+shiftX, y+spread-fLower.getEntry(1), 2);
    }

    public final Actor2 create()
    {
        // Returns null, unlike Bullet, so create gives no fresh instance of this type.
        return null;
    }

    public final void recycle()
    {
    }
}
