/*
 * Finishes a form command off the UI thread: action 1 submits and action 2 exits, each saving the
 * typed text before the box shows a status message, then closing with ok true or false.
 */
package app;

public final class SendTask implements Runnable {
    public int action;
    private TextInputForm owner;

    public SendTask( TextInputForm form ) {
        this.owner = form;
        this.action = 0;
    }

    @Override
    public final void run() {
        if ( this.action == 1 ) {
            String text = this.owner.textBox.getValue();
            this.owner.textBox.setValue( "Отправка..." );
            this.owner.closeWithResult( true, text );
        } else if ( this.action == 2 ) {
            String text = this.owner.textBox.getValue();
            this.owner.textBox.setValue( "Выход..." );
            this.owner.closeWithResult( false, text );
        }
        // Re-enables the form's commands whatever the action.
        this.owner.canSubmit = true;
    }
}
