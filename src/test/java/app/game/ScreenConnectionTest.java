package app.game;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.connection.SocketConnection;

import org.junit.Test;

public class ScreenConnectionTest
{
    @Test
    public void socketUrlOpensAConnectionThatCarriesData() throws Exception
    {
        // Port 0 lets the system choose a free port, which getLocalPort then reports.
        ServerSocket server = new ServerSocket(0);
        try
        {
            SocketConnection connection = (SocketConnection) Screen.openConnection("socket://localhost:" + server.getLocalPort());
            Socket peer = server.accept();
            // DataInputStream.readInt reads four bytes big-endian, so 0, 0, 0, 42 decodes to 42.
            peer.getOutputStream().write(new byte[] { 0, 0, 0, 42 });
            DataInputStream in = connection.openDataInputStream();
            assertEquals(42, in.readInt());
            connection.close();
            // read returns -1 only once the client side has closed its end.
            assertEquals(-1, peer.getInputStream().read());
            peer.close();
        }
        finally
        {
            server.close();
        }
    }

    @Test(expected = IOException.class)
    public void refusedSocketThrows() throws Exception
    {
        ServerSocket server = new ServerSocket(0);
        int port = server.getLocalPort();
        // Closing the listener before connecting leaves the port with no one accepting, so the
        // connect is refused.
        server.close();
        Screen.openConnection("socket://localhost:" + port);
    }

    @Test(expected = IOException.class)
    public void smsIsRefused() throws Exception
    {
        Screen.openConnection("sms://+100");
    }
}
