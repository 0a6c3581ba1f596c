/*
 * Reads a buff index and a short amount and, for event id 111 only, stores the amount as that
 * buff's count on the default player; any other id throws an IOException.
 */
package app.events;

import app.game.MobType;
import app.game.Player;

import java.io.DataInputStream;
import java.io.IOException;

public final class UnitShortEvent extends BaseEvent {

	protected UnitShortEvent(byte id){
		super(id);
	}
	
	private short index;
	private short amount;
	
	@Override
	public final  void load(DataInputStream dis) throws IOException{
		this.index=dis.readShort();
		this.amount=dis.readShort();
	}
	
	@Override
	public final void applyToStrategy() throws IOException {
		switch(eventId){
			case 111:((MobType)Player.defaultInstance.buffs.elementAt(index)).count=amount;break;
			default:throw new IOException("unknown elementId in applyToStrategStream in strateg events "+eventId);
		}
	}

}
