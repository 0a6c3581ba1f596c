/*
 * Reads a buff index and a full MobType, then copies six command and frame fields from it onto the
 * existing buff at that index, whatever the event id.
 */
package app.events;

import app.game.MobType;
import app.game.Player;

import java.io.DataInputStream;
import java.io.IOException;

public final class UnitSnapshotEvent extends BaseEvent {

	protected UnitSnapshotEvent(byte id){
		super(id);
	}

	private short index;
	private MobType snapshot;
	
	@Override
	public final  void load(DataInputStream dis) throws IOException{
		this.index=dis.readShort();
		this.snapshot=new MobType();
		this.snapshot.read(dis);
	}
	
	@Override public final void applyToStrategy() {
		MobType buff=(MobType)Player.defaultInstance.buffs.elementAt(index);
		MobType copy=snapshot;
		// Fields are copied one by one, so the buff keeps its identity and its other fields; any
		// reference fields become shared with the snapshot.
		buff.hasCommand=copy.hasCommand;
		buff.commandId=copy.commandId;
		buff.commandParam=copy.commandParam;
		buff.frames=copy.frames;
		buff.frameLists=copy.frameLists;
		buff.pairs=copy.pairs;
	}

}
