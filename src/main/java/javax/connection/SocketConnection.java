/*
 * Wraps a TCP socket that connects in the constructor, hands out data streams over it, and closes
 * it.
 */
package javax.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A TCP connection, open from construction; the constructor throws when the host can't be reached.
 */
public final class SocketConnection implements Connection
{
    public SocketConnection(String host, int port) throws IOException
    {
        socket = new Socket(host, port);
        // This turns off Nagle's algorithm, so small writes are sent at once instead of being held
        // back to be combined.
        socket.setTcpNoDelay(true);
    }

    public final DataInputStream openDataInputStream() throws IOException
    {
        // Each call wraps the socket's stream in a new DataInputStream. Closing a socket's stream
        // also closes the socket.
        return new DataInputStream(socket.getInputStream());
    }

    public final DataOutputStream openDataOutputStream() throws IOException
    {
        return new DataOutputStream(socket.getOutputStream());
    }

    public final void close() throws IOException
    {
        socket.close();
    }

    private Socket socket;
}
