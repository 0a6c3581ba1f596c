/*
 * Keeps the game component at the applet's size whenever the applet is resized; other component
 * events are ignored.
 */
package applet;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

final class ResizeListener implements ComponentListener
{
    private Main owner;

    ResizeListener(Main owner)
    {
        this.owner = owner;
    }

    public final void componentResized(ComponentEvent e)
    {
        // Nothing is resized until setContent has installed a component.
        if (owner.content != null)
            owner.content.setSize(owner.getWidth(), owner.getHeight());
    }

    public final void componentMoved(ComponentEvent e)
    {
    }

    public final void componentShown(ComponentEvent e)
    {
    }

    public final void componentHidden(ComponentEvent e)
    {
    }
}
