/*
 * Holds a point as short coordinates plus a one-byte kind tag.
 */
package app;

public final class Hotspot
{
    public short x,y;
    public byte kind;
    public Hotspot(short x, short y, byte k)
    {
        this.x=x;
        this.y=y;
        this.kind=k;
    }
}
