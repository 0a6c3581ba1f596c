package com.engine.runtime.gfx;

import java.awt.Color;

import javax.graphics.render.Painter;

/**
 * Fills translucent shapes through a Painter: the top byte of the colour is its alpha.
 */
public final class ShadowPainter
{
    public ShadowPainter(Painter painter)
    {
        this.painter = painter;
    }

    /**
     * Fills the ellipse inside the box x, y, width, height with an ARGB colour.
     */
    public final void fillShadow(int x, int y, int width, int height, int argb)
    {
        painter.getGraphics().setColor(new Color(argb, true));
        painter.getGraphics().fillOval(x, y, width, height);
    }

    private Painter painter;
}
