/*
 * Draws the tile map and the on-screen overlays: a queue of timed text messages shown one at a
 * time in the primary button, and a seconds countdown in the secondary button that runs a menu
 * option or a login when it expires. A list of timed effects is also merged into the sprite list
 * each frame. tick advances the message queue and the countdown, updateTimers advances animations
 * and opens pending menus, and drawScene and drawAll paint; drawAll and tick do nothing until
 * start has been called. countLock guards the countdown fields, queueLock guards the message
 * queue, and the listener list is locked on itself.
 */
package app;

import app.anim.MenuController;
import app.anim.TouchDispatcher;
import app.anim.ToothSkin;
import app.anim.Widget;
import app.anim.WidgetListener;
import app.core.BitmapFont;
import app.core.Camera;
import app.core.GameUtils;
import app.core.GlyphParser;
import app.core.LineLayout;
import app.core.MathUtil;
import app.game.Cache;
import app.game.Callbacks;
import app.game.Player;
import app.game.SpriteList;
import app.game.TileMap;
import app.game.TileScroller;
import app.game.Viewport;
import com.platform.core.Scheduler;
import java.util.Vector;
import javax.graphics.render.Painter;

public final class MessageOverlay implements WidgetListener {
   public static final MessageOverlay instance = new MessageOverlay();
   public boolean suppressed = false;
   public BitmapFont renderer;
   public int scrollX;
   public int delay;
   public boolean enabled = true;
   public TouchDispatcher timers = new TouchDispatcher();
   private Widget primaryButton = new Widget(this, ToothSkin.INSTANCE, 81, 7, false);
   private Widget secondaryButton = new Widget(this, ToothSkin.INSTANCE, 82, 8, false, false);
   /**
    * Guards countActive, count, countLimit and countElapsed.
    */
   private final Object countLock = new Object();
   private boolean countActive;
   /**
    * Seconds left, shown as digits in the secondary button.
    */
   private int count;
   /**
    * Action code run when the countdown expires, not a time. tick sends codes 4, 5 and 6 to menu
    * options and code 8 to login.
    */
   private int countLimit;
   /**
    * Milliseconds gathered toward the next one-second step.
    */
   private int countElapsed;
   private final Object queueLock = new Object();
   /**
    * Pending messages as LineInfo entries. Only element 0 is shown, and it is removed once its
    * time runs out.
    */
   private Vector queue = new Vector();
   private boolean pendingSecondary = false;
   /**
    * Set by markPending. updateTimers then opens menu 227 as soon as the menu screens are not
    * busy.
    */
   private boolean pendingPrimary = false;
   /**
    * Forces a full redraw of the tile buffer on the next buffered drawScene, which clears it.
    */
   private boolean dirty = true;
   private boolean started = false;
   public boolean forceRedraw = false;
   private final Vector listeners = new Vector();

   public final void start() {
      this.started = true;
   }

   /**
    * Stops the countdown, drops all timed effects and forces a full buffer redraw; queued messages
    * are kept.
    */
   public final void reset() {
      synchronized(this.countLock) {
         this.countActive = false;
      }
      this.dirty = true;
      synchronized(this.listeners) {
         this.listeners.removeAllElements();
      }
   }

   /**
    * True only when the overlay is not suppressed and the current map id is non-negative and equal
    * to the player's selected index.
    */
   public final boolean isActiveTurn() {
      if(suppressed) {
         return false;
      } else if(Game.currentMap.id >= 0 && Player.defaultInstance.selectedIndex >= 0 && Game.currentMap.id == Player.defaultInstance.selectedIndex) {
         return true;
      } else {
         return false;
      }
   }

   public final void addListener(TimedEffect w) {
      synchronized(this.listeners) {
         this.listeners.addElement(w);
      }
   }

   /**
    * Re-lays out both buttons at their current content sizes.
    */
   public final void refresh() {
      this.drawIndicator();
      this.drawCount();
   }

