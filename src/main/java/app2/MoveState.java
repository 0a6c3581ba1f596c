/*
 * Stores the result of one move request: an accepted position sets moved, and a rejected one
 * resets the position to zero.
 */
package app2;

final class MoveState {
	
	public boolean moved;
	
	public boolean stopped;
	
	public int posY;
	
	public int posX;
	
	private Battle owner;
	
	MoveState(Battle owner) {
		this.owner = owner;
		this.moved = false;
		this.stopped = false;
		this.posX = 0;
		this.posY = 0;
	}
	
	public final void moveTo(int x, int y, boolean flag, long time, long owner, long type, int currentTime) {
		this.posX = x;
		this.posY = y;
		// squared distance check against the allowed radius
		if (flag && (time + this.posX) * (time + this.posX) + (owner + this.posY) * (owner + this.posY) > type) {
			this.posX = 0;
			this.posY = 0;
		} else {
			this.moved = true;
			if (currentTime > 1) {
				this.stopped = true;
			}
		}
	}
}
