/*
 * Reads one 32-bit value and stores it in one field of the default player, chosen by the event id,
 * so one class serves many ids that differ only in the target field.
 */
package app.events;

import app.game.Player;

import java.io.DataInputStream;
import java.io.IOException;

public final class IntStrategyEvent extends BaseEvent {

	protected IntStrategyEvent(byte id){
		super(id);
	}
	
	private int value;
	
	@Override
	public final  void load(DataInputStream dis) throws IOException{
		// Reads four bytes big-endian into a signed int, so negative values reach the player field
		// unchanged.
		this.value=dis.readInt();
	}
	
	@Override public final  void applyToStrategy() throws IOException {
		// Each of the 25 known ids writes value to its field and returns at once; for example, id
		// -96 with value 500 sets gold to 500. An id with no case leaves the switch and reaches
		// the throw below.
		switch(eventId){
			case -117: Player.defaultInstance.keys=value; return;
			case -116: Player.defaultInstance.reach=value;return;
			case -113: Player.defaultInstance.potions=value;return;
			case -110: Player.defaultInstance.ammo=value;return;
			case -107: Player.defaultInstance.capacity=value;return;
			case -106: Player.defaultInstance.experienceNeeded=value;return;
			case -105: Player.defaultInstance.stock=value;return;
			case -99: Player.defaultInstance.phase=value;return;
			case -98: Player.defaultInstance.experience=value;return;
			case -97: Player.defaultInstance.crystals=value;return;
			case -96: Player.defaultInstance.gold=value;return;	
			case -95: Player.defaultInstance.regenRate=value;return;	
			case -94: Player.defaultInstance.energy=value;return;	
			case -93: Player.defaultInstance.agility=value;return;	
			case -92: Player.defaultInstance.morale=value;return;	
			case -91: Player.defaultInstance.luck=value;return;	
			case -90: Player.defaultInstance.mana=value;return;	
			case -89: Player.defaultInstance.maxMana=value;return;	
			case -88: Player.defaultInstance.maxEnergy=value;return;	
			case -87: Player.defaultInstance.attackPower=value;return;	
			case -85: Player.defaultInstance.defense=value;return;	
			case -84: Player.defaultInstance.fatigue=value;return;	
			case -81: Player.defaultInstance.bonus=value;return;	
			case -78: Player.defaultInstance.armor=value;return;	
			case -70: Player.defaultInstance.arrows=value;return;	
		}
		// Only reached when no case matched, so an unknown id becomes an IOException for the
		// caller instead of being ignored.
		throw new IOException("unknown elementId in applyToStrategStream in strateg events "+eventId);
	}

}
