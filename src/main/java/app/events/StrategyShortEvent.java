/*
 * Reads one signed 16-bit amount and stores it into reserve, level or skill points of the default
 * player, according to the event id.
 */
package app.events;

import app.game.Player;

import java.io.DataInputStream;
import java.io.IOException;

public final class StrategyShortEvent extends BaseEvent {

	protected StrategyShortEvent(byte id){
		super(id);
	}
	
	private short amount;
	

	@Override
	public final  void load(DataInputStream dis) throws IOException{
		this.amount=dis.readShort();
	}
	
	@Override
	public final void applyToStrategy() throws IOException {
		switch(eventId){
			// Any id other than these three throws an IOException rather than being ignored.
			case -122:Player.defaultInstance.reserve=amount;break;
			case -118:Player.defaultInstance.level=amount;break;
			case -115:Player.defaultInstance.skillPoints=amount;break;
			default:throw new IOException("unknown elementId in applyToStrategStream in strateg events "+eventId);
		}
	}

}
