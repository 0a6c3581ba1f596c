/*
 * Shows a platform text box with Send and Cancel commands in place of the game screen and hands
 * the entered text to a menu action. open suspends the game screen, stores the callback id and
 * argument, and displays the box. Send or Cancel starts a SendTask thread, which calls
 * closeWithResult to bring the game screen back and pass the id, argument, ok flag and text to
 * MenuController.runAction. canSubmit blocks a second command until the running task finishes.
 */
package app;

import app.anim.MenuController;
import javax.graphics.render.Command;
import javax.graphics.render.CommandListener;
import javax.graphics.render.TextInputField;

public final class TextInputForm implements CommandListener {
    private int inputMode = 1;
    public boolean active = false;
    private Command cancelButton = new Command( "Отмена" );
    private Command sendButton = new Command( "Отправить" );
    TextInputField textBox = null;
    /**
     * Cleared when a command starts a SendTask and set again when the task ends; volatile because
     * the task runs on its own thread.
     */
    volatile boolean canSubmit = true;
    private boolean finishOnClose = false;
    private int resultCode = 0;
    private int resultCount = 0;

    public TextInputForm() {
        textBox = new TextInputField( "", "",
        /* max length */
        512 );
        textBox.addCommand( sendButton );
        textBox.addCommand( cancelButton );
        textBox.setCommandListener( this );
    }

    public final void checkInit() {
        if ( textBox == null ) {
            System.out.println( "TextWrite fail initSystemGUI" );
        }
    }

    public final void open( int mode, String prompt, String initialValue, int callbackId, int callbackArg, boolean allowBranch,
            int maxLen ) {
        active = true;
        finishOnClose = false;
        resultCount = callbackArg;
        resultCode = callbackId;
        inputMode = 0;
        textBox.setLabel( prompt );
        textBox.setValue( initialValue );
        textBox.setMaxLength( maxLen );
        GameController.gameScreen.suspend();
        GameController.mainCanvas.setCurrent( textBox );
        // Waits for a SendTask still running from an earlier command before returning.
        while ( !canSubmit ) {
            Thread.yield();
        }
        canSubmit = true;
    }

    public final void closeWithResult( boolean ok, String text ) {
        // Does nothing unless the form is open, so a late second close has no effect.
        if ( !active ) {
            return;
        }
        GameController.gameScreen.activateScreen();
        GameController.needsRedraw = false;
        active = false;
        GameController.mainCanvas.setCurrent( GameController.gameScreen );
        // A negative callback id closes the form without running a menu action.
        if ( resultCode >= 0 ) {
            MenuController.instance.runAction( resultCode, resultCount, ok, text );
        }
        if ( finishOnClose ) {
            MenuController mc = MenuController.instance;
            mc.hideAll();
        }
    }

    /**
     * Closes without any menu callback and hides all menus; does nothing if the form is not open.
     */
    public final void cancel() {
        if ( !active ) {
            return;
        }
        MenuController mc = MenuController.instance;
        mc.hideAll();
        GameController.gameScreen.activateScreen();
        GameController.needsRedraw = false;
        active = false;
        GameController.mainCanvas.setCurrent( GameController.gameScreen );
    }

    @Override
    public final void commandAction( Command cmd ) {
        // The canSubmit check ignores further commands while a task runs; the task gets its own
        // thread so commandAction returns to the platform at once.
        if ( cmd == sendButton && canSubmit ) {
            canSubmit = false;
            SendTask task = new SendTask( this );
            task.action = 1;
            new Thread( task ).start();
        }
        if ( cmd == cancelButton && canSubmit ) {
            canSubmit = false;
            SendTask task = new SendTask( this );
            task.action = 2;
            new Thread( task ).start();
        }
    }
}
