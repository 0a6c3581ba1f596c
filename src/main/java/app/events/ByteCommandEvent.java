/*
 * Carries one byte from the stream and, at finish, hands it to the state manager as the new state;
 * it changes nothing on the player.
 */
package app.events;

import app.StateManager;

import java.io.DataInputStream;
import java.io.IOException;

public final class ByteCommandEvent extends BaseEvent {

	protected ByteCommandEvent(byte id){
		super(id);
	}
	
	private byte code;
	
	@Override
	public final  void load(DataInputStream dis) throws IOException{
		this.code=dis.readByte();
	}
	
	@Override
	public final void applyToStrategy() { }
	
	@Override
	public final int getPriority() {
		return 2;
	}

	@Override
	public final void finish() {
		StateManager.instance.setState(code);
	}

}
