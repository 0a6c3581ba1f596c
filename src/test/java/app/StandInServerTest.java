package app;

import static org.junit.Assert.assertEquals;

import app.game.Hero;
import javax.connection.SocketConnection;
import org.junit.Test;
import server.GameServer;

public class StandInServerTest
{
    /**
     * A new hero made through the client's log-in code; logged in again, he comes back from the
     * stand-in's accounts with his race, look and map.
     */
    @Test
    public void newHeroLogsInAndGetsHisState() throws Exception
    {
        GameServer server = new GameServer(0);
        server.start();
        try
        {
            GameController.socketConnection = new SocketConnection("127.0.0.1", server.getPort());
            GameController.gameScreen = new GameScreen();
            GameController.restoreState();
            GameController.loadResources();
            GameController.register("Тестер", "пароль", 1, 1);
            Hero.defaultInstance.nameText = null;
            // The world sync the new hero started shares the connection: hold it while logging in.
            GlobalMapSync.instance.pause(0);

            GameController.sessionToken = "пароль";
            GameController.login("Тестер");

            assertEquals("Тестер", Hero.defaultInstance.nameText);
            assertEquals(1, Hero.defaultInstance.combo);
            assertEquals(1, Hero.defaultInstance.hunger);
            assertEquals(1, Hero.defaultInstance.selectedIndex);
            assertEquals(1, GameController.currentMap.id);
            assertEquals(24, GameController.currentMap.width);
        }
        finally
        {
            server.close();
        }
    }
}
