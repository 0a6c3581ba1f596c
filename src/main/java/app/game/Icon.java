/*
 * Pooled drawable that paints one sprite frame at its position. obtain takes an instance from the
 * shared pool and sets its position, depth and frame, and recycle returns it. paint relies on
 * obtain having set the frame, since the field starts out null.
 */
package app.game;

import javax.graphics.render.Painter;

public final class Icon extends Actor2 {
   private static final ObjectPool POOL = new ObjectPool(new Icon((short)-1, (short)-1, (short)-1, null));
   private SpriteFrame text = null;

   private Icon(short x, short y, short depth, SpriteFrame text) {
      super((short)-1, (short)-1, (short)-1);
   }

   @Override
   public final void paint(Painter painter) {
      this.text.drawAt(painter, this.x, this.y, 0);
   }

   @Override
   public final Actor2 create() {
      return new Icon((short)-1, (short)-1, (short)-1, null);
   }

   @Override
   public final void recycle() {
      POOL.release(this);
   }

   public static Icon obtain(short x, short y, short depth, SpriteFrame text) {
      Icon icon;
      (icon = (Icon)POOL.acquire()).x = x;
      icon.y = y;
      icon.depth = depth;
      icon.text = text;
      return icon;
   }
}
