/*
 * Runs on the event thread from Main.main. It builds the applet in standalone mode inside a
 * fixed-size frame that exits the VM on close and sets a window icon if one loads. It then shows
 * the frame and calls start itself.
 */
package applet;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.JFrame;

final class MainLauncher implements Runnable
{
    public final void run()
    {
        JFrame f = new JFrame("Last Limit");

        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setResizable(false);

        Main app = new Main();
        app.build(true);
        // The applet and its content pane get the same 940x620 size and preferred size, which pack
        // then uses to size the frame.
        app.setSize(960 - 20, 600 + 20);
        app.setPreferredSize(new Dimension(960 - 20, 600 + 20));
        app.getContentPane().setSize(960 - 20, 600 + 20);
        app.getContentPane().setPreferredSize(new Dimension(960 - 20, 600 + 20));

        f.getContentPane().add(app);
        // Icon failures are ignored, and the frame keeps its default icon.
        try
        {
            Image img = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/Data/All/icon32x32.png"));
            while (img.getWidth(null) == -1)
                Thread.yield();
            f.setIconImage(img);
        }
        catch (Exception e)
        {
        }
        f.pack();
        f.setVisible(true);
        app.start();
    }
}
