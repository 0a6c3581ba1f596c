package javax.graphics.render;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;

/**
 * A drawing surface: Swing paints it through paint(Painter), and its keys, mouse, wheel and size
 * go to the on* callbacks. Keys arrive as device codes: arrows -1 up, -2 down, -3 left, -4 right,
 * Enter -5, F1 -6 and F2 -7 (the soft keys), and the characters 0-9, * and #.
 *
 * The pointer callbacks keep the names they have in the game: onPointerDragged is the press,
 * onPointerReleased the drag, onPointerMoved the release and onPointerPressed the move.
 */
public abstract class Canvas extends GameCanvas
{
    public Canvas()
    {
        surface = new JComponent()
        {
            protected void paintComponent(Graphics g)
            {
                try
                {
                    Canvas.this.paint(new Painter(g, getWidth(), getHeight()));
                }
                catch (NullPointerException e)
                {
                    // Swing may paint before the game has built its buffer for the first size.
                }
            }
        };
        surface.setFocusable(true);
        surface.addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                sizeChanged(surface.getWidth(), surface.getHeight());
            }
        });
        surface.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                int code = keyCode(e);
                if (code != 0)
                    onKeyPressed(code);
            }

            public void keyReleased(KeyEvent e)
            {
                int code = keyCode(e);
                if (code != 0)
                    onKeyReleased(code);
            }
        });
        MouseAdapter mouse = new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                surface.requestFocusInWindow();
                onPointerDragged(e.getX(), e.getY());
            }

            public void mouseDragged(MouseEvent e)
            {
                onPointerReleased(e.getX(), e.getY());
            }

            public void mouseReleased(MouseEvent e)
            {
                onPointerMoved(e.getX(), e.getY());
            }

            public void mouseMoved(MouseEvent e)
            {
                onPointerPressed(e.getX(), e.getY());
            }

            public void mouseWheelMoved(MouseWheelEvent e)
            {
                onScroll(e.getWheelRotation());
            }
        };
        surface.addMouseListener(mouse);
        surface.addMouseMotionListener(mouse);
        surface.addMouseWheelListener(mouse);
    }

    /**
     * The device code of a key, or 0 for a key the game doesn't use.
     */
    private static int keyCode(KeyEvent e)
    {
        switch (e.getKeyCode())
        {
            case KeyEvent.VK_UP:
                return -1;
            case KeyEvent.VK_DOWN:
                return -2;
            case KeyEvent.VK_LEFT:
                return -3;
            case KeyEvent.VK_RIGHT:
                return -4;
            case KeyEvent.VK_ENTER:
                return -5;
            case KeyEvent.VK_F1:
                return -6;
            case KeyEvent.VK_F2:
                return -7;
        }
        char c = e.getKeyChar();
        if ((c >= '0' && c <= '9') || c == '*' || c == '#')
            return c;
        return 0;
    }

    /**
     * The game action of a device code: 1 up, 2 down, 3 left, 4 right, 5 fire, 0 none.
     */
    protected int gameAction(int keyCode)
    {
        if (keyCode <= -1 && keyCode >= -5)
            return -keyCode;
        return 0;
    }

    public Component getComponent()
    {
        return surface;
    }

    void shown()
    {
        if (surface.getWidth() > 0 && surface.getHeight() > 0)
            sizeChanged(surface.getWidth(), surface.getHeight());
    }

    /**
     * The size of the drawing surface. As on a device, a canvas knows the screen's size before it
     * is shown: until Swing lays the surface out, it is the window's content size.
     */
    public int getWidth()
    {
        if (surface.getWidth() == 0 && applet.Main.instance != null)
            return applet.Main.instance.getWidth();
        return surface.getWidth();
    }

    public int getHeight()
    {
        if (surface.getHeight() == 0 && applet.Main.instance != null)
            return applet.Main.instance.getHeight();
        return surface.getHeight();
    }

    /**
     * Asks Swing to call paint soon.
     */
    public void updateFrame()
    {
        surface.repaint();
    }

    public abstract void paint(Painter g);

    protected void sizeChanged(int width, int height)
    {
    }

    protected void onKeyPressed(int keyCode)
    {
    }

    protected void onKeyReleased(int keyCode)
    {
    }

    protected void onPointerPressed(int x, int y)
    {
    }

    protected void onPointerDragged(int x, int y)
    {
    }

    protected void onPointerReleased(int x, int y)
    {
    }

    protected void onPointerMoved(int x, int y)
    {
    }

    protected void onScroll(int delta)
    {
    }

    private JComponent surface;
}
