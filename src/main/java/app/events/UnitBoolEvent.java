package app.events;

import app.game.MobType;
import app.game.Hero;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Sets one boolean flag on a buff entry, chosen by eventId.
 */
public final class UnitBoolEvent extends BaseEvent {

	protected UnitBoolEvent(byte id){
		super(id);
	}
	
	private short index;
	private boolean flag;
	
	@Override
	public final  void load(DataInputStream dis) throws IOException{
		// The wire order is index, then flag.
		this.index=dis.readShort();
		this.flag=dis.readBoolean();
	}
	
	@Override
	public final void applyToStrategy() throws IOException {
		// Recognised ids run from 112 to 125 with gaps. 120, 121 and 123 are not handled here and
		// throw.
		switch(eventId){
			// Each case casts the buff entry to MobType; elementAt throws if the index is outside
			// buffs.
			case 112:((MobType)Hero.defaultInstance.buffs.elementAt(index)).dead=flag;break;
			case 113:((MobType)Hero.defaultInstance.buffs.elementAt(index)).alive=flag;break;
			case 114:((MobType)Hero.defaultInstance.buffs.elementAt(index)).fast=flag;break;
			case 115:((MobType)Hero.defaultInstance.buffs.elementAt(index)).armored=flag;break;
			case 116:((MobType)Hero.defaultInstance.buffs.elementAt(index)).immune=flag;break;
			case 117:((MobType)Hero.defaultInstance.buffs.elementAt(index)).shielded=flag;break;
			case 118:((MobType)Hero.defaultInstance.buffs.elementAt(index)).boss=flag;break;
			case 119:((MobType)Hero.defaultInstance.buffs.elementAt(index)).poisonous=flag;break;
			case 122:((MobType)Hero.defaultInstance.buffs.elementAt(index)).ranged=flag;break;
			case 124:((MobType)Hero.defaultInstance.buffs.elementAt(index)).locked=flag;break;
			case 125:((MobType)Hero.defaultInstance.buffs.elementAt(index)).flying=flag;break;
			default:throw new IOException("unknown elementId in applyToStrategStream in strateg events "+eventId);
		}
	}

}
