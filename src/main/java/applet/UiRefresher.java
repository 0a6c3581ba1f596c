/*
 * Queued by Main.setContent to refresh the look and feel of the new component tree later on the
 * event thread; failures are printed, not rethrown.
 */
package applet;

import java.awt.Component;

import javax.swing.SwingUtilities;

final class UiRefresher implements Runnable
{
    private Component component;
    private Main owner;

    UiRefresher(Main owner, Component component)
    {
        this.owner = owner;
        this.component = component;
    }

    public final void run()
    {
        try
        {
            SwingUtilities.updateComponentTreeUI(component);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
