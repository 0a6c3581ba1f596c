/*
 * Builds a packet in memory: each constructor opens a byte buffer and writes a four-byte zero
 * header, and writeInt appends values after it.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketWriter {
    public ByteArrayOutputStream buffer;
    public DataOutputStream output;
    public ByteArrayInputStream bufferInput;
    public DataInputStream input;
    public boolean closed = false;
    public boolean ready = false;
    public boolean compressed = false;
    public byte[] data = null;

    // Four zero bytes written at the start of every packet
    private static final byte[] HEADER = new byte[4];

    public PacketWriter() {
        buffer = new ByteArrayOutputStream();
        output = new DataOutputStream( buffer );
        try {
            output.write( HEADER );
        } catch ( IOException exc ) {
            exc.printStackTrace();
        }
    }

    /**
     * Same as the no-argument constructor except that the compress flag is stored.
     */
    public PacketWriter( boolean compress ) {
        this.compressed = compress;
        buffer = new ByteArrayOutputStream();
        output = new DataOutputStream( buffer );
        try {
            output.write( HEADER );
        } catch ( IOException exc ) {
            exc.printStackTrace();
        }
    }

    /**
     * DataOutputStream writes the value as four big-endian bytes; an IOException is rethrown as a
     * RuntimeException carrying only the exception text.
     */
    public final void writeInt( int value ) {
        try {
            output.writeInt( value );
        } catch ( IOException exc ) {
            throw new RuntimeException( exc.toString() );
        }
    }
}
