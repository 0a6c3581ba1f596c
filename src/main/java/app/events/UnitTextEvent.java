/*
 * Reads a buff index and a UTF string and, only for event id 121, sets the string as that buff's
 * slot description; other ids throw an IOException.
 */
package app.events;

import app.game.MobType;
import app.game.Player;

import java.io.DataInputStream;
import java.io.IOException;

public final class UnitTextEvent extends BaseEvent {

	protected UnitTextEvent(byte id){
		super(id);
	}
	
	private short index;
	private String text;
	
	@Override
	public final  void load(DataInputStream dis) throws IOException{
		this.index=dis.readShort();
		this.text=dis.readUTF();
	}
	
	@Override
	public final void applyToStrategy() throws IOException {
		switch(eventId){
			case 121:((MobType)Player.defaultInstance.buffs.elementAt(index)).slotDescription=text;break;
			default:throw new IOException("unknown elementId in applyToStrategStream in strateg events "+eventId);
		}
	}

}