   /**
    * Rescrolls only when an update is pending and updateViewport reports a change. The bounds are
    * reset even when suppressed, but the scroll is then skipped.
    */
   public final void updateView(Camera c, TileMap map) {
      if(Game.hasUpdate && Game.mapUpdater.updateViewport(c, Game.tileSets)) {
         Game.mapUpdater.resetBounds();
         if(!this.suppressed) {
            Game.mapUpdater.scroll(c, map, Game.tileSets);
         }
      }

   }

   /**
    * Draws text vertically centred in the button: x pixels from the left edge, or right-aligned x
    * pixels in from the right edge when left is false. For example, clipHeight 20 and cellHeight 8
    * give textY = drawY + 6. A hidden or disabled button draws nothing.
    */
   public static void drawTextAt(Painter g, Widget button, String text, int x, boolean left) {
      if(button.focusable && button.enabled) {
         int textY = button.drawY + (button.clipHeight - Game.smallFont.cellHeight) / 2;
         int textW;
         int textX;
         if(left) {
            textX = button.drawX + x;
         } else {
            textW = Game.smallFont.textWidth(text);
            textX = button.drawX + button.clipWidth - textW - x;
         }

         Game.smallFont.draw(g, text, textX, textY);
      }
   }

   /**
    * Draws line1 in the digit font and line2 in the small font side by side, with the pair centred
    * horizontally and each line centred vertically by its own cell height. For example, clipWidth
    * 100 with widths 30 and 40 starts at drawX + 15.
    */
   public static void drawTwoLines(Widget button, Painter g, String line1, String line2) {
      if(button.focusable && button.enabled) {
         int line1W = Game.digitFont.textWidth(line1);
         int line2W = Game.smallFont.textWidth(line2);
         int line1Y = button.drawY + (button.clipHeight - Game.digitFont.cellHeight) / 2;
         int line2Y = button.drawY + (button.clipHeight - Game.smallFont.cellHeight) / 2;
         int x = button.drawX + (button.clipWidth - (line1W + line2W)) / 2;
         Game.digitFont.draw(g, line1, x, line1Y);
         Game.smallFont.draw(g, line2, x + line1W, line2Y);
      }
   }

   public final void markPending() {
      this.pendingPrimary = true;
   }

   /**
    * Starts or restarts the countdown at i seconds. The second argument is the action code kept in
    * countLimit, not a duration. Layout runs under the lock, so the button width matches the new
    * count.
    */
   public final void show(int i, int totalSeconds) {
      synchronized(this.countLock) {
         this.count = i;
         this.countLimit = totalSeconds;
         this.countElapsed = 0;
         this.countActive = true;
         this.drawCount();
      }
   }

   /**
    * Sizes the secondary button to fit the count digits, a 4-pixel gap and the suffix label; does
    * nothing while the countdown is off.
    */
   private void drawCount() {
      synchronized(this.countLock) {
         if(this.countActive) {
            String countStr = String.valueOf(this.count);
            int btnWidth = Game.digitFont.textWidth(countStr) + 4 + Game.smallFont.textWidth("ˤ˥");
            this.secondaryButton.layout(Game.mainViewport.getWidth(), Game.mainViewport.getHeight(), 3, 0, 4, 0, 0, btnWidth, 0, Game.digitFont.cellHeight);
         }

      }
   }

   public final void hideCount() {
      synchronized(this.countLock) {
         this.countActive = false;
      }
   }

   /**
    * Adds the frame time to the head message's index. The head is removed once index reaches
    * height + x, or height + width if completeCurrent marked it visited, and showHead then lays
    * out the next message.
    */
   private void advanceQueue() {
      synchronized(this.queueLock) {
         if(this.queue.size() != 0) {
            LineInfo info = (LineInfo)this.queue.elementAt(0);
            LineInfo info2 = info;
            info.index = (int)((long)info.index + GameUtils.frameDelta);
            if(info2.index >= info2.height + info2.x || info2.visited && info2.index >= info2.height + info2.width) {
               this.queue.removeElementAt(0);
               this.showHead();
            }

         }
      }
   }

