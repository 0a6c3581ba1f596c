package app;

/**
 * timer counts down by frame delta. At zero the star moves and timer restarts at 600 plus
 * randomBelow(600).
 */
public final class Star
{
    public int timer;
    public int x;
    public int y;
}
