package app;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.junit.Test;

public class GameScreenInputTest
{
    /** A screen that records the callbacks the game thread hands it. */
    static final class Recorder extends app.game.Screen
    {
        final Vector calls = new Vector();

        public void onUpPressed()
        {
            calls.addElement("up");
        }

        public void onPointerDragged(int x, int y)
        {
            calls.addElement("press " + x + "," + y);
        }

        /** The per-frame update; this screen has nothing to animate. */
        public void tick()
        {
        }
    }

    /**
     * The arrow key and the mouse press go through the canvas listeners into GameScreen's queue,
     * and its run loop hands them to the current screen.
     */
    @Test
    public void keyAndMousePressReachTheScreen() throws Exception
    {
        GameScreen game = new GameScreen();
        Recorder screen = new Recorder();
        game.setCurrentScreen(screen);
        // suspended: the loop delivers input but paints nothing
        game.suspended = true;
        game.running = true;
        Thread loop = new Thread(game);
        loop.start();

        Component c = game.getComponent();
        // headless AWT has no focus owner to route key events, so they go to the listeners
        KeyListener[] keys = c.getKeyListeners();
        for (int i = 0; i < keys.length; i++)
            keys[i].keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0L, 0, 10, 20, 1, false, MouseEvent.BUTTON1));

        long end = System.currentTimeMillis() + 60000;
        while (screen.calls.size() < 2 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        game.running = false;
        loop.join(2000);

        assertEquals("[up, press 10,20]", screen.calls.toString());
    }
}
