/*
 * Abstract view: subclasses supply the AWT component and a refresh step, and setContainer records
 * the owning Widget.
 */
package javax.graphics.render;

import java.awt.Component;

public abstract class Screen
{
    public final void setContainer(Widget widgetContainer)
    {
        this.container = widgetContainer;
    }

    public abstract Component getComponent();

    public abstract void refresh();

    protected Widget container;
}
