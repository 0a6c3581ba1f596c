/*
 * Builds a two-sided match from the stream, reading the match number, attacker, defender, finished
 * flag and duration in that order, and looks up a side or its opponent by side number.
 */
package app.game.battle;

import app.Game;

import java.io.DataInputStream;
import java.io.IOException;

public final class BattleMatch {
			
	public boolean finished=false;
	public int matchNumber;
	
	public long startedAt;
	
	public long duration;
	
	public boolean surrendered=false;
	
	public BattleSide attacker;
	public BattleSide defender;
	
	public BattleMatch(DataInputStream dis) throws IOException{
		matchNumber=dis.readInt();
		attacker=new BattleSide(dis);
		defender=new BattleSide(dis);
		finished=dis.readBoolean();
		duration=dis.readLong();
		// startedAt is the local time of reading, not a value from the stream.
		startedAt=System.currentTimeMillis();
	}
	
	public final BattleSide sideById(int id) {
		// The attacker is checked first, so if both sides share a number the attacker is returned;
		// a number on neither side gives null.
		if (attacker.sideNumber==id){
			return attacker;
		}
		if (defender.sideNumber==id){
			return defender;
		}
		return null;
	}
	
	public final BattleSide opponentOf(int id){
		if (attacker.sideNumber==id){
			return defender;
		}	
		if (defender.sideNumber==id){
			return attacker;
		}
		return null;
	}
	
	public final int getOutcomeCode(){
		return this.finished?Game.repairCost:Game.dashLimit;
	}
}
