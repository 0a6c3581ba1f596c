package app;

import java.io.DataInputStream;
import java.io.IOException;
import javax.recordstore.b_2;

public interface IndirectEvent {
	void load(DataInputStream stream) throws IOException, b_2;

	void apply() throws IOException, b_2;

	void finish();

	int getPriority();
}
