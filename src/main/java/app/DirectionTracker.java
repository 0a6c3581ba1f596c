/*
 * Tracks eight directional keys and turns them into a direction from 0 to 7, or 8 when none
 * applies. As a sprite visitor it also finds the nearest attackable enemy within the player's
 * reach.
 */
package app;

import app.game.Enemy;
import app.game.Player;
import app.game.SpriteVisitor;
import game.sprite.Sprite;

public final class DirectionTracker implements SpriteVisitor {
   public boolean active = false;
   public long lastTime = 0L;
   public long holdTime = 0L;
   public boolean[] pressedKeys = new boolean[8];
   public int direction = 8;
   public int targetId = -1;
   public Sprite target = null;
   public int nearestId = -1;
   public long nearestDistance = -1L;

   /**
    * Drops only the target; pressed keys and the nearest-enemy search are left as they are.
    */
   public final void reset() {
      this.targetId = -1;
      this.target = null;
   }

   public final void clearKeys() {
      for(int i = 0; i < this.pressedKeys.length; ++i) {
         this.pressedKeys[i] = false;
      }

      this.direction = 8;
   }

   /**
    * Two pressed keys on either side of an even direction give that even direction, so 7 and 1
    * give 0. Otherwise the highest pressed index wins, so 2 and 5 give 5.
    */
   public final void computeDirection() {
      this.direction = 8;
      if(this.pressedKeys[7] && this.pressedKeys[1]) {
         this.direction = 0;
      } else if(this.pressedKeys[1] && this.pressedKeys[3]) {
         this.direction = 2;
      } else if(this.pressedKeys[3] && this.pressedKeys[5]) {
         this.direction = 4;
      } else if(this.pressedKeys[5] && this.pressedKeys[7]) {
         this.direction = 6;
      } else {
         for(int i = 0; i < 8; ++i) {
            if(this.pressedKeys[i]) {
               this.direction = i;
            }
         }

      }
   }

   @Override
   public final void visit(int spriteId, Enemy enemy) {
      // Squared distances are compared, so no square root is needed. nearestId must be -1 before a
      // search starts, and on a tie the first enemy found is kept.
      int dx = Player.defaultInstance.x - enemy.x;
      int dy = Player.defaultInstance.y - enemy.y;
      long distSq;
      if((distSq = dx * dx + dy * dy) <= Player.defaultInstance.reach * Player.defaultInstance.reach && enemy.isAttackable() && (this.nearestId < 0 || distSq < this.nearestDistance)) {
         this.nearestId = spriteId;
         this.nearestDistance = distSq;
      }

   }
}
