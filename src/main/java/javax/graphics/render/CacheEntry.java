/*
 * Mutable pair of objects; Painter uses it for a last-use time and image, or for two cache keys.
 */
package javax.graphics.render;

final class CacheEntry
{
    private CacheEntry(Object lastUsed,Object image)
    {
        this.lastUsed = lastUsed;
        this.image = image;
    }

    CacheEntry(Object lastUsed, Object image, byte unused)
    {
        this(lastUsed, image);
    }

    public Object lastUsed;
    public Object image;
}
