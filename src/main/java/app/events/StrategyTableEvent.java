/*
 * Reads a counted table of name, count and limit triples, then rebuilds the hero's table as rows
 * of three strings while holding the hero's lock.
 */
package app.events;

import app.game.Hero;

import java.io.DataInputStream;
import java.io.IOException;

public final class StrategyTableEvent extends BaseEvent {

	protected StrategyTableEvent(byte id){
		super(id);
	}
	
	private TableEntry[] entries;
	
	@Override
	public final  void load(DataInputStream dis) throws IOException{
		this.entries=new TableEntry[dis.readByte()];
		for(int i=0;i<entries.length;i++){
			// Java evaluates the arguments left to right, so the stream must hold the UTF string
			// first and then the two ints.
			TableEntry entry=new TableEntry(dis.readUTF(),dis.readInt(),dis.readInt());
			this.entries[i]=entry;
		}
	}
	
	@Override
	public final void applyToStrategy() {
		Hero player=Hero.defaultInstance;
		TableEntry[] items=entries;
		// The table is replaced and filled inside the lock, so code taking the same lock never
		// sees null rows; for example, entry ("x", 3, 10) becomes row {"x", "3", "10"}.
		synchronized (player.lock) {
			player.table=new String[items.length][];
			for (int i=0;i<items.length;i++){
				player.table[i]=new String[3];
				player.table[i][0]=items[i].name;						
				player.table[i][1]=String.valueOf(items[i].count);
				player.table[i][2]=String.valueOf(items[i].limit);
			}
		}
	}

}
