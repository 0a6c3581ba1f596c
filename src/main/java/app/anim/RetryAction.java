package app.anim;

import app.core.IntHandler;

public final class RetryAction implements IntHandler { 
	private int delay = 196; 
	public RetryAction(int i) { delay = i; }
	@Override
	public final void handle(int i) {
		// The constructor argument is stored in delay, and handle opens the menu whose id is in delay.
		if (delay >= 0)
			MenuController.instance.openMenu(delay); 
		else 
			MenuController.instance.screens.tickPending(); 
	}
 
}
