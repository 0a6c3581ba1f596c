/*
 * Pooled drawable that draws an attack arc between a map sprite, found by slot in the shared
 * sprite table, and an enemy, found by row in the renderer's enemy array. column picks the
 * direction and the frame. Columns 0 to rangeLimit-1 draw from sprite to enemy, and the next
 * rangeLimit columns draw back from the enemy. obtain always sets the depth to 32767, the largest
 * short, whatever depth is passed. Nothing is drawn for a table from another map, an empty slot or
 * a row outside the array.
 */
package app.game;

import app2.Battle;
import app2.Unit;
import app.GameController;
import game.sprite.Sprite;
import game.sprite.SpriteTable;
import javax.graphics.render.Painter;

public final class Turret extends Actor2 {
   private static final ObjectPool POOL = new ObjectPool(new Turret((short)-1, (short)-1, (short)-1, -1, -1, -1));
   private int slot = -1;
   private int row = -1;
   private int column = -1;

   private Turret(short x, short y, short depth, int slot, int row, int column) {
      super((short)-1, (short)-1, (short)-1);
   }

   @Override
   public final void paint(Painter painter) {
      if(SpriteTable.instance.version == GameController.currentMap.id) {
         Sprite sprite;
         if((sprite = (Sprite)SpriteTable.instance.sprites.elementAt(this.slot)) == null) {
            return;
         }

         if(this.row >= 0 && this.row < GameController.mapRenderer.enemies.length) {
            Enemy enemy = GameController.mapRenderer.enemies[this.row];
            int spriteX = sprite.x;
            int spriteY = sprite.y;
            int arc = this.column;
            Enemy target = enemy;
            int arcIndex = arc;
            int originY = spriteY;
            int originX = spriteX;
            Sprite source = sprite;
            Painter canvas = painter;
            // the first range of columns draws from the sprite to the enemy, the second one back
            if(arc >= 0 && arc < 0 + Battle.rangeLimit) {
               // This uses the sprite's attack, defense, magic and weight values, runs from the
               // sprite's position to the enemy's, and takes the enemy's maxUp offset.
               Unit.drawArc(canvas, arcIndex, source.attackPower, source.defense, source.magic, source.weight, originX, originY, source.direction, target.x, target.y, ObjectTable.maxUp(0, target.frameId, target.frameSet, null));
            }

            int limit = Battle.rangeLimit;
            // The second range passes column minus rangeLimit as the frame. With rangeLimit 10,
            // column 13 draws frame 3 using the enemy's hitbox values and facing.
            if(arc >= limit && arc < limit + Battle.rangeLimit) {
               Unit.drawArc(canvas, arc - limit, target.hitboxLeft, target.hitboxTop, target.hitboxRight, target.hitboxBottom, target.x, target.y, target.facing, originX, originY, ObjectTable.maxUp(1, -1, -1, source.frameData));
            }

         }
      }
   }

   @Override
   public final Actor2 create() {
      return new Turret((short)-1, (short)-1, (short)-1, -1, -1, -1);
   }

   @Override
   public final void recycle() {
      POOL.release(this);
   }

   public static Turret obtain(short x, short y, short depth, int slot, int row, int column) {
      Turret turret;
      (turret = (Turret)POOL.acquire()).x = x;
      turret.y = y;
      turret.depth = '\u7fff';
      turret.slot = slot;
      turret.row = row;
      turret.column = column;
      return turret;
   }
}