   /**
    * Marks the head visited only after its index passes height + y, so advanceQueue may then drop
    * it at the height + width limit.
    */
   public final void completeCurrent() {
      synchronized(this.queueLock) {
         if(this.queue.size() != 0) {
            LineInfo current = (LineInfo)this.queue.elementAt(0);
            if(current.index >= current.height + current.y) {
               current.visited = true;
            }

         }
      }
   }

   /**
    * Uses a lifetime of 3000 and the default placement values.
    */
   public final void showMessage(String text) {
      this.showMessageFor(text, 3000);
   }

   public final void showMessageFor(String text, int lifetime) {
      this.enqueueMessage(text, lifetime, 0, 230, 0);
   }

   public final void showMessageAt(String text, int maxLines, int startLine) {
      this.enqueueMessage(text, 3000, 0, 230, startLine);
   }

   /**
    * Parses the text and wraps it to at most 200 pixels, or 30 less than the viewport width if
    * that is narrower (a width of 180 gives 150), then appends it. showHead re-lays out the head,
    * which stays the older message when one is already queued.
    */
   public final void enqueueMessage(String text, int x, int y, int width, int totalLines) {
      LineLayout layout = new LineLayout();
      GlyphParser parser = new GlyphParser();
      parser.parse(text, Game.smallFont);
      layout.layout(parser, Math.min(200, Game.mainViewport.getWidth() - 30), 1, Game.smallFont);
      synchronized(this.queueLock) {
         this.queue.addElement(new LineInfo(layout, x, y, width, totalLines));
         this.showHead();
      }
   }

   /**
    * Sizes the primary button to the head message, adding 4 pixels to its width. If the current
    * screen supplies a range, the block is placed at range[1] when the range is at least as tall
    * as the block, or else at the range's midpoint. For example, range {100, 160} anchors a
    * 50-pixel block at 160 and an 80-pixel block at 130.
    */
   private void showHead() {
      synchronized(this.queueLock) {
         if(this.queue.size() != 0) {
            LineInfo head = (LineInfo)this.queue.elementAt(0);
            int blockHeight = head.layout.blockHeight(Game.smallFont);
            Callbacks screen = Game.gameScreen.getCurrentScreen();
            if(screen != null && screen instanceof RangeProvider) {
               int[] range = new int[2];
               ((RangeProvider)screen).fillRange(range);
               boolean fits = range[1] - range[0] >= blockHeight;
               this.primaryButton.layout(Game.mainViewport.getWidth(), Game.mainViewport.getHeight(), 3, 0, fits?10:11, fits?range[1]:(range[0] + range[1]) / 2, 0, head.layout.getMaxWidth() + 4, 0, blockHeight);
            } else {
               this.primaryButton.layout(Game.mainViewport.getWidth(), Game.mainViewport.getHeight(), 3, 0, 3, 0, 0, head.layout.getMaxWidth() + 4, 0, blockHeight);
            }

         }
      }
   }

   /**
    * Repeats showHead's placement, but uses the button's current inner size and total height
    * instead of measuring a message, so it works with an empty queue.
    */
   public final void drawIndicator() {
      synchronized(this.queueLock) {
         Callbacks current = Game.gameScreen.getCurrentScreen();
         if(current != null && current instanceof RangeProvider) {
            int[] extent = new int[2];
            ((RangeProvider)current).fillRange(extent);
            boolean fits = extent[1] - extent[0] >= this.primaryButton.totalHeight;
            this.primaryButton.layout(Game.mainViewport.getWidth(), Game.mainViewport.getHeight(), 3, 0, fits?10:11, fits?extent[1]:(extent[0] + extent[1]) / 2, 0, this.primaryButton.innerWidth, 0, this.primaryButton.innerHeight);
         } else {
            this.primaryButton.layout(Game.mainViewport.getWidth(), Game.mainViewport.getHeight(), 3, 0, 3, 0, 0, this.primaryButton.innerWidth, 0, this.primaryButton.innerHeight);
         }

      }
   }

