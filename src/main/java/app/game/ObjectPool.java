/*
 * Free list of actors linked through poolNext: acquire pops the head, or has the prototype create
 * a new actor when the list is empty, and release pushes an actor onto the head.
 */
package app.game;

public final class ObjectPool {
	private Actor2 prototype;
	private Actor2 freeHead = null;


	public ObjectPool(Actor2 prototype) {
		this.prototype = prototype;
	}

	public final Actor2 acquire() {
		if (freeHead == null) {
			return prototype.create();
		}
		final Actor2 slot = freeHead;
		freeHead = slot.poolNext;
		slot.poolNext = null;
		slot.poolPrev = null;
		return slot;
	}

	public final void release(Actor2 slot) {
		slot.poolPrev = null;
		slot.poolNext = freeHead;
		freeHead = slot;
	}
}
