package javax.graphics.render;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import org.junit.Test;

public class CanvasTest
{
    static final class Recorder extends Canvas
    {
        Vector calls = new Vector();

        public void paint(Painter g)
        {
        }

        protected void onKeyPressed(int keyCode)
        {
            calls.addElement(keyCode + "/" + gameAction(keyCode));
        }
    }

    /** Key events go to the listeners directly: headless AWT has no focus owner to route them. */
    private static void key(Component c, int code, char ch)
    {
        KeyListener[] listeners = c.getKeyListeners();
        for (int i = 0; i < listeners.length; i++)
            listeners[i].keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0L, 0, code, ch));
    }

    /**
     * Arrows and Enter become the negative device codes with game actions 1-5, F1/F2 the soft
     * keys, digits and * # their characters; other keys are dropped.
     */
    @Test
    public void keysBecomeDeviceCodes()
    {
        Recorder canvas = new Recorder();
        Component c = canvas.getComponent();

        key(c, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        key(c, KeyEvent.VK_ENTER, '\n');
        key(c, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED);
        key(c, KeyEvent.VK_5, '5');
        key(c, KeyEvent.VK_3, '#');
        key(c, KeyEvent.VK_A, 'a');
        key(c, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);

        assertEquals("[-2/2, -5/5, -7/0, 53/0, 35/0]", canvas.calls.toString());
    }
}
