/*
 * Reads one 64-bit value and stores it in one of two timer fields of the default player, chosen by
 * the event id; any other id raises an IOException.
 */
package app.events;

import app.game.Player;

import java.io.DataInputStream;
import java.io.IOException;

public final class StrategyLongEvent extends BaseEvent {

	protected StrategyLongEvent(byte id){
		super(id);
	}
	
	private long value;
	
	@Override
	public final  void load(DataInputStream dis) throws IOException{
		this.value=dis.readLong();
	}
	
	@Override
	public final void applyToStrategy() throws IOException {
		switch(eventId){
			case -102:Player.defaultInstance.effectTimer=value;break;
			case -100:Player.defaultInstance.shieldTime=value;break;
			default:throw new IOException("unknown elementId in applyToStrategStream in strateg events "+eventId);
		}
	}

}
