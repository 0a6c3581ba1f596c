/*
 * Contract that EventQueue drives: load reads the event's data, apply runs in priority order, then
 * finish runs.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;
import javax.recordstore.RecordStoreException;

public interface IndirectEvent {
	void load(DataInputStream stream) throws IOException, RecordStoreException;

	void apply() throws IOException, RecordStoreException;

	void finish();

	int getPriority();
}