   @Override
   public final void onPaintForeground(Widget w, Painter g) {
   }

   /**
    * Paints button contents by priority. 81 is the message button, drawn only once the head's
    * index reaches its height. 82 is the countdown, with the digits drawn after the suffix label
    * and a 2-pixel gap.
    */
   @Override
   public final void onPaintBackground(Widget w, Painter g) {
      int labelWidth;
      switch(w.priority) {
      case 81:
         if(this.queue.size() == 0) {
            return;
         }

         LineInfo line = (LineInfo)this.queue.elementAt(0);
         if(line.index >= line.height) {
            line.layout.drawLines(g, 2, 0, w.clipWidth, w.clipHeight, 0, 0, Game.smallFont);
            return;
         }
         break;
      case 82:
         if(!this.countActive) {
            return;
         }

         String countLabel = "ˤ˥";
         labelWidth = Game.smallFont.textWidth(countLabel);
         Game.digitFont.draw(g, String.valueOf(this.count), labelWidth + 2, 0);
      }

   }

   public final void markDirty() {
      this.dirty = true;
   }

   /**
    * Passes the flag to the scroller's overlay switch and forces a full buffer redraw so the
    * change appears.
    */
   public final void setMuted(boolean muted) {
      Game.mapUpdater.setShowOverlay(muted);
      this.dirty = true;
   }

   public final void drawScene(Painter g, Camera c, TileMap map) {
      // Tiles are drawn straight to the screen here; otherwise changed tiles go to an off-screen buffer that is then blitted.
      if(Game.vibrationEnabled || Scheduler.getInstance().getMode() != 1) {
         TileScroller scroller = Game.mapUpdater;
         Camera cam = c;
         TileScroller scr = scroller;
         // Floor division keeps negative camera positions in the correct tile: x = -5 with a tile
         // width of 16 gives -1, where plain division would give 0.
         int left = (int)MathUtil.floorDiv((long)cam.getX(), (long)Viewport.width);
         int top = (int)MathUtil.floorDiv((long)cam.getY(), (long)Viewport.height);
         int right = left + scr.tilesWide - 1;
         int bottom = top + scr.tilesHigh - 1;
         scr.visibleLeft = left;
         scr.visibleTop = top;
         scr.visibleRight = right;
         scr.visibleBottom = bottom;
         // Pixel offset of the camera inside its leftmost tile. For example, camera x 40 with tile
         // width 16 gives left 2 and scrollX 8.
         int scrollX = c.getX() - Game.mapUpdater.visibleLeft * Viewport.width;
         int scrollY = c.getY() - Game.mapUpdater.visibleTop * Viewport.height;
         int oldOriginX = g.getOriginX();
         int oldOriginY = g.getOriginY();
         // Moves the origin so that tile (left, top) lands at minus the scroll offset. The
         // matching translate after the try restores the caller's origin even if drawing throws.
         g.translate(-oldOriginX - scrollX, -oldOriginY - scrollY);

         try {
            Game.mapUpdater.drawAll(g, map, Game.tileSets, Game.mapUpdater.visibleLeft, Game.mapUpdater.visibleTop, Game.mapUpdater.visibleRight, Game.mapUpdater.visibleBottom);
         } catch (Exception e) {
            e.printStackTrace();
         }

         g.translate(oldOriginX + scrollX, oldOriginY + scrollY);
      } else {
         // The dirty marks are cleared first, so only tiles of layers whose animation advanced are
         // marked and redrawn into the buffer.
         Game.mapUpdater.setAllDirty(false);
         Painter baseGraphics = g;
         boolean animated = false;
         int dirtyLayers = Game.tileSets.length;

         for(int i = 0; i < dirtyLayers; ++i) {
            // advanced is cleared after marking, so each animation step redraws its tiles once.
            if(Game.tileSets[i].grid.halfWidth > 1 && Game.tileSets[i].grid.advanced) {
               animated = true;
               Game.tileSets[i].grid.advanced = false;
               Game.mapUpdater.markTilesByIndex(i, map);
            }
         }

         // The layer count variable is reused for the decoration index list.
         dirtyLayers = Game.decorationIndexes.length;

         for(int j = 0; j < dirtyLayers; ++j) {
            int idx = Game.decorationIndexes[j];
            if(Game.decorations[idx].anim.halfWidth > 1 && Game.decorations[idx].anim.advanced) {
               animated = true;
               Game.decorations[idx].anim.advanced = false;
               Game.mapUpdater.markTilesByOverlay(idx, map);
            }
         }

         if(animated) {
            Game.mapUpdater.draw(map, Game.tileSets);
         }

         Game.mapUpdater.setAllDirty(true);
         // A full redraw requested by markDirty, setMuted or reset runs here, after the dirty
         // marks are set back.
         if(this.dirty) {
            this.dirty = false;
            Game.mapUpdater.draw(map, Game.tileSets);
         }

         // The caller's clip is saved, narrowed to the camera size for the blit, and then restored
         // so later drawing is not limited to it.
         int clipX = baseGraphics.getClipX();
         int clipY = baseGraphics.getClipY();
         int clipW = baseGraphics.getClipWidth();
         int clipH = baseGraphics.getClipHeight();
         baseGraphics.setClip(0, 0, c.getWidth(), c.getHeight());
         Game.mapUpdater.scroll(c, map, Game.tileSets);
         // Same in-tile offset as in the direct branch; the buffer is drawn shifted left and up by
         // it.
         int shiftX = c.getX() - Game.mapUpdater.visibleLeft * Viewport.width;
         int shiftY = c.getY() - Game.mapUpdater.visibleTop * Viewport.height;
         baseGraphics.drawAligned(Game.mapUpdater.buffer, -shiftX, -shiftY, 0);
         baseGraphics.setClip(clipX, clipY, clipW, clipH);
      }
   }

