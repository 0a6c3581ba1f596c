/*
 * Turns an event code into an IndirectEvent, or returns null when it does not handle that code.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;

public interface EventParser {
	IndirectEvent create(byte code, DataInputStream stream) throws IOException;
}
