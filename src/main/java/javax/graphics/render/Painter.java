/*
 * Wraps an AWT Graphics, either one passed in with a given size or a sprite's own, and draws
 * colours, lines, arcs, text and sprites through it. drawTransformed draws a sub-rectangle of a
 * sprite flipped or rotated: it builds the transformed copy of the whole sprite once with
 * AffineTransformOp, keeps it in a static two-level cache keyed by sprite and then by transform
 * code, and maps the requested region into the copy's coordinates. The cache is shared by every
 * Painter and is pruned by age at the start of later drawTransformed calls. translate keeps a
 * running origin alongside the Graphics.
 */
package javax.graphics.render;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public final class Painter
{
    private Graphics graphics;
    private Sprite source;
    private int originX = 0;
    private int originY = 0;
    /**
     * Two levels: a Sprite (compared by identity, as Sprite defines no equals) maps to a HashMap
     * from the Integer transform code to a CacheEntry holding a Long last-use time and the
     * transformed BufferedImage. Because it is static, a sprite stays referenced here until a
     * purge drops all of its entries.
     */
    private static HashMap cache = new HashMap();
    /**
     * Starts at 0, so the first drawTransformed call always runs a purge pass.
     */
    private static long lastPurge = 0;

    /**
     * The clip spans the whole given area, so the getClip methods have bounds to read from the
     * start.
     */
    public Painter(Graphics graphics, int width, int height)
    {
        this.source = null;
        this.graphics = graphics;
        this.graphics.setClip(0,0,width,height);
    }

    /**
     * Draws into the sprite's own image; Sprite.getGraphics makes a new Graphics on each call, so
     * the clip, colour and translation set here belong to this Painter alone.
     */
    public Painter(Sprite sprite)
    {
        this.source = sprite;
        this.graphics = sprite.getGraphics();
        this.graphics.setClip(0,0,sprite.getWidth(),sprite.getHeight());
    }

    /**
     * new Color(int) takes the low 24 bits as red, green and blue and makes the colour opaque.
     */
    public final void setColor(int RGB)
    {
        graphics.setColor(new Color(RGB));
    }

    public final void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(x,y,width,height);
    }

    public final void setColorRgb(int red, int green, int blue)
    {
        graphics.setColor(new Color(red,green,blue));
    }

    /**
     * The anchor bits add up: with Anchor 0x21 and a 30 by 10 sprite at (100, 50), X1 becomes 85
     * and Y1 becomes 40, so the sprite's bottom centre sits on the point. The draw is retried
     * until drawImage reports the image fully drawn.
     */
    public final void drawAligned(Sprite Image, int X, int Y, int Anchor)
    {
        int X1 = X;
        int Y1 = Y;
        // centre horizontally
        if ((Anchor & 1) > 0) X1 -= Image.getWidth()/2;
        // centre vertically
        if ((Anchor & 2) > 0) Y1 -= Image.getHeight()/2;
        // anchor at the bottom edge
        if ((Anchor & 0x20) > 0) Y1 -= Image.getHeight();
        // anchor at the right edge
        if ((Anchor & 8) > 0) X1 -= Image.getWidth();
        while (false == graphics.drawImage(Image.getImage(), X1, Y1, null));
    }

    /**
     * Copies the source rectangle (fromX, fromY, width, height), measured on the untransformed
     * sprite, to (toX, toY) after applying transform code 1, 2, 3, 5 or 6; any other code draws it
     * unchanged. Quarter turns swap the destination size to height by width.
     */
    public final void drawTransformed(Sprite sprite, int fromX, int fromY, int width, int height, int transform, int toX, int toY)
    {
        long now = System.currentTimeMillis();
        // At most every 90 seconds, drop cached images unused for three minutes
        if ((now - lastPurge) >= 30000*3)
        {
            // Expired pairs are collected first and removed after both loops, since removing from
            // a HashMap while iterating its entry set makes the iterator throw
            // ConcurrentModificationException.
            LinkedList toRemove = null;
            Set c = cache.entrySet();
            for (Iterator itx = c.iterator(); itx.hasNext();)
            {
                Map.Entry x = (Map.Entry) itx.next();
                HashMap map = (HashMap) x.getValue();
                Set cx = map.entrySet();
                for (Iterator ity = cx.iterator(); ity.hasNext();)
                {
                    Map.Entry y = (Map.Entry) ity.next();
                    CacheEntry entry = (CacheEntry) y.getValue();
                    // lastUsed holds a boxed Long from currentTimeMillis; an entry last used at 0
                    // ms is expired by any pass at 180000 ms or later.
                    if ((now - (Long)entry.lastUsed) >= 90000*2)
                    {
                        entry.image = null;
                        if (toRemove == null) toRemove = new LinkedList();
                        // CacheEntry is reused as a key pair here: lastUsed carries the sprite key
                        // and image carries the transform code.
                        toRemove.add(new CacheEntry(x.getKey(), y.getKey(), (byte) 0));
                    }
                }
            }
            if (toRemove != null)
            {
                for (Iterator itz = toRemove.iterator(); itz.hasNext();)
                {
                    CacheEntry todie = (CacheEntry) itz.next();
                    HashMap map = (HashMap) cache.get(todie.lastUsed);
                    map.remove(todie.image);
                    // Removing an emptied inner map also releases the sprite key.
                    if (map.size() <= 0) cache.remove(todie.lastUsed);
                }
            }
            // Records the time of the last pass; only a pass updates it, not an ordinary draw.
            lastPurge = now;
        }
        BufferedImage image0 = sprite.getImage();
        switch (transform)
        {
            // rotated a quarter turn
            case 5:
                {
                    // The per-sprite map is created on first use; each cached case below repeats
                    // this same lookup.
                    HashMap map = (HashMap) cache.get(sprite);
                    if (map == null)
                    {
                        map = new HashMap();
                        cache.put(sprite, map);
                    }
                    // The int code is autoboxed, so inner keys are the Integer values 1, 2, 3, 5
                    // and 6.
                    CacheEntry entry = (CacheEntry) map.get(transform);
                    if (entry == null)
                    {

                        AffineTransform flip = new AffineTransform();
                        // Together these map a source pixel (x, y) to (H - y, x), where W and H
                        // are the sprite's width and height: the rotation is about the centre, and
                        // the shift by -(H - W)/2 on both axes brings the result to the origin, H
                        // wide and W tall.
                        flip.quadrantRotate(1, sprite.getWidth()/2.0f, sprite.getHeight()/2.0f);
                        flip.translate(-((float)sprite.getHeight()-sprite.getWidth())/2.0f, -((float)sprite.getHeight()-sprite.getWidth())/2.0f);

                        AffineTransformOp op = new AffineTransformOp(flip, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                        BufferedImage image = op.createCompatibleDestImage(image0, null);
                        op.filter(image0, image);
                        // A miss builds the rotated copy of the whole sprite once; later calls for
                        // any region of it reuse that copy.
                        entry = new CacheEntry(System.currentTimeMillis(), image, (byte) 0);
                        map.put(transform, entry);
                    }
                    // Refreshed on every draw, hits included, so the purge measures time since
                    // last use rather than since creation.
                    entry.lastUsed = System.currentTimeMillis();
                    // With W 40, H 20 and the region fromX 10, fromY 5, width 8, height 6, the
                    // source rectangle in the copy is x 9 to 15, y 10 to 18, drawn into 6 by 8
                    // pixels at (toX, toY).
                    while (false == graphics.drawImage((Image) entry.image, toX, toY, toX + height, toY + width, sprite.getHeight() - fromY - height, fromX, sprite.getHeight() - fromY, fromX + width, null))
                    {
                        Thread.yield();
                    }
                    break;
                }
            // rotated three quarter turns
            case 6:
                {
                    HashMap map = (HashMap) cache.get(sprite);
                    if (map == null)
                    {
                        map = new HashMap();
                        cache.put(sprite, map);
                    }
                    CacheEntry entry = (CacheEntry) map.get(transform);
                    if (entry == null)
                    {
                        AffineTransform flip = new AffineTransform();
                        // Rotating the other way plus a shift of +(H - W)/2 maps (x, y) to (y, W -
                        // x), again leaving the copy H wide and W tall at the origin.
                        flip.quadrantRotate(3, sprite.getWidth()/2.0f, sprite.getHeight()/2.0f);
                        flip.translate(((float)sprite.getHeight()-sprite.getWidth())/2.0f, ((float)sprite.getHeight()-sprite.getWidth())/2.0f);

                        AffineTransformOp op = new AffineTransformOp(flip, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                        BufferedImage image = op.createCompatibleDestImage(image0, null);
                        op.filter(image0, image);
                        entry = new CacheEntry(System.currentTimeMillis(), image, (byte) 0);
                        map.put(transform, entry);
                    }
                    entry.lastUsed = System.currentTimeMillis();
                    // For the same example region the copy is read at x 5 to 11, y 22 to 30.
                    while (false == graphics.drawImage((Image) entry.image, toX, toY, toX + height, toY + width, fromY, sprite.getWidth() - fromX - width, fromY + height, sprite.getWidth() - fromX, null))
                    {
                        Thread.yield();
                    }
                    break;
                }
            // rotated half a turn
            case 3:
                {
                    HashMap map = (HashMap) cache.get(sprite);
                    if (map == null)
                    {
                        map = new HashMap();
                        cache.put(sprite, map);
                    }
                    CacheEntry entry = (CacheEntry) map.get(transform);
                    if (entry == null)
                    {
                        AffineTransform flip = new AffineTransform();
                        // A half turn about the centre maps (x, y) to (W - x, H - y) and keeps the
                        // W by H size.
                        flip.quadrantRotate(2, (float) sprite.getWidth() / 2.0F,
                            (float) sprite.getHeight() / 2.0F);

                        AffineTransformOp op = new AffineTransformOp(flip,
                            AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                        BufferedImage image = op.createCompatibleDestImage(
                            image0, null);
                        op.filter(image0, image);
                        entry = new CacheEntry(System.currentTimeMillis(),
                            image, (byte) 0);
                        map.put(transform, entry);
                    }
                    entry.lastUsed = System.currentTimeMillis();
                    // The region's corners are mirrored on both axes, so the example region reads
                    // x 22 to 30, y 9 to 15 in the copy.
                    while (false == graphics.drawImage((Image) entry.image, toX, toY,
                                                       toX + width, toY +
                                                       height,
                                                       sprite.getWidth() -
                                                       fromX - width,
                                                       sprite.getHeight() -
                                                       fromY - height,
                                                       sprite.getWidth() -
                                                       fromX,
                                                       sprite.getHeight() -
                                                       fromY, null))
                    {
                        Thread.yield();
                    }
                    break;
                }
            // mirrored left to right
            case 2:
                {
                    HashMap map = (HashMap) cache.get(sprite);
                    if (map == null)
                    {
                        map = new HashMap();
                        cache.put(sprite, map);
                    }
                    CacheEntry entry = (CacheEntry) map.get(transform);
                    if (entry == null)
                    {
                        AffineTransform flip = new AffineTransform();
                        // The translate applies to points before the scale, so (x, y) goes to (W -
                        // x, y).
                        flip.scale(-1, 1);
                        flip.translate(-sprite.getWidth(), 0);
                        AffineTransformOp op = new AffineTransformOp(flip,
                            AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                        BufferedImage image = op.createCompatibleDestImage(
                            image0, null);
                        op.filter(image0, image);
                        entry = new CacheEntry(System.currentTimeMillis(),
                            image, (byte) 0);
                        map.put(transform, entry);
                    }
                    entry.lastUsed = System.currentTimeMillis();
                    // Only x is mirrored: the example region reads x 22 to 30, y 5 to 11.
                    while (false == graphics.drawImage((Image) entry.image, toX, toY,
                                                       toX + width, toY +
                                                       height,
                                                       sprite.getWidth() -
                                                       fromX - width,
                                                       fromY,
                                                       sprite.getWidth() -
                                                       fromX,
                                                       fromY + height,
                                                       null))
                    {
                        Thread.yield();
                    }
                    break;
                }
            // flipped top to bottom
            case 1:
                {
                    HashMap map = (HashMap) cache.get(sprite);
                    if (map == null)
                    {
                        map = new HashMap();
                        cache.put(sprite, map);
                    }
                    CacheEntry entry = (CacheEntry) map.get(transform);
                    if (entry == null)
                    {
                        AffineTransform flip = new AffineTransform();
                        // As above but vertical: (x, y) goes to (x, H - y).
                        flip.scale(1, -1);
                        flip.translate(0, -sprite.getHeight());
                        AffineTransformOp op = new AffineTransformOp(flip,
                            AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                        BufferedImage image = op.createCompatibleDestImage(
                            image0, null);
                        op.filter(image0, image);
                        entry = new CacheEntry(System.currentTimeMillis(),
                            image, (byte) 0);
                        map.put(transform, entry);
                    }
                    entry.lastUsed = System.currentTimeMillis();
                    // Only y is mirrored: the example region reads x 10 to 18, y 9 to 15.
                    while (false == graphics.drawImage((Image) entry.image, toX, toY,
                                                       toX + width, toY +
                                                       height,
                                                       fromX,
                                                       sprite.getHeight() -
                                                       fromY - height,
                                                       fromX + width,
                                                       sprite.getHeight() -
                                                       fromY, null))
                    {
                        Thread.yield();
                    }
                    break;
                }
            // Code 0 and unknown codes draw straight from the sprite image, with no caching and no
            // cache lookup.
            default:
                while (false == graphics.drawImage(image0, toX, toY,
                                                   toX + width, toY +
                                                   height, fromX, fromY,
                                                   fromX + width,
                                                   fromY + height, null))
                {
                    Thread.yield();
                }
        }
    }

    /**
     * radX and radY go to drawArc as the width and height of the bounding box whose top-left
     * corner is (x, y); the angles are in degrees.
     */
    public final void drawCircle(int x, int y, int radX, int radY, int startAngle, int arcAngle)
    {
        graphics.drawArc(x, y, radX, radY, startAngle, arcAngle);
    }

    public final void setClip(int X, int Y, int width, int height)
    {
        graphics.setClip(X, Y, width, height);
    }

    public final void drawLine(int X1, int Y1, int X2, int Y2)
    {
        graphics.drawLine(X1,Y1,X2,Y2);
    }

    /**
     * The plain Graphics API has no getter for its translation, so the running total is kept here
     * for getOriginX and getOriginY.
     */
    public final void translate(int x, int y)
    {
        graphics.translate(x,y);
        originX += x;
        originY += y;
    }

    /**
     * y is the top of the text: drawString takes a baseline, so one full font line height is added
     * to it.
     */
    public final void drawText(String text, int x, int y)
    {
        graphics.drawString(text, x, y + graphics.getFontMetrics().getHeight());
    }

    public final int getOriginX()
    {
        return originX;
    }

    public final int getOriginY()
    {
        return originY;
    }

    /**
     * The clip getters read getClipBounds, which reports the clip in the current, translated
     * coordinates.
     */
    public final int getClipHeight()
    {
        return graphics.getClipBounds().height;
    }

    public final int getClipWidth()
    {
        return graphics.getClipBounds().width;
    }

    public final int getClipX()
    {
        return graphics.getClipBounds().x;
    }

    public final int getClipY()
    {
        return graphics.getClipBounds().y;
    }

    public final Graphics getGraphics()
    {
        return graphics;
    }
}