   public static void drawHud(Painter g, Camera c) {
      ParticleSystem.instance.render(g, c);
   }

   /**
    * Paints the countdown button and its label under countLock, then the head message button under
    * queueLock once its index passes its height, then the particles.
    */
   public final void drawAll(Painter g) {
      if(this.started) {
         Painter painter = g;
         MessageOverlay instance = this;
         synchronized(instance.countLock) {
            if(instance.countActive) {
               instance.secondaryButton.paint(painter);
               drawTextAt(painter, instance.secondaryButton, "ˤ˥", 2, true);
            }
         }

         instance = this;
         synchronized(instance.queueLock) {
            if(instance.queue.size() != 0) {
               LineInfo info = (LineInfo)instance.queue.elementAt(0);
               if(info.index >= info.height) {
                  instance.primaryButton.paint(g);
               }

            }
         }

         ParticleSystem.instance.paint(g);
      }
   }

   /**
    * Ticks each timed effect by the frame time, walking backwards so removeElementAt does not skip
    * the next entry. An effect whose tick returns true is removed but still inserted into this
    * frame's sprite list.
    */
   public final void updateAll(SpriteList sprites) {
      synchronized(this.listeners) {
         for(int i = this.listeners.size() - 1; i >= 0; --i) {
            TimedEffect t = (TimedEffect)this.listeners.elementAt(i);
            if(t.tick((int)GameUtils.frameDelta)) {
               this.listeners.removeElementAt(i);
            }

            sprites.insertSorted(t);
         }

      }
   }

   public static void finishDraw(Camera camera) {
      camera.update();
   }

