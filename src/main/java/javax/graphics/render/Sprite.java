/*
 * Owns one BufferedImage, made by decoding a classpath resource, a stream or a byte range with
 * ImageIO, or made as a blank ARGB image. The factories wrap failures in unchecked exceptions, and
 * each one waits while the image reports a width of -1. Painter draws onto a sprite through its
 * Graphics and uses sprite instances as keys of its transform cache.
 */
package javax.graphics.render;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class Sprite
{
    /**
     * Shared counter starting at 1; getAndIncrement gives each sprite a distinct id, also across
     * threads.
     */
    private static final AtomicInteger idSequence = new AtomicInteger(1);

    private Sprite()
    {
    }

    public static Sprite loadFromPath(String path)
    {
        // path must be non-empty, since charAt(0) is read first.
        Sprite sprite = new Sprite();

        // Resources are looked up without a leading slash
        if (path.charAt(0) == '/')
            path = path.substring(1);

        // Looked up through the class loader, which takes no leading slash.
        URL url = Sprite.class.getClassLoader().getResource(path);

        try
        {
            sprite.image = ImageIO.read(url);
        }
        catch (IOException e)
        {
            // An IOException becomes an unchecked RuntimeException carrying it as the cause; the
            // other loaders do the same.
            throw new RuntimeException(e);
        }

        // getWidth with a null observer returns -1 while the width is unknown; the loop yields
        // until it is known.
        while (sprite.image.getWidth(null) == -1)
            Thread.yield();

        return sprite;
    }

    public static Sprite loadFromStream(InputStream stream)
    {
        Sprite sprite = new Sprite();
        try
        {
            sprite.image = ImageIO.read(stream);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        while (sprite.image.getWidth(null) == -1)
            Thread.yield();
        return sprite;
    }

    public static Sprite loadFromBytes(byte[] data, int offset, int length)
    {
        Sprite sprite = new Sprite();
        // Only the bytes from offset up to offset + length - 1 are decoded.
        ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, length);
        try
        {
            sprite.image = ImageIO.read(bis);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        while (sprite.image.getWidth(null) == -1)
            Thread.yield();
        return sprite;
    }

    public static Sprite createBlank(int width, int height)
    {
        Sprite sprite = new Sprite();
        try
        {
            // A new TYPE_INT_ARGB image starts fully transparent.
            sprite.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        catch (Exception e)
        {
            // The constructor rejects a width or height of zero or less with
            // IllegalArgumentException, which surfaces here as UnsupportedOperationException.
            throw new UnsupportedOperationException(e);
        }
        if (sprite.image == null)
            throw new UnsupportedOperationException("Can't create Image");
        while (sprite.image.getWidth(null) == -1)
            Thread.yield();
        return sprite;
    }

    /**
     * Each call returns a new Graphics on the image.
     */
    public final Graphics getGraphics()
    {
        return image.getGraphics();
    }

    public final BufferedImage getImage()
    {
        return image;
    }

    /**
     * Waits while the image reports -1 and returns the first known width; getHeight works the same
     * way.
     */
    public final int getWidth()
    {
        int width;
        while (-1 == (width = image.getWidth(null)))
            Thread.yield();
        return width;
    }

    public final int getHeight()
    {
        int height;
        while (-1 == (height = image.getHeight(null)))
            Thread.yield();
        return height;
    }

    public final Painter createPainter()
    {
        return new Painter(this);
    }

    private int id = idSequence.getAndIncrement();
    private BufferedImage image;
}
