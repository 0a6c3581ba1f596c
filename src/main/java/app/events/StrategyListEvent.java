/*
 * Reads a counted list of ObjectInfo records, then empties the default player's pending list and
 * makes this list its targets.
 */
package app.events;

import app.game.ObjectInfo;
import app.game.Player;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class StrategyListEvent extends BaseEvent {

	protected StrategyListEvent(byte id){
		super(id);
	}
	
	private Vector<ObjectInfo> entries=new Vector<ObjectInfo>();
	
	@Override
	public final  void load(DataInputStream dis) throws IOException{
		int count=dis.readByte();
		this.entries.removeAllElements();
		for(int i=0;i<count;i++){
			this.entries.addElement(new ObjectInfo());
			this.entries.lastElement().read(dis);
		}
	}
	
	@Override
	public final void applyToStrategy() {
		Player.defaultInstance.pendingList.removeAllElements();
		// The Vector is assigned, not copied, so a later load on this same event clears and
		// refills the player's targets as well.
		Player.defaultInstance.targets=entries;
	}
}
