package javax.connection;

import java.io.IOException;

/**
 * What openConnection hands back: a socket, an HTTP or a file connection.
 */
public interface Connection
{
    void close() throws IOException;
}
