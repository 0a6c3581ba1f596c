/*
 * Reads a Pose followed by four numbers, then overwrites the default player's stats, rank, kills
 * and damage range with them in one apply step.
 */
package app.events;

import app.game.Player;
import app.game.Pose;

import java.io.DataInputStream;
import java.io.IOException;

public final class StrategyConfigEvent extends BaseEvent {

	protected StrategyConfigEvent(byte id){
		super(id);
	}
	
	private Pose config;
	/**
	 * These starting values last only until load, which overwrites all four.
	 */
	private int rank=-2;
	private int kills=0;
	private int minDamage=-13;
	private int maxDamage=0;
	
	@Override
	public final  void load(DataInputStream dis) throws IOException{
		this.config=new Pose();
		this.config.load(dis);
		// Shorts are sign-extended into the int fields, and these reads must stay in this order to
		// match the stream.
		this.rank=dis.readShort();
		this.kills=dis.readShort();
		this.minDamage=dis.readShort();
		this.maxDamage=dis.readInt();
	}
	
	@Override
	public final void applyToStrategy() {
		Player.defaultInstance.stats=this.config;
		Player.defaultInstance.rank=this.rank;
		Player.defaultInstance.kills=this.kills;
		Player.defaultInstance.minDamage=this.minDamage;
		Player.defaultInstance.maxDamage=this.maxDamage; 	
	
	}
}
