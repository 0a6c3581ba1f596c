/*
 * Draws one map sprite, found by its index in the shared sprite table, as a pooled drawable. The
 * layers go in a fixed order. First comes the sprite's movement path when that path starts at or
 * above it, then an optional ground marker and the sprite's frames. Next comes a state icon, and
 * after that either name labels with a speech bubble or stance badge, which need a settled
 * viewport, or a small bubble icon. Last comes the path when it starts below the sprite. obtain
 * fills a pooled instance with position, depth and index, and recycle hands it back. paint draws
 * nothing when the table belongs to another map or the slot holds null.
 */
package app.game;

import app2.Battle;
import app.AssetRegistry;
import app.GameController;
import game.Motion;
import game.sprite.Sprite;
import game.sprite.SpriteTable;
import app.core.BitmapFont;
import app.core.GameUtils;
import javax.graphics.render.Painter;

public final class CellSprite extends Actor2 {
   private static final ObjectPool POOL = new ObjectPool(new CellSprite((short)-1, (short)-1, (short)-1, -1));
   /**
    * Index into SpriteTable.instance.sprites. It stays -1 until obtain sets it.
    */
   public int index = -1;

   private CellSprite(short x, short y, short depth, int index) {
      // Every argument is ignored here. Position, depth and index only get real values in obtain.
      super((short)-1, (short)-1, (short)-1);
   }

