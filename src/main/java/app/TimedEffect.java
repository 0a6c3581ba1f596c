package app;

import app.game.Actor2;

public abstract class TimedEffect extends Actor2
{
    public TimedEffect(final short x, final short y, final short z)
    {
        super(x,y,z);
    }

    /**
     * Advances by delta. Returns true once the effect has ended.
     */
    public abstract boolean tick(int delta);
}
