/*
 * Keeps a route from the player to one followed sprite and rebuilds it as the sprite moves. A
 * sprite becomes followed when onEntityUpdated sees an id armed by setPrimaryId or setSecondaryId.
 * After that, updates of the followed sprite, or visits through visit, rebuild the route when the
 * sprite crosses into another tile cell or when the last build finished blocked. updatePath stores
 * the build result and a two-point waypoint list from the player to the goal.
 */
package app;

import app.core.MathUtil;
import app.game.Enemy;
import app.game.Player;
import app.game.Route;
import app.game.SpriteVisitor;
import app.game.Viewport;
import game.sprite.Sprite;

public final class PathFollower implements SpriteVisitor {
   public Selection pendingPath = null;
   public Selection activePath = null;
   public int lastX = 0;
   public int lastY = 0;
   public boolean primaryTurn = false;
   /**
    * Result of the last buildPath call; combined with a finished route it triggers a rebuild in
    * visit.
    */
   private boolean blocked = false;
   public long lastUpdate = 0L;
   private int primaryId = -1;
   private int secondaryId = -1;
   public short[][] waypoints = new short[0][];
   public Route pathFinder = new Route();
   /** The point the camera last followed (GameScreen2, click mode). */
   public int targetSlot = -1;
   public int targetIndex = -1;

   @Override
   public final void visit(int frameIndex, Enemy enemy) {
      // Rebuilds when the visited frame matches the active path and either the last route finished
      // blocked or the enemy changed tile cell. For example, with tile width 16, lastX 30 (cell 1)
      // and x 33 (cell 2) cause a rebuild.
      if(this.activePath != null && frameIndex == this.activePath.frameIndex && (this.pathFinder.isFinished() && this.blocked || MathUtil.floorDiv((long)this.lastX, (long)Viewport.width) != MathUtil.floorDiv((long)enemy.x, (long)Viewport.width) || MathUtil.floorDiv((long)this.lastY, (long)Viewport.height) != MathUtil.floorDiv((long)enemy.y, (long)Viewport.height))) {
         this.updatePath(enemy.x, enemy.y);
         this.lastX = enemy.x;
         this.lastY = enemy.y;
      }

   }

   public final void onEntityUpdated(Sprite sprite) {
      // clearPath resets both ids, so at most one of these two blocks starts following per call;
      // primaryTurn records which one matched.
      if(this.primaryId >= 0 && sprite.spriteId == this.primaryId) {
         this.clearPath();
         this.activePath = new Selection();
         this.activePath.target = sprite;
         this.activePath.index = sprite.spriteId;
         this.primaryTurn = true;
         this.lastX = sprite.x;
         this.lastY = sprite.y;
         this.updatePath((short)this.lastX, (short)this.lastY);
      }

      if(this.secondaryId >= 0 && sprite.spriteId == this.secondaryId) {
         this.clearPath();
         this.activePath = new Selection();
         this.activePath.target = sprite;
         this.activePath.index = sprite.spriteId;
         this.primaryTurn = false;
         this.lastX = sprite.x;
         this.lastY = sprite.y;
         this.updatePath((short)this.lastX, (short)this.lastY);
      }

      if(this.pendingPath != null && this.pendingPath.index == sprite.spriteId) {
         this.pendingPath.target = sprite;
      }

      // A finished route is rebuilt on any movement, but an unfinished one only when the sprite
      // changes tile cell.
      if(this.activePath != null && this.activePath.index == sprite.spriteId) {
         this.activePath.target = sprite;
         if(this.pathFinder.isFinished() && (this.lastX != sprite.x || this.lastY != sprite.y)) {
            this.updatePath((short)sprite.x, (short)sprite.y);
            this.lastX = sprite.x;
            this.lastY = sprite.y;
         } else if(MathUtil.floorDiv((long)this.lastX, (long)Viewport.width) != MathUtil.floorDiv((long)sprite.x, (long)Viewport.width) || MathUtil.floorDiv((long)this.lastY, (long)Viewport.height) != MathUtil.floorDiv((long)sprite.y, (long)Viewport.height)) {
            this.updatePath((short)sprite.x, (short)sprite.y);
            this.lastX = sprite.x;
            this.lastY = sprite.y;
         }

      }
   }

   /**
    * Stops the route finder and disarms both ids.
    */
   public final void clearPath() {
      this.pathFinder.skipToEnd();
      this.activePath = null;
      this.primaryId = -1;
      this.secondaryId = -1;
   }

   /**
    * Clears the current route and arms an id for onEntityUpdated to start following.
    */
   public final void setPrimaryId(int id) {
      this.clearPath();
      this.secondaryId = id;
   }

   public final void setSecondaryId(int id) {
      this.clearPath();
      this.primaryId = id;
   }

   public final void updatePath(short x, short y) {
      // Builds on the current map grid from the player's position and size to (x, y), using the
      // tile dimensions.
      this.blocked = this.pathFinder.buildPath(Game.currentMap.grid, Game.currentMap, Player.defaultInstance.x, Player.defaultInstance.y, x, y, Player.defaultInstance.width, Player.defaultInstance.height, (short)Viewport.width, (short)Viewport.height);
      this.waypoints = new short[][]{{Player.defaultInstance.x, Player.defaultInstance.y}, {x, y}};
   }

   /**
    * dest is cleared first, and then only the first set field is copied, in this order: xOffset,
    * yOffset with the left and right indexes, frameIndex, index with target, and finally active.
    */
   public static void copyPlan(Selection dest, Selection src) {
      dest.clear();
      if(src.xOffset >= 0) {
         dest.xOffset = src.xOffset;
      } else if(src.yOffset >= 0) {
         dest.yOffset = src.yOffset;
         dest.leftIndex = src.leftIndex;
         dest.rightIndex = src.rightIndex;
      } else if(src.frameIndex >= 0) {
         dest.frameIndex = src.frameIndex;
      } else if(src.index >= 0) {
         dest.index = src.index;
         dest.target = src.target;
      } else if(src.active) {
         dest.active = true;
      }

   }
}
