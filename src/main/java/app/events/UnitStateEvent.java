/*
 * Reads a buff index, an open-state byte and an optional ItemRecord, then writes the byte and the
 * record onto the buff at that index for any event id.
 */
package app.events;

import app.game.ItemRecord;
import app.game.MobType;
import app.game.Player;

import java.io.DataInputStream;
import java.io.IOException;

public final class UnitStateEvent extends BaseEvent {

	protected UnitStateEvent(byte id){
		super(id);
	}
	
	private short index;
	private byte level;
	private ItemRecord detail=null;
	
	@Override
	public final  void load(DataInputStream dis) throws IOException{
		this.index=dis.readShort();
		this.level=dis.readByte();
		this.detail=ItemRecord.readOptional(dis);
	}
	
	@Override
	public final void applyToStrategy() {
		MobType buff=(MobType)Player.defaultInstance.buffs.elementAt(index);
		buff.openState=level;
		buff.openRequirement=detail;	
	}

}
