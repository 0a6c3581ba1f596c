package javax.graphics.render;

import java.awt.Component;

/**
 * Anything the display can show: its Swing component goes into the applet.
 */
public abstract class GameCanvas
{
    public abstract Component getComponent();

    /**
     * Called after the display has made this the shown one.
     */
    void shown()
    {
    }
}
