package javax.graphics.render;

import applet.Main;

import javax.swing.SwingUtilities;

/**
 * The one display: shows a canvas or a form in the applet.
 */
public final class DisplayManager
{
    private static final DisplayManager instance = new DisplayManager();

    private DisplayManager()
    {
    }

    public static DisplayManager getInstance()
    {
        return instance;
    }

    /**
     * Shows the given canvas or form in place of the current one. Callers may be any thread; the
     * switch itself runs on the Swing event thread.
     */
    public final void setCurrent(final GameCanvas canvas)
    {
        Runnable show = new Runnable()
        {
            public void run()
            {
                Main.instance.setContent(canvas);
                canvas.shown();
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            show.run();
        else
            SwingUtilities.invokeLater(show);
    }
}
