/*
 * Runs a MessageForm command on its own thread: action 1 sends the typed text, action 2 closes the
 * form, and every run ends by clearing sendPending.
 */
package app;

import game.chat.ChatManager;

public final class SendTask2 implements Runnable {
	public int action;
	private MessageForm owner;

	public SendTask2(MessageForm owner) {
		this.owner = owner;
		this.action = 0;
	}

	public final void run() {
		if(this.action == 1){
			String text = this.owner.input.getString();
			this.owner.input.setString("Отправка...");

			// Empty input sends nothing, yet the field is still cleared and modes 2 and 3 still
			// close.
			if(!text.equals(""))
			{
				if(this.owner.mode == 2) {
					text = new StringBuilder("ADMMESS ").append(text).toString();
				}
								
				ChatManager.INSTANCE.sendClientLog(text, this.owner.targetX,this.owner.targetY);
			}
			this.owner.input.setString("");

			if(this.owner.mode == 2 || this.owner.mode == 3) {
				this.owner.close();
			}
		} else if(this.action == 2) {
			this.owner.input.setString("Выход...");
			this.owner.close();
		}
		this.owner.sendPending = false;
	}
}
