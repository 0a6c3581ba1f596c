package javax.connection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection to a file:// address.
 */
public final class FileConnection implements Connection
{
    public final void open(String url) throws IOException
    {
        connection = new URL(url).openConnection();
        connection.connect();
    }

    public final void close() throws IOException
    {
        // The connection field is set only in open, so open must run before close.
        connection.getInputStream().close();
    }

    private URLConnection connection;
}
