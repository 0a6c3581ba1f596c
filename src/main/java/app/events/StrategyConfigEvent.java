package app.events;

import app.game.Hero;
import app.game.Pose;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Replaces the player stats and four combat numbers as a single group.
 */
public final class StrategyConfigEvent extends BaseEvent {

	protected StrategyConfigEvent(byte id){
		super(id);
	}
	
	private Pose config;
	private int rank=-2;
	private int kills=0;
	private int minDamage=-13;
	private int maxDamage=0;
	
	@Override
	public final  void load(DataInputStream dis) throws IOException{
		// The wire order is the Pose, then rank, kills and minDamage as shorts, then maxDamage as
		// an int.
		this.config=new Pose();
		this.config.load(dis);
		this.rank=dis.readShort();
		this.kills=dis.readShort();
		this.minDamage=dis.readShort();
		this.maxDamage=dis.readInt();
	}
	
	@Override
	public final void applyToStrategy() {
		// All five fields are assigned together from the last load.
		Hero.defaultInstance.stats=this.config;
		Hero.defaultInstance.rank=this.rank;
		Hero.defaultInstance.kills=this.kills;
		Hero.defaultInstance.minDamage=this.minDamage;
		Hero.defaultInstance.maxDamage=this.maxDamage; 	
	
	}
}
