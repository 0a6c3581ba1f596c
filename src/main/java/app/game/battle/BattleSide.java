/*
 * Reads one battle side, including its units, from the stream and builds a display label whose
 * prefix flickers for a while after mark() is called.
 */
package app.game.battle;

import app.core.GameUtils;
import app.game.MobType;
import app.game.Hero;

import java.io.DataInputStream;
import java.io.IOException;

public final class BattleSide {
	
	public int sideNumber;
	public String teamName;
	public long score=0;
	public MobType[] units=new MobType[0];
	public boolean ready=false;
	public long connectedSince=0;
	
	public boolean marked=false;
	private long markedAt=0;
	
	protected BattleSide(DataInputStream dis) throws IOException{
		readFields(dis);
	}
	
	private void readFields(DataInputStream dis) throws IOException{
		sideNumber=dis.readInt();
		teamName=dis.readUTF();
		score=dis.readLong();
		ready=dis.readBoolean();
		// The stream gives elapsed time, which is turned into a local start time: with now at
		// 10,000 and a read of 2,500, the result is 7,500.
		connectedSince=System.currentTimeMillis()-dis.readLong();
		this.units=new MobType[dis.readByte()];
		for(int i=0;i<units.length;i++){
			units[i]=Hero.readBuff(dis);
		}
	}
	
	public final String getLabel(){
		// Within 1800 time units of marking, the prefix becomes two spaces whenever elapsed mod
		// 600 is 300 or more: elapsed 350 gives spaces, 650 gives the usual prefix, and 1800 or
		// more always gives the usual prefix.
		String prefix="\u036a\u036b";
		// for a while after mark() the prefix alternates periodically
		if ( marked && 
				(GameUtils.currentTime-markedAt)<30L*60L &&
				((GameUtils.currentTime-markedAt)%(60L*10L))>=(30L*10L) )
			prefix="  ";
		return prefix+teamName;
	}
	
	public final void mark(){
		marked=true;
		markedAt=GameUtils.currentTime;
	}

}
