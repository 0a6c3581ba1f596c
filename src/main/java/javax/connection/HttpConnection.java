package javax.connection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A connection to an http:// address.
 */
public final class HttpConnection implements Connection
{
    public final void open(String url) throws IOException
    {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.connect();
    }

    public final void close()
    {
        // The connection field is set only in open, so open must run before close.
        connection.disconnect();
    }

    private HttpURLConnection connection;
}
