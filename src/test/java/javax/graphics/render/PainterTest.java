package javax.graphics.render;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PainterTest
{
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    /**
     * A 4 x 2 image, left half red and right half blue, mirrored left to right (transform 2) into
     * a clip that cuts off the last column.
     */
    @Test
    public void drawsMirroredImageInsideTheClip()
    {
        Sprite source = Sprite.createBlank(4, 2);
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 4; x++)
                source.getImage().setRGB(x, y, x < 2 ? RED : BLUE);
        Sprite target = Sprite.createBlank(10, 10);
        Painter painter = target.createPainter();
        painter.setClip(0, 0, 8, 10);

        painter.drawTransformed(source, 0, 0, 4, 2, 2, 5, 3);

        assertEquals(BLUE, target.getImage().getRGB(5, 3));
        assertEquals(BLUE, target.getImage().getRGB(6, 4));
        assertEquals(RED, target.getImage().getRGB(7, 3));
        // x 8 is outside the clip, y 5 below the drawn rows
        assertEquals(0, target.getImage().getRGB(8, 3));
        assertEquals(0, target.getImage().getRGB(5, 5));
    }

    @Test
    public void loadsImageFromClassPath()
    {
        Sprite icon = Sprite.loadFromPath("/Data/All/icon32x32.png");
        assertEquals(32, icon.getWidth());
        assertEquals(32, icon.getHeight());
    }
}
