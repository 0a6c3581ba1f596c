/*
 * Plays an animated sprite once at a fixed spot: tick adds elapsed time to distance until the
 * sprite reports it finished, and paint draws the frame for that time at x,y.
 */
package app;

import app.core.AnimSprite;
import app.game.Actor2;
import javax.graphics.render.Painter;

public final class Bullet extends TimedEffect
{
    private AnimSprite target;
    private int distance=0;

    public Bullet(final short x, final short y, final short z, AnimSprite target)
    {
        super(x,y,z);
        this.target=target;
    }
    public final boolean tick(int delta)
    {
        // Checked before adding delta, so the tick that reports completion does not advance time
        // further.
        if(target.isFinished(distance))
            return true;
        distance+=delta;
        return false;
    }

    public final void paint(final Painter g)
    {
        target.drawAtTime(g, distance, false, x,y,false);
    }

    public final Actor2 create()
    {
        return new Bullet((short)-1, (short)-1,(short)-1,null);
    }
    public final void recycle()
    {
    }
}
