package app.events;

import app.game.Hero;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Sets one integer field of Player.defaultInstance; which field is chosen by the event id.
 */
public final class IntStrategyEvent extends BaseEvent {

	protected IntStrategyEvent(byte id){
		super(id);
	}
	
	private int value;
	
	@Override
	public final  void load(DataInputStream dis) throws IOException{
		// Holds the value until applyToStrategy() picks the target field by eventId.
		this.value=dis.readInt();
	}
	
	@Override public final  void applyToStrategy() throws IOException {
		// Ids are negative byte values. The value is stored as received, with no range check.
		switch(eventId){
			case -117: Hero.defaultInstance.keys=value; return;
			case -116: Hero.defaultInstance.gems=value;return;
			case -113: Hero.defaultInstance.potions=value;return;
			case -110: Hero.defaultInstance.ammo=value;return;
			case -107: Hero.defaultInstance.capacity=value;return;
			case -106: Hero.defaultInstance.wood=value;return;
			case -105: Hero.defaultInstance.stock=value;return;
			case -99: Hero.defaultInstance.phase=value;return;
			case -98: Hero.defaultInstance.pendingCount=value;return;
			case -97: Hero.defaultInstance.cooldown=value;return;
			case -96: Hero.defaultInstance.stunTimer=value;return;	
			case -95: Hero.defaultInstance.regenRate=value;return;	
			case -94: Hero.defaultInstance.energy=value;return;	
			case -93: Hero.defaultInstance.agility=value;return;	
			case -92: Hero.defaultInstance.morale=value;return;	
			case -91: Hero.defaultInstance.luck=value;return;	
			case -90: Hero.defaultInstance.mana=value;return;	
			case -89: Hero.defaultInstance.maxMana=value;return;	
			case -88: Hero.defaultInstance.maxEnergy=value;return;	
			case -87: Hero.defaultInstance.attackPower=value;return;	
			case -85: Hero.defaultInstance.defense=value;return;	
			case -84: Hero.defaultInstance.fatigue=value;return;	
			case -81: Hero.defaultInstance.bonus=value;return;	
			case -78: Hero.defaultInstance.armor=value;return;	
			case -70: Hero.defaultInstance.arrows=value;return;	
		}
		// Any id not listed ends up here, so a new id needs its own case.
		throw new IOException("unknown elementId in applyToStrategStream in strateg events "+eventId);
	}

}
