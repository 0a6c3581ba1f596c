package javax.graphics.render;

/**
 * Told which command of a Widget was chosen. Called on the Swing event thread.
 */
public interface CommandListener
{
    void commandAction(Command command);
}
