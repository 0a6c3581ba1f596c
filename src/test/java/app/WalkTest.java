package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.battle.FightTest;
import app.core.GameUtils;
import app.game.Hero;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import javax.connection.SocketConnection;
import org.junit.Test;
import server.GameServer;

public class WalkTest
{
    /**
     * Passes the client's requests on to the stand-in and its replies back; keeps the steps
     * ({map, x, y}) of every world sync request (1400000) that carries no quest, object or chat
     * section.
     */
    static final class Relay extends Thread
    {
        final ServerSocket socket = new ServerSocket(0);
        final int serverPort;
        final Vector steps = new Vector();

        Relay(int serverPort) throws IOException
        {
            this.serverPort = serverPort;
            setDaemon(true);
        }

        public void run()
        {
            try
            {
                Socket client = socket.accept();
                final Socket server = new Socket("127.0.0.1", serverPort);
                final InputStream replies = server.getInputStream();
                final OutputStream toClient = client.getOutputStream();
                Thread back = new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = replies.read(buffer)) > 0;)
                                toClient.write(buffer, 0, n);
                        }
                        catch (IOException e)
                        {
                        }
                    }
                };
                back.setDaemon(true);
                back.start();
                DataInputStream requests = new DataInputStream(client.getInputStream());
                DataOutputStream toServer = new DataOutputStream(server.getOutputStream());
                while (true)
                {
                    byte[] body = new byte[requests.readInt()];
                    requests.readFully(body);
                    toServer.writeInt(body.length);
                    toServer.write(body);
                    DataInputStream r = new DataInputStream(new ByteArrayInputStream(body));
                    if (r.readInt() == 1400000 && r.readByte() == 0)
                    {
                        if (r.readBoolean())
                            r.readLong();
                        int map = r.readShort();
                        for (int n = r.readShort(); n > 0; n--)
                        {
                            steps.addElement(map + " " + r.readShort() + "," + r.readShort());
                            r.readByte();
                        }
                    }
                }
            }
            catch (IOException e)
            {
            }
        }
    }

    /** World-map frames of 12 ms, as GameScreen's loop runs them in the window. */
    private static void frames(int count) throws InterruptedException
    {
        for (int i = 0; i < count; i++)
        {
            GameUtils.frameDelta = 12;
            GameUtils.currentTime += 12;
            GameController.playerManager.tick();
            Thread.sleep(2);
        }
    }

    /** The client, connected to the port, with a new hero of that name in the village. */
    private static Hero enter(int port, String name) throws IOException
    {
        GameController.socketConnection = new SocketConnection("127.0.0.1", port);
        GameController.gameScreen = new GameScreen();
        GameController.gameScreen.getComponent().setSize(940, 620);
        GameController.restoreState();
        GameController.loadResources();
        GameController.register(name, "пароль", 0, 0);
        return Hero.defaultInstance;
    }

    /**
     * A new hero clicks a cell of the village: he walks there by the path finder's route and the
     * world sync sends his steps; then the right arrow walks him into the exit on the map's right
     * edge, and the forest is loaded with him on its left edge and his world-map marker on it.
     */
    @Test
    public void clickWalksTheHeroSyncSendsHisStepsAndTheExitLeadsToTheForest() throws Exception
    {
        GameServer server = new GameServer(0);
        server.start();
        Relay relay = new Relay(server.getPort());
        relay.start();
        try
        {
            Hero hero = enter(relay.socket.getLocalPort(), "Ходок");
            assertEquals(1, GameController.currentMap.id);
            frames(40);

            // the centre of the cell four to the right of the hero and one down
            int toX = hero.x + 4 * 36;
            int toY = hero.y + 36;
            int screenX = toX - GameController.mapViewport.getX();
            int screenY = toY - GameController.mapViewport.getY();
            GameController.playerManager.onPointerDragged(screenX, screenY);
            GameController.playerManager.onPointerMoved(screenX, screenY);
            String target = "1 " + toX + "," + toY;
            for (int i = 0; i < 2000 && !relay.steps.contains(target); i++)
                frames(1);
            assertEquals(toX, hero.x);
            assertEquals(toY, hero.y);
            assertTrue(relay.steps.toString(), relay.steps.contains(target));

            GameController.playerManager.onRightPressed();
            for (int i = 0; i < 1000 && GameController.currentMap.id == 1; i++)
                frames(1);
            assertEquals(2, GameController.currentMap.id);
            assertEquals(2, hero.selectedIndex);
            assertTrue("x " + hero.x, hero.x < 2 * 36);
            // the hero's marker on the world map (menu 96) stands on the forest's cell
            assertEquals(2, GameController.eventCount);
        }
        finally
        {
            server.close();
            relay.socket.close();
        }
    }

    /**
     * A new hero summons his pet («Призвать», 4337000); the right arrow walks him east, and the
     * pet's point follows behind him, within the distance it keeps.
     */
    @Test
    public void aSummonedPetFollowsTheHerosWalk() throws Exception
    {
        GameServer server = new GameServer(0);
        server.start();
        try
        {
            Hero hero = enter(server.getPort(), "Хозяин");
            FightTest.item(4337000, "Волчонок");
            frames(10);
            int x = hero.x, petX = hero.goalX;
            GameController.playerManager.onRightPressed();
            frames(100);
            assertTrue("x " + hero.x, hero.x > x + 36);
            assertTrue("pet x " + hero.goalX, hero.goalX > petX + 36 && hero.goalX < hero.x);
            int dx = hero.x - hero.goalX, dy = hero.y - hero.goalY;
            assertTrue(dx * dx + dy * dy <= GameController.screenHeightRef);
        }
        finally
        {
            server.close();
        }
    }
}
