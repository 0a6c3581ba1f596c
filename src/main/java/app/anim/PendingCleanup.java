/*
 * When called, commits the ScreenState captured from a menu, or ticks pending BattleScreen work if
 * none was captured.
 */
package app.anim;

import app.core.IntHandler;

public final class PendingCleanup implements IntHandler {
	private ScreenState pending = null;
	public PendingCleanup() {}
	public PendingCleanup(MenuScreen array) { this.pending = array == null ? null : array.loadProgress(); }
	@Override
	public final void handle(int i) {
		if (this.pending != null) 
			this.pending.commit(); 
		else
			MenuController.instance.screens.tickPending();
		// Clearing this means a repeat call ticks instead of committing twice.
		this.pending = null;
	}
}
