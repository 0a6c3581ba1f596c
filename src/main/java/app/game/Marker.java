/*
 * Pooled drawable that stands for the hero on the map. Its bounds come from the marker's position
 * plus the hero's stats extents, and isSolid is always true. paint draws the hero's path behind or
 * in front depending on the goal's y, then the hero's frames at the marker's position. With the
 * viewport settled it adds his message and name.
 */
package app.game;

import app.AssetRegistry;
import app.GameController;
import app.core.BitmapFont;
import game.Motion;
import javax.graphics.render.Painter;

public final class Marker extends Actor2 {
   private static final ObjectPool POOL = new ObjectPool(new Marker((short)-1, (short)-1, (short)-1));

   private Marker(short x, short y, short depth) {
      super((short)-1, (short)-1, (short)-1);
   }

   @Override
   public final void paint(Painter painter) {
      if(GameController.playerManager.unitNearby) {
         // When a unit is nearby, dataItems[14] is drawn at the hero's own position, not at the
         // marker's.
         AssetRegistry.dataItems[14].drawAnchored(painter, Hero.defaultInstance.x, Hero.defaultInstance.y, 0);
      }

      Hero hero = Hero.defaultInstance;
      short posX = this.x;
      short posY = this.y;
      boolean hasPath;
      // the path is drawn behind the hero when it ends above him, else in front
      if(hasPath = hero.targetY >= 0 && hero.targetX >= 0) {
         if(hero.goalY <= posY) {
            if(hero.isIdle()) {
               ObjectTable.draw(painter, hero.goalX, hero.goalY, hero.targetX, hero.targetY, hero.facing, 0, GameController.kills);
            } else {
               ObjectTable.draw(painter, hero.goalX, hero.goalY, hero.targetX, hero.targetY, hero.facing, GameController.deaths, 0);
            }
         }
      }

      // The frames are drawn at the marker's position, with an idle or moving motion taken from
      // the hero.
      hero.stats.draw(painter, posX, posY, hero.moveMode, hero.isMoving()?Motion.MOVING:Motion.IDLE, hero.idleTime, true);
      if(hasPath && hero.goalY > posY) {
         if(hero.isIdle()) {
            ObjectTable.draw(painter, hero.goalX, hero.goalY, hero.targetX, hero.targetY, hero.facing, 0, GameController.kills);
         } else {
            ObjectTable.draw(painter, hero.goalX, hero.goalY, hero.targetX, hero.targetY, hero.facing, GameController.deaths, 0);
         }
      }

      if(GameController.mapViewport.isSettled()) {
         // When the name's measured width exceeds 8, it is cut to its first 8 characters.
         String name = BitmapFont.measureWidth(Hero.defaultInstance.nameText, GameController.fontAnimation) > 8?Hero.defaultInstance.nameText.substring(0, 8):Hero.defaultInstance.nameText;
         int messageWidth = GameController.bigFont.textWidth(Hero.defaultInstance.message);
         // The message and the name are centred together on the hero's x, with the message on the
         // left and the name right after it.
         int left = Hero.defaultInstance.x - (BitmapFont.measureWidth(name, GameController.fontAnimation) * GameController.hudPadding + messageWidth) / 2;
         GameController.fontAnimation.draw(painter, name, left + messageWidth, Hero.defaultInstance.y + 2);
         GameController.bigFont.draw(painter, Hero.defaultInstance.message, left, Hero.defaultInstance.y + 2);
      }
   }

   @Override
   public final boolean isSolid() {
      return true;
   }

   @Override
   public final int toKey() {
      // This returns the left edge. For x 100 and extents[0] 8 it gives 92.
      return this.x - Hero.defaultInstance.stats.extents[0];
   }

   @Override
   public final int getRight() {
      return this.x + Hero.defaultInstance.stats.extents[1];
   }

   @Override
   public final int getTop() {
      return this.y - Hero.defaultInstance.stats.extents[2];
   }

   @Override
   public final int getBottom() {
      return this.y + Hero.defaultInstance.stats.extents[3];
   }

   @Override
   public final Actor2 create() {
      return new Marker((short)-1, (short)-1, (short)-1);
   }

   @Override
   public final void recycle() {
      POOL.release(this);
   }

   public static Marker obtain(short x, short y, short depth) {
      Marker marker;
      (marker = (Marker)POOL.acquire()).x = x;
      marker.y = y;
      marker.depth = depth;
      return marker;
   }
}
