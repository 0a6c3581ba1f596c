/*
 * One waypoint for Enemy.load, holding a position, a wait, an optional timed message and a flag
 * that moves the enemy to the next waypoint.
 */
package app.game;

public final class Waypoint {
   public int[] position = new int[2];
   public int delay = 0;
   public boolean showMessage = false;
   public String message = "";
   public int messageDuration = 5000;
   public boolean waitForTrigger = false;
}
