package app;

import app.anim.MenuController;
import app2.NetworkFacade;
import game.chat.ChatManager;

/**
 * Класс, отвечающий за смену стадий (состояний) приложения.
 * 
 *
 */
public final class StateManager {
	/** Текущее состояние */
	private int state = 0;
	
	/** Предыдущее состояние */
	private int previousState = -1;

	
	private StateManager() {}

	/**
	 * Leaving state 4 sends from*100+to; for example, 4 to 7 sends 407.
	 */
	private static void handleTransition(final int from, final int to) {
		switch(from) {
		case 4:
			if (to != 4) {
				GameController.sendEvent(from * 100 + to);
				GameController.playerManager.stopRecording();
			}
			break;
		}
		
		switch (to) {
		case 4:
			GameController.playerManager.start();
			GameController.notifyBusy();
			GameController.playerManager.startRecording();
			break;
		case 7:
		case 8:
			ChatManager.notifier.close();
			MenuController.instance.screens.refreshLayout();
			if (to == 7) {
				// The server moved the hero into a battle: fetch it.
				NetworkFacade.fetchBattle();
			}
			break;
		}
	}
	
	/**
	 * Вернуться к предыдущему состоянию.
	 */
	public final void revert() {
		// Reverts once: previousState becomes -1, so a second call does nothing.
		if (this.previousState >= 0) {
			this.setState(this.previousState);
			this.previousState = -1;
		}
	}

	/**
	 * Установить состояние
	 */
	public final void setState(final int toState) {
		final int fromState = this.state;
		// Setting the same state skips the transition hook and keeps previousState.
		if (toState != fromState) {
			this.previousState = fromState;
			this.state = toState;
			handleTransition(fromState, toState);
		}
	}


	/**
	 * Получить текущее состояние
	 */
	public final int getState() {
		return this.state;
	}

	public static StateManager instance = new StateManager();
}
