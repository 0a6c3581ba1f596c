/*
 * Holds one target selection: index, slot, three sprites, an origin enemy and a count; -1 or null
 * means unset.
 */
package app;

import app.game.Enemy;
import game.sprite.Sprite;

public final class TargetRecord {
   public int index = -1;
   public int slot = -1;
   public Sprite first = null;
   public Sprite second = null;
   public Sprite third = null;
   public Enemy origin = null;
   public int count = -1;
}