   /**
    * A pending score menu opens only when the menu screens are not busy; otherwise its flag stays
    * set and is retried on a later call.
    */
   public final void updateTimers(Camera camera) {
      MenuController menu;
      if(this.pendingPrimary && !(menu = MenuController.instance).screens.isBusy()) {
         this.pendingPrimary = false;
         MenuController.instance.openMenu(227);
         menu = MenuController.instance;
         MenuController.findMenu(227).showScores();
         ParticleSystem.instance.enable();
      }

      if(this.pendingSecondary && !(menu = MenuController.instance).screens.isBusy()) {
         this.pendingSecondary = false;
         MenuController.instance.openMenu(226);
         menu = MenuController.instance;
         MenuController.findMenu(226).showScores();
         ParticleSystem.instance.enable();
      }

      Game.fontAnimation.refresh();
      if(Game.smallFont != null) {
         Game.smallFont.refresh();
      }

      // Advances, by the frame time, only the multi-frame tile animations, animated decorations,
      // particles and visible cached units.
      int i;
      for(i = 0; i < Game.tileSets.length; ++i) {
         if(Game.tileSets[i].grid.halfWidth > 1) {
            Game.tileSets[i].grid.update();
         }
      }

      for(i = 0; i < Game.decorations.length; ++i) {
         if(Game.decorations[i].animated) {
            Game.decorations[i].anim.update();
         }
      }

      ParticleSystem.instance.update(camera);

      for(i = 0; i < Game.items.length; ++i) {
         Cache c = Game.items[i];
         if(c.visible) {
            AssetRegistry.battleUnits[c.unitIndex].advance(c.frameState, (int)GameUtils.frameDelta);
         }
      }

   }

   /**
    * Each step has its own try, so an exception in the message queue does not stop the countdown.
    */
   public final void tick() {
      if(this.started) {
         try {
            this.advanceQueue();
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            int action = -1;
            // Counts down once per elapsed second; at zero the bound action runs.
            synchronized(this.countLock) {
               if(this.countActive && MenuController.instance != null) {
                  this.countElapsed = (int)((long)this.countElapsed + GameUtils.frameDelta);

                  // Steps once per whole second, so a long frame catches up. For example, count 2
                  // with 2500 ms elapsed leaves count 0 and 500 ms. The action fires on the step
                  // after 0, when count would go negative, and the loop then stops because
                  // countActive is false.
                  while(this.countElapsed >= 1000 && this.countActive) {
                     --this.count;
                     if(this.count < 0) {
                        this.count = 0;
                        this.countActive = false;
                        action = this.countLimit;
                     }

                     this.countElapsed -= 1000;
                  }
               }
            }

            // The action runs outside countLock. Codes 4, 5 and 6 send menu options 0, 2 and 1,
            // code 8 calls Game.login with null, and 7 or any other code does nothing.
            if(action < 0) {
               return;
            }

            switch(action) {
            case 4:
               MenuController.instance.sendOption(0);
               break;
            case 5:
               MenuController.instance.sendOption(2);
               break;
            case 6:
               MenuController.instance.sendOption(1);
               break;
            case 7:
            default:
               break;
            case 8:
               Game.login((String)null);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Listener callbacks this overlay does not need are left empty.
    */
   @Override
   public final void onChanged(Widget w) {
   }

   @Override
   public final void onScrolled(Widget w, int dx, int dy) {
   }

   @Override
   public final void onScrollEnd(Widget w, int x, int y, boolean lastDir) {
   }

   @Override
   public final void onBoundsChanged(Widget w, int x, int y, int width, int height) {
   }

   @Override
   public final void onSizeChanged(Widget w, int width, int height) {
   }

   @Override
   public final void onMoved(Widget w, int x, int y) {
   }

   @Override
   public final void onShown(Widget w) {
   }

   @Override
   public final void onHidden(Widget w) {
   }

   @Override
   public final void onInsetsChanged(Widget w, int top, int left) {
   }

   @Override
   public final void onWidthChanged(Widget w, int newWidth) {
   }

   @Override
   public final void onHeightChanged(Widget w, int newHeight) {
   }

   @Override
   public final void onXSettled(Widget w) {
   }

   @Override
   public final void onYSettled(Widget w) {
   }

   @Override
   public final void onYChanged(Widget w, int newY) {
   }

   @Override
   public final void onDetached(Widget w) {
   }
}
