/*
 * Hosts the game as a Swing applet or, through main, inside a standalone frame. build works once
 * per VM. It reads page parameters into MainMidlet statics, falling back to fixed values when that
 * fails, creates the engine and loads two custom cursors. A later build only shows a restart hint.
 * setContent swaps in the game canvas, which ResizeListener keeps sized and UiRefresher refreshes.
 * stop saves and pauses, and destroy shuts the engine down and exits the VM.
 */
package applet;

import app.Game;
import app.MainMidlet;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;

import javax.graphics.render.GameCanvas;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Main extends JApplet
{
    public static Main instance;
    /**
     * Static, so it lasts across applet instances within one VM.
     */
    private static boolean initialized = false;
    private static Cursor emptyCursor;
    private static Cursor handCursor;
    /**
     * Current game component, which ResizeListener keeps at the applet's size.
     */
    Component content = null;
    private MainMidlet engine = null;
    public boolean standalone = false;

    public static void main(String[] args)
    {
        // Builds the window on the Swing event thread.
        SwingUtilities.invokeLater(new MainLauncher());
    }

    public void start()
    {
        if (engine != null)
            engine.noOp();
    }

    public void stop()
    {
        super.stop();
        MainMidlet.saveAndPause();
    }

    public void destroy()
    {
        // Any exception from engine teardown is swallowed so the VM exit below still runs.
        try
        {
            engine.destroy();
            Game.isOnline=false;
            engine = null;
        }
        catch (Exception e)
        {
        }

        super.destroy();
        Runtime.getRuntime().exit(0);
    }

    public void init()
    {
        build(false);
    }

    void build(final boolean standalone)
    {
        instance = this;
        this.standalone = standalone;

        setBackground(Color.black);
        getContentPane().setLayout(new BorderLayout(0, 0));
        addComponentListener(new ResizeListener(this));

        // a second start in the same VM only shows a restart hint
        if (initialized)
        {
            JPanel panel1 = new JPanel();
            panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
            panel1.setBackground(new Color(-16777216));
            JLabel label1 = new JLabel();
            label1.setFont(new Font(label1.getFont().getName(), Font.BOLD, 24));
            label1.setForeground(new Color(-32));
            label1.setHorizontalAlignment(0);
            label1.setHorizontalTextPosition(0);
            label1.setText("Перезапусти браузер");
            panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            panel1.setSize(getWidth(), getHeight());
            getContentPane().add(panel1, "Center");
            return;
        }

        initialized = true;
        engine = new MainMidlet();

        // получить параметры сайта из appletviewer
        try
        {
            // Without an applet stub, as in the standalone launch, these calls fail and the catch
            // supplies standalone values.
            MainMidlet.pendingUrl = getParameter("browserPrefControl");
            // A missing parameter here becomes an empty string; the others may stay null.
            if (MainMidlet.pendingUrl == null)
                MainMidlet.pendingUrl = "";
            MainMidlet.platform = getParameter("platform");
            MainMidlet.profiles = getParameter("profiles");
            MainMidlet.configuration = getParameter("configuration");
            MainMidlet.appLabel = getDocumentBase().toString();
        }
        catch (Exception e)
        {
            MainMidlet.pendingUrl = "";
            MainMidlet.platform = "standalone";
            MainMidlet.profiles = "standalone";
            MainMidlet.configuration = "";
            MainMidlet.appLabel = "http://play.example";
        }
        // инициализация курсоров
        try
        {
            Image img = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/Data/All/empty.png"));
            // Yields until the asynchronously loaded image reports a width, since -1 means the
            // width is not yet known.
            while (img.getWidth(null) == -1)
                Thread.yield();
            emptyCursor = Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(0, 0), "LLEmptyCur");
        }
        catch (Exception e)
        {
            // A null cursor here disables both cursor setters.
            emptyCursor = null;
        }
        try
        {
            Image img = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/Data/All/Cursors/Hand.png"));
            while (img.getWidth(null) == -1)
                Thread.yield();
            handCursor = Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(0, 0), "LLArrowCur");
        }
        catch (Exception e)
        {
            handCursor = null;
        }
        setHandCursor();
    }

    public static void setHandCursor()
    {
        // Requires both cursors, so the game never switches to one while the other failed to load.
        if (handCursor != null && emptyCursor != null)
            instance.setCursor(handCursor);
    }

    public static void setEmptyCursor()
    {
        if (handCursor != null && emptyCursor != null)
            instance.setCursor(emptyCursor);
    }

    /**
     * Replaces any earlier component, sizes the new one to the applet and gives it focus. It then
     * forces layout and queues a UI tree refresh on the event thread.
     */
    public final void setContent(GameCanvas v)
    {
        if (content != null)
        {
            getContentPane().remove(content);
            content = null;
        }
        Component w = v.getComponent();
        w.setSize(getWidth(), getHeight());
        getContentPane().add(w, "Center");
        w.requestFocus();
        content = w;
        w.invalidate();
        w.validate();
        w.doLayout();
        getContentPane().doLayout();
        repaint();
        SwingUtilities.invokeLater(new UiRefresher(this, w));
    }

}
