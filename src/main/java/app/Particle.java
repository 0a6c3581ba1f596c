/*
 * Mutable position plus a value ParticleSystem uses as a sprite index.
 */
package app;

public final class Particle
{
    int x, y;           // position
    int speed;

    public Particle(int x, int y, int speed)
    {
        this.x = x;
        this.y = y;
        this.speed = speed;
    }
}
