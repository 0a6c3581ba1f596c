package javax.graphics.render;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.junit.Test;

public class CanvasTest
{
    /** Records the callbacks as GameScreen receives them. */
    static final class Recorder extends Canvas
    {
        Vector calls = new Vector();

        public void paint(Painter g)
        {
        }

        protected void onKeyPressed(int keyCode)
        {
            calls.addElement("key " + keyCode + " action " + gameAction(keyCode));
        }

        protected void onPointerDragged(int x, int y)
        {
            calls.addElement("press " + x + "," + y);
        }

        protected void onPointerMoved(int x, int y)
        {
            calls.addElement("release " + x + "," + y);
        }
    }

    /** Key events go to the listeners directly: headless AWT has no focus owner to route them. */
    private static void key(Component c, int code, char ch)
    {
        KeyListener[] listeners = c.getKeyListeners();
        for (int i = 0; i < listeners.length; i++)
            listeners[i].keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0L, 0, code, ch));
    }

    private static void mouse(Component c, int id, int x, int y)
    {
        c.dispatchEvent(new MouseEvent(c, id, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void keysAndMouseReachTheCallbacks()
    {
        Recorder canvas = new Recorder();
        Component c = canvas.getComponent();

        key(c, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
        key(c, KeyEvent.VK_5, '5');
        key(c, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED);
        mouse(c, MouseEvent.MOUSE_PRESSED, 10, 20);
        mouse(c, MouseEvent.MOUSE_RELEASED, 12, 21);

        assertEquals("[key -1 action 1, key 53 action 0, key -7 action 0, press 10,20, release 12,21]", canvas.calls.toString());
    }

    @Test
    public void keysTheGameDoesNotUseAreDropped()
    {
        Recorder canvas = new Recorder();
        key(canvas.getComponent(), KeyEvent.VK_A, 'a');
        key(canvas.getComponent(), KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
        assertEquals(0, canvas.calls.size());
    }
}
