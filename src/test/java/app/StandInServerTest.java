package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.anim.MenuController;
import app.game.Hero;
import javax.connection.SocketConnection;
import org.junit.Test;
import server.GameServer;

public class StandInServerTest
{
    /**
     * A new hero made through the client's log-in code; logged in again (first with a wrong
     * password, refused), he comes back from the stand-in's accounts with his race, look and map.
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

            // A wrong password is refused: the hero isn't read and the start menu stays.
            MenuController.instance.openMenu(1);
            GameController.sessionToken = "неверный";
            GameController.login("Тестер");
            assertNull(Hero.defaultInstance.nameText);
            assertTrue(MenuController.instance.screens.isBusy2());

            GameController.sessionToken = "пароль";
            GameController.login("Тестер");

            assertEquals("Тестер", Hero.defaultInstance.nameText);
            assertEquals(1, Hero.defaultInstance.race);
            assertEquals(1, Hero.defaultInstance.hunger);
            assertEquals(1, Hero.defaultInstance.selectedIndex);
            assertEquals(1, GameController.currentMap.id);
            assertEquals(24, GameController.currentMap.width);
            // In the world the start menu closes (the host's frames run it out).
            for (int i = 0; i < 30; i++)
            {
                Thread.sleep(10);
                app.core.GameUtils.updateTimer();
                MenuController.instance.screens.tick();
            }
            assertFalse(MenuController.instance.screens.isBusy2());
        }
        finally
        {
            server.close();
        }
    }
}