   @Override
   public final void paint(Painter painter) {
      // The table records the id of the map it was filled for. If that id differs from the current
      // map, the index is never looked up.
      if(SpriteTable.instance.version != GameController.currentMap.id) {
         return;
      } else {
         Sprite sprite;
         // A null slot means there is no sprite to draw, so nothing at all is painted.
         if((sprite = (Sprite)SpriteTable.instance.sprites.elementAt(this.index)) == null) {
            return;
         } else {
            int spriteX = sprite.x;
            int spriteY = sprite.y;
            int endFrame = sprite.endFrame;
            int startFrame = sprite.startFrame;
            // a path that starts above the sprite is drawn behind it
            if(endFrame >= 0 && startFrame >= 0) {
               int sourceX = sprite.sourceX;
               int sourceY = sprite.sourceY;
               int scale = sprite.speedScale;
               // A negative sourceX means there is no path. Only paths whose start is at or above
               // the sprite are drawn here. For spriteY 100, sourceY 90 is drawn here, behind the
               // frames, while sourceY 110 waits for the final block.
               if(sourceX >= 0 && sourceY <= spriteY) {
                  // A moving sprite's path puts deaths in the sixth argument, an idle one's kills
                  // in the seventh, as in front of the sprite.
                  if(sprite.motion == Motion.MOVING) {
                     ObjectTable.draw(painter, sourceX, sourceY, endFrame, startFrame, scale, GameController.deaths, 0);
                  } else {
                     ObjectTable.draw(painter, sourceX, sourceY, endFrame, startFrame, scale, 0, GameController.kills);
                  }
               }
            }

            // The value 4 bit of frame adds dataItems[14] anchored at the sprite's position,
            // beneath the frames.
            if((sprite.frame & 4) != 0) {
               AssetRegistry.dataItems[14].drawAnchored(painter, spriteX, spriteY, 0);
            }

            Enemy attached;
            // The attached enemy is only consulted when the state is nonzero and attachIndex lies
            // inside the renderer's enemy array.
            if(sprite.state != 0 && sprite.attachIndex >= 0 && sprite.attachIndex < GameController.mapRenderer.enemies.length) {
               attached = GameController.mapRenderer.enemies[sprite.attachIndex];
               // phase cycles over four times rangeLimit. With rangeLimit 250, phase runs 0..999.
               // For a flipped enemy, phases 0..249 draw Motion.ALT with phase as the elapsed
               // time, and the other three quarters draw the sprite's own motion.
               int phase = (int)((GameUtils.currentTime - sprite.timestamp) % (long)(Battle.rangeLimit << 2));
               if(attached.flipped) {
                  if(phase < Battle.rangeLimit) {
                     sprite.frameData.draw(painter, spriteX, spriteY, sprite.direction, Motion.ALT, phase, false, (sprite.frame & 2) != 0);
                  } else {
                     sprite.frameData.draw(painter, spriteX, spriteY, sprite.direction, sprite.motion, sprite.elapsed, true, (sprite.frame & 2) != 0);
                  }
               } else {
                  sprite.frameData.draw(painter, spriteX, spriteY, sprite.direction, sprite.motion, sprite.elapsed, true, (sprite.frame & 2) != 0);
               }
            } else {
               sprite.frameData.draw(painter, spriteX, spriteY, sprite.direction, sprite.motion, sprite.elapsed, true, (sprite.frame & 2) != 0);
            }

            // The offset maxUp gives for this sprite's frame data places the state icon, the
            // bubble and the stance badge.
            int height = ObjectTable.maxUp(1, -1, -1, sprite.frameData);
            if(sprite.state != 0) {
               int shift = 0;
               if(GameController.mapViewport.isSettled()) {
                  shift = 4;
               }

               int iconIndex;
               // State 1 shows icon 25 and any other nonzero state shows icon 24. Its y works out
               // to spriteY + height + 2, since -7 - 2 + 11 = 2. It moves 4 to the right while the
               // viewport is settled.
               if(sprite.state == 1) {
                  iconIndex = 25;
               } else {
                  iconIndex = 24;
               }

               AssetRegistry.dataItems[iconIndex].drawAboveBottom(painter, spriteX + 3 + shift, spriteY + height - 7 - 2 + 11, 0);
            }

            if(GameController.mapViewport.isSettled()) {
               String name = sprite.name;
               String description = sprite.description;
               // The name is cut to its first 8 characters before it is measured.
               if(name.length() > 8) {
                  name = name.substring(0, 8);
               }

               // This centres the name on spriteX. A measured width of 5 with hudPadding 6 starts
               // the text 15 to the left.
               int textX = spriteX - BitmapFont.measureWidth(name, GameController.fontAnimation) * GameController.hudPadding / 2;
               GameController.fontAnimation.draw(painter, name, textX, spriteY + 2);
               if(description != null) {
                  if(!description.equals("")) {
                     // The description goes to the left of the name, shifted by its length in
                     // characters times hudPadding.
                     GameController.bigFont.draw(painter, description, textX - description.length() * GameController.hudPadding, spriteY + 2);
                  }
               }

               // A pattern shows a bubble (dataItems[5]) holding its text layout. The layout is
               // set in a box 124 wide and 18 high that starts 63 left of spriteX, and is centred
               // vertically. A text height of 10 adds (18 - 10) / 2 = 4.
               if(sprite.pattern != null) {
                  AssetRegistry.dataItems[5].drawAboveBottom(painter, spriteX, spriteY + height + 2, 0);
                  int textHeight = sprite.pattern.textLayout.blockHeight(GameController.fontAnimation);
                  sprite.pattern.textLayout.drawLines(painter, spriteX - 63, spriteY + height + 2 - AssetRegistry.dataItems[5].srcHeight + 1 + (18 - textHeight) / 2, 124, 18, 0, 0, GameController.fontAnimation);
               } else {
                  int shift = 0;
                  if(sprite.state != 0) {
                     // The stance badge moves 6 to the left whenever a state icon is also drawn.
                     shift = -6;
                  }

                  if(sprite.stance > 0) {
                     AssetRegistry.dataItems[10].drawAt(painter, spriteX - 12 + shift, spriteY + height - 19 + 4, 0);
                     GameController.fontAnimation.draw(painter, String.valueOf(sprite.stance), spriteX - Integer.toString(sprite.stance).length() * GameController.hudPadding / 2 + shift, spriteY + height - 19 + 4);
                  }
               }
            } else if(sprite.pattern != null) {
               // With the viewport not settled, a pattern only shows dataItems[4], at the same
               // point as an unshifted state icon.
               AssetRegistry.dataItems[4].drawAboveBottom(painter, spriteX + 3, spriteY + height - 7 - 2 + 11, 0);
            }

            // a path that starts below the sprite is drawn in front of it
            if(endFrame >= 0 && startFrame >= 0) {
               int sourceX = sprite.sourceX;
               int sourceY = sprite.sourceY;
               int scale = sprite.speedScale;
               // Paths starting below the sprite are drawn last, over the frames. Each branch
               // returns because nothing is left to paint.
               if(sourceX >= 0 && sourceY > spriteY) {
                  if(sprite.motion == Motion.MOVING) {
                     ObjectTable.draw(painter, sourceX, sourceY, endFrame, startFrame, scale, GameController.deaths, 0);
                     return;
                  }

                  ObjectTable.draw(painter, sourceX, sourceY, endFrame, startFrame, scale, 0, GameController.kills);
                  return;
               }
            }

         }
      }
   }

   @Override
   public final Actor2 create() {
      return new CellSprite((short)-1, (short)-1, (short)-1, -1);
   }

   @Override
   public final void recycle() {
      POOL.release(this);
   }

   /**
    * The pooled object is cast and then given all four values. No other state is reset, because
    * index is the class's only own field.
    */
   public static CellSprite obtain(short x, short y, short depth, int index) {
      CellSprite cell;
      (cell = (CellSprite)POOL.acquire()).x = x;
      cell.y = y;
      cell.depth = depth;
      cell.index = index;
      return cell;
   }
}
