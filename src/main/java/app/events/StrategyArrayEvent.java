/*
 * Reads a length-prefixed list of shorts and installs it as one of two int arrays on the default
 * player, picked by the event id.
 */
package app.events;

import app.game.Player;

import java.io.DataInputStream;
import java.io.IOException;

public final class StrategyArrayEvent extends BaseEvent {

	protected StrategyArrayEvent(byte id){
		super(id);
	}
	
	private int[] values;
	
	@Override
	public final  void load(DataInputStream dis) throws IOException{
		// The length byte is signed, so a value of 128 or more reads as negative and the
		// allocation throws NegativeArraySizeException.
		this.values=new int[dis.readByte()];
		for(int i=0;i<values.length;i++)
			this.values[i]=dis.readShort();
	}
	
	@Override
	public final void applyToStrategy() throws IOException {
		switch(eventId){
			case -109:Player.defaultInstance.slotLevels=values;break;
			case -79:Player.defaultInstance.slotBonuses=values;break;
			default:throw new IOException("unknown elementId in applyToStrategStream in strateg events "+eventId);
		}
	}
}
