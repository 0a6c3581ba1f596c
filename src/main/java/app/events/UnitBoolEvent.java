/*
 * Reads an index into the default player's buffs and a boolean, then sets one boolean field of the
 * MobType at that index, with the field picked by the event id.
 */
package app.events;

import app.game.MobType;
import app.game.Player;

import java.io.DataInputStream;
import java.io.IOException;

public final class UnitBoolEvent extends BaseEvent {

	protected UnitBoolEvent(byte id){
		super(id);
	}
	
	private short index;
	private boolean flag;
	
	@Override
	public final  void load(DataInputStream dis) throws IOException{
		// The index is a signed short used directly as the buffs position, so it must name an
		// existing element when applied.
		this.index=dis.readShort();
		this.flag=dis.readBoolean();
	}
	
	@Override
	public final void applyToStrategy() throws IOException {
		// Eleven ids are known: 112 to 119, 122, 124 and 125. For example, id 116 with index 3 and
		// true sets immune on element 3. Any other id throws an IOException.
		switch(eventId){
			case 112:((MobType)Player.defaultInstance.buffs.elementAt(index)).runPaid=flag;break;
			case 113:((MobType)Player.defaultInstance.buffs.elementAt(index)).usableNow=flag;break;
			case 114:((MobType)Player.defaultInstance.buffs.elementAt(index)).rangePaid=flag;break;
			case 115:((MobType)Player.defaultInstance.buffs.elementAt(index)).knockbackPaid=flag;break;
			case 116:((MobType)Player.defaultInstance.buffs.elementAt(index)).immune=flag;break;
			case 117:((MobType)Player.defaultInstance.buffs.elementAt(index)).healthPaid=flag;break;
			case 118:((MobType)Player.defaultInstance.buffs.elementAt(index)).allyBoostPaid=flag;break;
			case 119:((MobType)Player.defaultInstance.buffs.elementAt(index)).burnPaid=flag;break;
			case 122:((MobType)Player.defaultInstance.buffs.elementAt(index)).freezePaid=flag;break;
			case 124:((MobType)Player.defaultInstance.buffs.elementAt(index)).craftReady=flag;break;
			case 125:((MobType)Player.defaultInstance.buffs.elementAt(index)).pullPaid=flag;break;
			default:throw new IOException("unknown elementId in applyToStrategStream in strateg events "+eventId);
		}
	}

}
