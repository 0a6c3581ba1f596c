/*
 * Chat input screen: open fills a Form with a text field labelled by ChatManager's description of
 * channel targetX and a panel of that channel's messages, suspends the game screen and shows the
 * form. The Send and Exit commands each start a SendTask2 thread. sendPending marks a task in
 * flight, so commandAction ignores commands while it is set and open waits for it to clear. close
 * restores the game screen and clears busy.
 */
package app;

import app.anim.MenuController;
import game.chat.ChatManager;

public final class MessageForm implements javax.graphics.render.CommandListener {
	/**
	 * True from open until close; close does nothing while it is false, so a repeated close has no
	 * effect.
	 */
	public boolean busy = false;
	
	int targetX;
	int targetY;
	
	/**
	 * In mode 2 sends go out with an ADMMESS prefix and close the form; mode 3 also closes after
	 * sending and opens the store on close.
	 */
	public int mode = 1;
	
	private javax.graphics.render.Command exitCommand;
	private javax.graphics.render.Command sendCommand;
	
	javax.graphics.render.Form messageBox;
	public javax.graphics.render.TextFieldItem input;
	private javax.graphics.render.MessagePanel textInput;
	
	volatile boolean sendPending;
	
	public MessageForm() {
		this.sendPending = false;
		this.exitCommand = new javax.graphics.render.Command("Выйти");
		this.sendCommand = new javax.graphics.render.Command("Сказать"); 
		this.messageBox = new MessageItem(this, "Сообщение");
		this.input = new javax.graphics.render.TextFieldItem("", "", 120);
		this.textInput = new javax.graphics.render.MessagePanel("", "");
		
		this.messageBox.append(this.input);
		this.messageBox.append(this.textInput);

		this.messageBox.addCommand(this.sendCommand);
		this.messageBox.addCommand(this.exitCommand);
		this.messageBox.setCommandListener(this);
	}

	/**
	 * Sets the label only when the description has changed.
	 */
	public final void refreshInput() {
		final String newText = ChatManager.INSTANCE.describeChannel(this.targetX);
		if(!this.input.getLabel().equals(newText))
			this.input.setLabel(newText);
	}

	public final void refreshTitle() {
		this.textInput.setText2(ChatManager.INSTANCE.formatMessages(targetX));
	}

	public final int getTargetX() {
		return this.targetX;
	}
	
	public final int getTargetY() {
		return this.targetY;
	}
	
	public final void open(int mode, int targetX, int targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
		this.busy = true;
		this.input.setLabel(ChatManager.INSTANCE.describeChannel(targetX));
		
		this.textInput.setTextStyle(new javax.graphics.render.TextStyle(GameController.clientVersion));
		this.textInput.setText2(ChatManager.INSTANCE.formatMessages(targetX));
		
		this.mode = mode;
		this.input.setString("");
		
		GameController.gameScreen.suspend();
		GameController.mainCanvas.setCurrent(this.messageBox);
		
		// Waits for any running task before starting one; SendTask2 handles only actions 1 and 2,
		// so this action-3 task just clears sendPending.
		while(this.sendPending) 
			Thread.yield();
		
		this.sendPending = true;
		final SendTask2 sendTask = new SendTask2(this);
		sendTask.action = 3;
		(new Thread(sendTask)).start();
		
		GameController.refreshScreen();
	}
	
	public final void close() {
		if(!this.busy)
			return;
		
		switch(this.mode){
			case 3:
				GameController.openStore();
				break;
			default:
				if(MessageOverlay.instance.forceRedraw) {
					final MenuController instance = MenuController.instance;
					instance.hideAll();
				}
				break;
		}
		
		GameController.gameScreen.activateScreen();
		GameController.needsRedraw = false;
		GameController.mainCanvas.setCurrent(GameController.gameScreen);
		
		this.busy = false;
		
		ChatManager.INSTANCE.clearRooms();
	}
	
	@Override
	public final void commandAction(javax.graphics.render.Command screen) {
		// Each command sets sendPending before its thread starts, so a second press during a send
		// is dropped.
		if(screen == this.sendCommand && !this.sendPending) {
			this.sendPending = true;
			final SendTask2 sendTask = new SendTask2(this);
			sendTask.action = 1;
			(new Thread(sendTask)).start();
		}
		
		if(screen == this.exitCommand && !this.sendPending) {
			this.sendPending = true;
			final SendTask2 sendTask = new SendTask2(this);
			sendTask.action = 2;
			(new Thread(sendTask)).start();
		}
	}
}
