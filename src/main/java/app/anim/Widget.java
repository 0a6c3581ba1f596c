/*
 * Computes a rectangular element's size and position from a reference box, alignment codes and
 * padding, and moves position and size over time through four Interpolator objects stepped by
 * update. Painting goes through the owner listener in one of two ways. It draws straight into the
 * caller's painter at the content origin, optionally clipped. When caching is on and Scheduler
 * mode is 1, it draws into an offscreen Sprite that is redrawn when dirty, otherwise reused, and
 * then blitted. The WidgetHost brackets every layout and paint, and both listeners hear animation
 * progress. layout must run before painting or hit testing, since drawX, clipWidth and the buffer
 * come from it; static drawWindow helpers tile edge and corner sprites around a rectangle.
 */
package app.anim;

import com.platform.core.Scheduler;
import app.core.GameUtils;
import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

public final class Widget {
   /**
    * Called during every layout and paint, so it must be non-null before either runs.
    */
   private WidgetHost host;
   /**
    * Receives both paint callbacks, every animation callback and the scroll step counts; while
    * null, paint skips redrawing content.
    */
   public WidgetListener owner;
   /**
    * Second receiver of animation callbacks only, always notified before owner; may be null.
    */
   public WidgetListener listener;
   public int priority;
   /**
    * Set when cached content must be redrawn; only the offscreen paint path clears it.
    */
   public boolean dirty;
   public boolean transparent;
   public boolean enabled;
   public boolean focused;
   public boolean focusable;
   /**
    * Requests drawing through the buffer; it takes effect only while the Scheduler mode is 1.
    */
   private boolean cacheable;
   /**
    * When set, paint limits direct drawing to the content rectangle and afterwards restores the
    * caller's clip.
    */
   private boolean clipped;
   public int target;
   /**
    * Live outer size including padding, possibly mid-animation; update moves it toward the size
    * interpolators' targets.
    */
   public int width;
   public int height;
   /**
    * fullWidth and totalHeight hold the target outer size from the last layout, before any
    * animation reaches it.
    */
   private int fullWidth;
   public int totalHeight;
   public int innerWidth;
   public int innerHeight;
   /**
    * Aligned position computed by layout; copied into positionX unless the keep flag is set.
    */
   public int localX;
   public int localY;
   /**
    * Live top-left of the outer box, driven by xAnimation and yAnimation.
    */
   public int positionX;
   public int positionY;
   /**
    * Content origin, live position plus leading padding; used by contains.
    */
   public int drawX;
   public int drawY;
   /**
    * Live content size, outer size minus padding; it sizes the buffer, the offscreen clip and the
    * blit.
    */
   public int clipWidth;
   public int clipHeight;
   public int paddingLeft;
   public int paddingRight;
   public int paddingTop;
   public int paddingBottom;
   /**
    * Offscreen image at least clipWidth by clipHeight; offscreen is the painter that draws into
    * it.
    */
   private Sprite buffer;
   private Painter offscreen;
   /**
    * An axis counts as moving while its interpolator's target differs from the live position.
    */
   public Interpolator xAnimation;
   public Interpolator yAnimation;
   /**
    * Size interpolators; layout starts them only when given a positive duration.
    */
   private Interpolator heightAnimation;
   private Interpolator widthAnimation;
   /**
    * False until the first layout, so the argument cache cannot match the default zero fields.
    */
   private boolean layoutValid;
   /**
    * Copy of the last layout's arguments, compared one by one when useCache is set.
    */
   private int cachedX;
   private int cachedY;
   private int cachedWidth;
   private int cachedHeight;
   private int cachedPadLeft;
   private int cachedPadRight;
   private int cachedPadTop;
   private int cachedPadBottom;
   private int cachedTopInset;
   private int cachedBottomInset;
   private boolean cachedFlagA;
   private boolean cachedFlagB;
   private long cachedLayoutKey;
   /**
    * Scroll speed per axis, zero meaning idle; the remainder holds accumulated time not yet turned
    * into whole steps.
    */
   private int scrollSpeedX;
   private int scrollRemainderX;
   private int scrollSpeedY;
   private int scrollRemainderY;
   public int selectedIndex;
   public int weight;

   /**
    * Marks dirty so the new owner repaints cached content on the next paint.
    */
   public final void setOwner(WidgetListener newOwner) {
      this.owner = newOwner;
      this.dirty = true;
   }

   /**
    * Marks dirty only on a real change, so setting the same value costs no repaint.
    */
   public final void setTarget(int newTarget) {
      if (this.target != newTarget) {
         this.target = newTarget;
         this.dirty = true;
      }
   }

   /**
    * In Scheduler mode 1, enabling creates or grows the buffer for a nonempty content area, lets
    * the host prepare the offscreen painter and forces a repaint. Disabling, or any other mode,
    * drops both buffer and painter, so paint draws directly.
    */
   public final void setCacheEnabled(boolean cache) {
      this.cacheable = cache;
      if (this.cacheable && Scheduler.getInstance().getMode() == 1) {
         if (this.clipWidth > 0 && this.clipHeight > 0) {
            this.ensureBuffer();
         }

         // Before the first layout the clip is zero-sized, so no buffer exists yet.
         if (this.offscreen != null) {
            this.host.onPaintBefore(this, this.offscreen);
         }

         this.dirty = true;
      } else {
         this.offscreen = null;
         this.buffer = null;
      }

   }

   /**
    * Like the plain overload but with useCache on and the vertical size mode forced to 0, so
    * repeating identical arguments returns at once.
    */
   public final Widget layout(int refX, int refY, int alignX, int offsetX, int alignY, int offsetY, int modeX, int sizeX, int modeY, int sizeY, boolean flag) {
      return this.layout(refX, refY, alignX, offsetX, alignY, offsetY, modeX, sizeX, 0, sizeY, false, true, 0L, 0L, true);
   }

   /**
    * Lays out at once: both sizes set without animation, both position interpolators reset to the
    * new position, cache not consulted though arguments are still recorded.
    */
   public final Widget layout(int refX, int refY, int alignX, int offsetX, int alignY, int offsetY, int modeX, int sizeX, int modeY, int sizeY) {
      return this.layout(refX, refY, alignX, offsetX, alignY, offsetY, modeX, sizeX, modeY, sizeY, false, true, 0L, 0L, false);
   }

   /**
    * Uses horizontal alignment 3 and vertical 4 with zero offsets and both size modes 0. It keeps
    * the given sizes, flags and height duration, with no width animation and no cache.
    */
   public final Widget layout(int refX, int refY, int alignX, int offsetX, int alignY, int offsetY, int modeX, int sizeX, int modeY, int sizeY, boolean keepPositionX, boolean applyXAnimation, long unusedDuration, long heightDuration) {
      return this.layout(refX, refY, 3, 0, 4, 0, 0, sizeX, 0, sizeY, keepPositionX, applyXAnimation, 0L, heightDuration, false);
   }

/**
 * Applies the x keep and apply flags to the y axis too.
 */
private Widget layout(int refX, int refY, int alignX, int offsetX, int alignY, int offsetY, int modeX, int sizeX, int modeY, int sizeY, boolean keepPositionX, boolean applyXAnimation, long widthDuration, long heightDuration, boolean useCache) {
      return this.layout(refX, refY, alignX, offsetX, alignY, offsetY, modeX, sizeX, modeY, sizeY, keepPositionX, applyXAnimation, keepPositionX, applyXAnimation, widthDuration, heightDuration, useCache);
   }

   /**
    * Sizes the box, then places it. onLayoutBegin runs before sizing; onLayoutEnd runs after width
    * and height are set, so the host sees them and any change it makes is used for placement.
    * Alignment codes then set the local position, and the drawing origin, content size and buffer
    * follow. Returns this for chaining.
    */
   public final Widget layout(int refX, int refY, int alignX, int offsetX, int alignY, int offsetY, int modeX, int sizeX, int modeY, int sizeY, boolean keepPositionX, boolean applyXAnimation, boolean keepPositionY, boolean applyYAnimation, long widthDuration, long heightDuration, boolean useCache) {
      // Skip the layout when the same arguments were applied last time
      if (this.layoutValid && useCache && this.cachedX == refX && this.cachedY == refY && this.cachedWidth == alignX && this.cachedHeight == offsetX && this.cachedPadLeft == alignY && this.cachedPadRight == offsetY && this.cachedPadTop == modeX && this.cachedPadBottom == sizeX && this.cachedTopInset == modeY && this.cachedBottomInset == sizeY && this.cachedFlagA == keepPositionX && this.cachedFlagB == keepPositionY && this.cachedLayoutKey == heightDuration) {
         return this;
      } else {
         // Arguments are recorded before the work, so the next identical cached call returns
         // early.
         this.layoutValid = true;
         this.cachedX = refX;
         this.cachedY = refY;
         this.cachedWidth = alignX;
         this.cachedHeight = offsetX;
         this.cachedPadLeft = alignY;
         this.cachedPadRight = offsetY;
         this.cachedPadTop = modeX;
         this.cachedPadBottom = sizeX;
         this.cachedTopInset = modeY;
         this.cachedBottomInset = sizeY;
         this.cachedFlagA = keepPositionX;
         this.cachedFlagB = keepPositionY;
         this.cachedLayoutKey = heightDuration;
         // Sizes of zero or below become 1.
         int maxX = Math.max(1, sizeX);
         int maxY = Math.max(1, sizeY);
         this.host.onLayoutBegin(this);
         int size;
         // Mode 1 treats the size as the outer size; other modes add padding. Example: sizeX 100,
         // paddings 4 and 6: mode 0 gives width 110 and innerWidth 100, mode 1 gives width 100 and
         // innerWidth 90.
         if (modeX == 1) {
            size = maxX;
         } else {
            size = maxX + this.paddingLeft + this.paddingRight;
         }

         int newWidth = size;
         if (modeY == 1) {
            size = maxY;
         } else {
            size = maxY + this.paddingTop + this.paddingBottom;
         }

         int newHeight = size;
         this.innerWidth = newWidth - (this.paddingLeft + this.paddingRight);
         this.innerHeight = newHeight - (this.paddingTop + this.paddingBottom);
         this.totalHeight = newHeight;
         this.fullWidth = newWidth;
         // With a duration, width stays put and update walks widthAnimation toward newWidth. It
         // re-inits only when the target or start differs, so repeating a layout does not restart
         // a running animation.
         if (widthDuration > 0L) {
            if (this.widthAnimation.target != newWidth || this.widthAnimation.value != this.width) {
               this.widthAnimation.init(this.width, newWidth, widthDuration);
            }
         } else {
            this.width = newWidth;
            this.widthAnimation.setValue(newWidth);
         }

         if (heightDuration > 0L) {
            if (this.heightAnimation.target != newHeight || this.heightAnimation.value != this.height) {
               this.heightAnimation.init(this.height, newHeight, heightDuration);
            }
         } else {
            this.height = newHeight;
            this.heightAnimation.setValue(newHeight);
         }

         // Snapshot taken after sizing, so a size the host assigns in onLayoutEnd is detected,
         // used for placement and pushed into the interpolator.
         int oldHeight = this.height;
         int oldWidth = this.width;
         this.host.onLayoutEnd(this);
         if (oldHeight != this.height) {
            newHeight = this.height;
            this.heightAnimation.setValue(this.height);
         }

         if (oldWidth != this.width) {
            newWidth = this.width;
            this.widthAnimation.setValue(this.width);
         }

         // Placement uses the target size, not the animated one. Codes: 0 offset from left, 2
         // right-aligned, 3 centred, 6 and 7 align the content edge instead of the outer edge;
         // others leave localX as it was. Example code 3: refX 200, width 50, offsetX 10 gives 75
         // + 10 = 85.
         switch(alignX) {
         case 0:
            this.localX = offsetX;
            break;
         case 1:
         case 4:
         case 5:
         case 8:
         case 9:
         case 10:
         case 11:
         default:
            break;
         case 2:
            this.localX = refX - newWidth - offsetX;
            break;
         case 3:
            this.localX = (refX - newWidth) / 2 + offsetX;
            break;
         case 6:
            this.localX = offsetX - this.paddingLeft;
            break;
         case 7:
            this.localX = refX - newWidth - offsetX + this.paddingRight;
         }

         // Codes: 3 centred, 4 offset from top, 5 bottom-aligned, 8 and 9 align the content edge,
         // 10 puts the bottom at offsetY, 11 centres on offsetY; others leave localY. Example code
         // 11: offsetY 100, height 30 gives 85.
         switch(alignY) {
         case 0:
         case 1:
         case 2:
         case 6:
         case 7:
         default:
            break;
         case 3:
            this.localY = (refY - newHeight) / 2 + offsetY;
            break;
         case 4:
            this.localY = offsetY;
            break;
         case 5:
            this.localY = refY - newHeight - offsetY;
            break;
         case 8:
            this.localY = offsetY - this.paddingTop;
            break;
         case 9:
            this.localY = refY - newHeight - offsetY + this.paddingBottom;
            break;
         case 10:
            this.localY = offsetY - newHeight;
            break;
         case 11:
            this.localY = offsetY - newHeight / 2;
         }

         // The keep flags leave the live position alone, so localX only records where the box
         // should be.
         if (!keepPositionX) {
            this.positionX = this.localX;
         }

         if (!keepPositionY) {
            this.positionY = this.localY;
         }

         // The apply flags reset the interpolator to the live position.
         if (applyXAnimation) {
            this.xAnimation.setValue(this.positionX);
         }

         if (applyYAnimation) {
            this.yAnimation.setValue(this.positionY);
         }

         // These use the live position and live, possibly mid-animation, size rather than the
         // target size.
         this.drawX = this.positionX + this.paddingLeft;
         this.drawY = this.positionY + this.paddingTop;
         this.clipWidth = this.width - this.paddingLeft - this.paddingRight;
         this.clipHeight = this.height - this.paddingTop - this.paddingBottom;
         // Same refresh as refreshBuffer: fit the buffer to the new content area and force a
         // repaint.
         if (this.cacheable && Scheduler.getInstance().getMode() == 1) {
            this.ensureBuffer();
            if (this.offscreen != null) {
               this.host.onPaintBefore(this, this.offscreen);
            }

            this.dirty = true;
         }

         return this;
      }
   }

   // Grows the offscreen image so that it covers the current clip area
   private void ensureBuffer() {
      // Never shrinks: each dimension takes the larger of clip and existing buffer, e.g. buffer
      // 100x40 and clip 80x60 give 100x60. A new painter is created because the old one draws into
      // the replaced image.
      if (this.clipWidth > 0 && this.clipHeight > 0) {
         if (this.buffer == null || this.buffer.getWidth() < this.clipWidth || this.buffer.getHeight() < this.clipHeight) {
            this.buffer = Sprite.createBlank(Math.max(this.clipWidth, this.buffer == null ? 0 : this.buffer.getWidth()), Math.max(this.clipHeight, this.buffer == null ? 0 : this.buffer.getHeight()));
            this.offscreen = this.buffer.createPainter();
         }
      }

   }

   /**
    * Called from update when an animated size changes, so the buffer keeps up with growth and the
    * content is redrawn.
    */
   private void refreshBuffer() {
      if (this.cacheable && Scheduler.getInstance().getMode() == 1) {
         if (this.clipWidth > 0 && this.clipHeight > 0) {
            this.ensureBuffer();
         }

         if (this.offscreen != null) {
            this.host.onPaintBefore(this, this.offscreen);
         }

         this.dirty = true;
      }

   }

   /**
    * Draws all four sides with no fill, through drawFrameFlagged.
    */
   public static void drawFrame(Painter painter, int x, int y, int w, int h, Sprite cornerSprite, Sprite edgeSprite, int cornerW, int cornerH, int insetX, int insetY, int edgeW, int edgeTile) {
      drawFrameFlagged(painter, x, y, w, h, cornerSprite, edgeSprite, cornerW, cornerH, insetX, insetY, edgeW, edgeTile, true, true, true, true);
   }

   /**
    * Forwards to drawFrameColored with every side enabled and color -1, so there is no fill.
    */
   private static void drawFrameFlagged(Painter painter, int x, int y, int w, int h, Sprite cornerSprite, Sprite edgeSprite, int cornerW, int cornerH, int insetX, int insetY, int edgeW, int edgeTile, boolean left, boolean right, boolean top, boolean bottom) {
      drawFrameColored(painter, x, y, w, h, cornerSprite, edgeSprite, cornerW, cornerH, insetX, insetY, edgeW, edgeTile, true, true, true, true, -1);
   }

   /**
    * Shrinks the box by max(inset, edgeW) on each enabled side, so edges drawn outside the inner
    * rectangle stay within the given box. Example: x 0, w 100, insetX 6, edgeW 8 on both sides
    * gives inner x 8, width 84. Sizes clamp at 0, and top and bottom corners share one sprite and
    * size.
    */
   public static void drawFrameColored(Painter painter, int x, int y, int w, int h, Sprite cornerSprite, Sprite edgeSprite, int cornerW, int cornerH, int insetX, int insetY, int edgeW, int edgeTile, boolean left, boolean right, boolean top, boolean bottom, int color) {
      drawWindow(painter, x + (left ? Math.max(insetX, edgeW) : 0), y + (top ? Math.max(insetY, edgeW) : 0), Math.max(0, w - (right ? Math.max(insetX, edgeW) : 0) - (left ? Math.max(insetX, edgeW) : 0)), Math.max(0, h - (bottom ? Math.max(insetY, edgeW) : 0) - (top ? Math.max(insetY, edgeW) : 0)), cornerSprite, cornerSprite, edgeSprite, cornerW, cornerW, cornerH, cornerH, insetX, insetY, insetY, edgeW, edgeTile, left, right, top, bottom, color);
   }

   /**
    * Forwards to drawFrameEdges with every flag true.
    */
   public static void drawFrameSimple(Painter painter, int x, int y, int w, int h, Sprite cornerSprite, Sprite edgeSprite, int cornerW, int cornerH, int insetX, int insetY, int edgeW, int edgeTile) {
      drawFrameEdges(painter, x, y, w, h, cornerSprite, edgeSprite, cornerW, cornerH, insetX, insetY, edgeW, edgeTile, true, true, true, true);
   }

   /**
    * Draws around the given box unshrunk: left, right and top always, bottom only when flagBottom,
    * no fill.
    */
   public static void drawFrameEdges(Painter painter, int x, int y, int w, int h, Sprite cornerSprite, Sprite edgeSprite, int cornerW, int cornerH, int insetX, int insetY, int edgeW, int edgeTile, boolean flagLeft, boolean flagRight, boolean flagTop, boolean flagBottom) {
      drawWindow(painter, x, y, w, h, cornerSprite, cornerSprite, edgeSprite, cornerW, cornerW, cornerH, cornerH, insetX, insetY, insetY, edgeW, edgeTile, true, true, true, flagBottom, -1);
   }

   // Optionally fills the inside, tiles the edge sprite along the enabled sides, then draws the corners
   public static void drawWindow(Painter painter, int x, int y, int w, int h, Sprite cornerSprite, Sprite bottomSprite, Sprite edgeSprite, int topW, int bottomW, int topH, int bottomH, int insetX, int insetY, int insetBottom, int edgeW, int edgeTile, boolean left, boolean right, boolean top, boolean bottom, int color) {
      // Any negative color means no fill; the fill covers only the inner rectangle, and edges lie
      // outside it.
      if (color >= 0) {
         painter.setColor(color);
         painter.fillRect(x, y, w, h);
      }

      // edgeTile divides here, so zero throws ArithmeticException. Whole tiles come first, then
      // one partial tile. Example: h 50, edgeTile 16 gives tiles at y, y+16 and y+32, then a piece
      // 2 high at y+48.
      int verticalCount = h / edgeTile;
      int yPos = y;

      int idx;
      int remY;
      for(idx = 0; idx < verticalCount; yPos += edgeTile) {
         if (left) {
            // The left edge sits just outside x and the right edge starts at x+w, each taking the
            // same source region of edgeSprite with its own transform code.
            painter.drawTransformed(edgeSprite, 0, 0, edgeW, edgeTile, 0, x - edgeW, yPos);
         }

         if (right) {
            painter.drawTransformed(edgeSprite, 0, 0, edgeW, edgeTile, 2, x + w, yPos);
         }

         ++idx;
      }

      if ((remY = h - verticalCount * edgeTile) > 0) {
         if (left) {
            painter.drawTransformed(edgeSprite, 0, 0, edgeW, remY, 0, x - edgeW, yPos);
         }

         if (right) {
            painter.drawTransformed(edgeSprite, 0, 0, edgeW, remY, 2, x + w, yPos);
         }
      }

      // Top and bottom runs tile along the width the same way, above at y-edgeW and below at y+h.
      int horizontalCount = w / edgeTile;
      int xPos = x;

      for(idx = 0; idx < horizontalCount; xPos += edgeTile) {
         if (top) {
            painter.drawTransformed(edgeSprite, 0, 0, edgeW, edgeTile, 5, xPos, y - edgeW);
         }

         if (bottom) {
            painter.drawTransformed(edgeSprite, 0, 0, edgeW, edgeTile, 6, xPos, y + h);
         }

         ++idx;
      }

      int remX;
      if ((remX = w - horizontalCount * edgeTile) > 0) {
         if (top) {
            painter.drawTransformed(edgeSprite, 0, 0, edgeW, remX, 5, xPos, y - edgeW);
         }

         if (bottom) {
            painter.drawTransformed(edgeSprite, 0, 0, edgeW, remX, 6, xPos, y + h);
         }
      }

      // Corners come last so they cover the edge ends. Example: x 10, w 100, topW 12, insetX 4
      // puts the top-right corner at 102, reaching 114, which is insetX past x+w.
      if (left && top) {
         painter.drawTransformed(cornerSprite, 0, 0, topW, topH, 0, x - insetX, y - insetY);
      }

      if (right && top) {
         painter.drawTransformed(cornerSprite, 0, 0, topW, topH, 2, x + w - (topW - insetX), y - insetY);
      }

      // Bottom corners use bottomSprite, the bottom sizes and insetBottom, mirroring the top
      // placement vertically.
      if (right && bottom) {
         painter.drawTransformed(bottomSprite, 0, 0, bottomW, bottomH, 3, x + w - (bottomW - insetX), y + h - (bottomH - insetBottom));
      }

      if (left && bottom) {
         painter.drawTransformed(bottomSprite, 0, 0, bottomW, bottomH, 1, x - insetX, y + h - (bottomH - insetBottom));
      }

   }

   /**
    * Order: host overlay, content (redrawn or taken from the buffer), owner foreground, host
    * after. Content is redrawn when dirty, when not cacheable, or in Scheduler mode 2.
    */
   public final void paint(Painter painter) {
      this.host.onPaintOverlay(this, painter);
      if (this.owner != null && (this.dirty || !this.cacheable || Scheduler.getInstance().getMode() == 2)) {
         // Direct path: draws into the caller's painter at the content origin.
         if (this.offscreen == null) {
            int clipX = 0;
            int clipY = 0;
            int clipW = 0;
            int clipH = 0;
            // The caller's clip is saved so it can be put back afterwards.
            if (this.clipped) {
               clipX = painter.getClipX();
               clipY = painter.getClipY();
               clipW = painter.getClipWidth();
               clipH = painter.getClipHeight();
            }

            // The origin is saved; each translate below moves by the difference from the current
            // origin, so the wanted origin is reached whatever it was.
            int originX = painter.getOriginX();
            int originY = painter.getOriginY();
            if (this.clipped) {
               // The clip is given in absolute coordinates, so the origin is moved to zero first;
               // it covers the content area inside the padding.
               painter.translate(-painter.getOriginX(), -painter.getOriginY());
               painter.setClip(this.positionX + this.paddingLeft, this.positionY + this.paddingTop, this.width - this.paddingLeft - this.paddingRight, this.height - this.paddingTop - this.paddingBottom);
            }

            painter.translate(this.positionX + this.paddingLeft - painter.getOriginX(), this.positionY + this.paddingTop - painter.getOriginY());
            this.host.onPaintBefore(this, painter);
            this.owner.onPaintBackground(this, painter);
            painter.translate(originX - painter.getOriginX(), originY - painter.getOriginY());
            if (this.clipped) {
               painter.setClip(clipX, clipY, clipW, clipH);
            }
         } else {
            // Offscreen path: clears dirty and redraws into the buffer at its own origin; the
            // direct path leaves dirty as it is.
            this.dirty = false;
            // The clip is reset only when the content size has changed since it was last set.
            if (this.offscreen.getClipWidth() != this.clipWidth || this.offscreen.getClipHeight() != this.clipHeight) {
               this.offscreen.setClip(0, 0, this.clipWidth, this.clipHeight);
            }

            this.host.onPaintBefore(this, this.offscreen);
            this.owner.onPaintBackground(this, this.offscreen);
         }
      }

      // Blits only the content-sized region, since the buffer may be larger than the clip.
      if (this.offscreen != null) {
         painter.drawTransformed(this.buffer, 0, 0, this.clipWidth, this.clipHeight, 0, this.positionX + this.paddingLeft, this.positionY + this.paddingTop);
      }

      // The foreground is drawn every paint, even when content comes from the buffer.
      if (this.owner != null) {
         this.owner.onPaintForeground(this, painter);
      }

      this.host.onPaintAfter(this, painter);
   }

   /**
    * Half-open test on the content area, excluding padding. Example: drawX 10, clipWidth 20 means
    * px 10 to 29 hit and 30 misses.
    */
   public final boolean contains(int px, int py) {
      if (px >= this.drawX && px < this.drawX + this.clipWidth && py >= this.drawY && py < this.drawY + this.clipHeight) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Remainders are cleared so steps start fresh; zero leaves that axis idle.
    */
   public final void setScroll(int speedX, int speedY) {
      this.scrollSpeedX = speedX;
      this.scrollRemainderX = 0;
      this.scrollSpeedY = speedY;
      this.scrollRemainderY = 0;
   }

   /**
    * Stops both axes but keeps the remainders; setScroll clears them on restart.
    */
   public final void resetScroll() {
      this.scrollSpeedX = 0;
      this.scrollSpeedY = 0;
   }

   /**
    * One frame: y position, then x position, then width, then height, then scroll, each stepped
    * only while its interpolator target differs from the live value.
    */
   public final void update() {
      if (this.isYAnimating()) {
         this.yAnimation.update(false);
         this.applyY();
      }

      // Each step reports onXSettled to listener then owner; reaching the target also calls
      // notifyXDone.
      if (this.isXAnimating()) {
         this.xAnimation.update(false);
         this.positionX = this.xAnimation.value;
         this.drawX = this.positionX + this.paddingLeft;
         if (this.listener != null) {
            this.listener.onXSettled(this);
         }

         if (this.owner != null) {
            this.owner.onXSettled(this);
         }

         if (this.xAnimation.value == this.xAnimation.target) {
            this.notifyXDone();
         }
      }

      // Driven by widthAnimation: it steps width, recomputes clipWidth, refreshes the buffer if
      // width moved, and reports the width delta through onHeightChanged.
      boolean heightDirty = this.widthAnimation.target != this.width;
      Interpolator animation;
      if (heightDirty) {
         animation = this.widthAnimation;
         animation.update(false);
         int oldHeight = this.width;
         this.width = this.widthAnimation.value;
         this.clipWidth = this.width - this.paddingLeft - this.paddingRight;
         if (this.width != oldHeight) {
            this.refreshBuffer();
         }

         if (this.listener != null) {
            this.listener.onHeightChanged(this, this.width - oldHeight);
         }

         if (this.owner != null) {
            this.owner.onHeightChanged(this, this.width - oldHeight);
         }
      }

      // Driven by heightAnimation in the same way, reporting the height delta through
      // onWidthChanged.
      boolean widthDirty = this.heightAnimation.target != this.height;
      if (widthDirty) {
         animation = this.heightAnimation;
         animation.update(false);
         int oldWidth = this.height;
         this.height = this.heightAnimation.value;
         this.clipHeight = this.height - this.paddingTop - this.paddingBottom;
         if (this.height != oldWidth) {
            this.refreshBuffer();
         }

         if (this.listener != null) {
            this.listener.onWidthChanged(this, this.height - oldWidth);
         }

         if (this.owner != null) {
            this.owner.onWidthChanged(this, this.height - oldWidth);
         }
      }

      // Scroll steps accumulate with elapsed time; the speed value grows until it is dropped at 5000
      int moveX = 0;
      int moveY = 0;
      // Example: speed 200 and frameDelta 30 add 3000, giving 15 steps and remainder 0; speed then
      // becomes 200 + 200*400*30/100000 = 224. A larger speed yields fewer steps per frame, so
      // scrolling slows until it stops.
      if (this.scrollSpeedX != 0) {
         this.scrollRemainderX = (int)((long)this.scrollRemainderX + 100L * GameUtils.frameDelta);
         if (this.scrollRemainderX >= this.scrollSpeedX) {
            moveX = this.scrollRemainderX / this.scrollSpeedX;
            this.scrollRemainderX %= this.scrollSpeedX;
         }

         this.scrollSpeedX = (int)((long)this.scrollSpeedX + (long)this.scrollSpeedX * 400L * GameUtils.frameDelta / 100000L);
         if (Math.abs(this.scrollSpeedX) >= 5000) {
            this.scrollSpeedX = 0;
         }
      }

      if (this.scrollSpeedY != 0) {
         this.scrollRemainderY = (int)((long)this.scrollRemainderY + 100L * GameUtils.frameDelta);
         if (this.scrollRemainderY >= this.scrollSpeedY) {
            moveY = this.scrollRemainderY / this.scrollSpeedY;
            this.scrollRemainderY %= this.scrollSpeedY;
         }

         this.scrollSpeedY = (int)((long)this.scrollSpeedY + (long)this.scrollSpeedY * 400L * GameUtils.frameDelta / 100000L);
         if (Math.abs(this.scrollSpeedY) >= 5000) {
            this.scrollSpeedY = 0;
         }
      }

      // Only the owner receives the step counts, and only when at least one step happened.
      if ((moveX != 0 || moveY != 0) && this.owner != null) {
         this.owner.onSizeChanged(this, moveX, moveY);
      }

   }

   /**
    * Moving means the target differs from the live positionY, whether or not an animation was
    * started.
    */
   public final boolean isYAnimating() {
      if (this.yAnimation.target != this.positionY) {
         return true;
      } else {
         return false;
      }
   }

   public final void animateY(int fromY, int toY, long duration) {
      this.startAnimateY(fromY, toY, duration, 0L);
   }

   /**
    * current works out to fromY and scaledDuration to duration, at least 1. If fromY equals toY,
    * completion fires at once and position is untouched. Otherwise position jumps to fromY, the
    * interpolator starts, and onYChanged reports delta 0.
    */
   private void startAnimateY(int fromY, int toY, long duration, long unusedDelay) {
      int current = (int)(0L * (long)(toY - fromY) / 10000L + (long)fromY);
      long scaledDuration;
      if ((scaledDuration = 10000L * duration / 10000L) <= 0L) {
         scaledDuration = 1L;
      }

      if (current == toY) {
         this.notifyYDone();
      } else {
         this.positionY = current;
         this.drawY = this.positionY + this.paddingTop;
         this.yAnimation.init(current, toY, scaledDuration);
         if (this.listener != null) {
            this.listener.onYChanged(this, 0);
         }

         if (this.owner != null) {
            this.owner.onYChanged(this, 0);
         }

      }
   }

   /**
    * Finishes a running y animation at once: the value jumps to the target, and applyY moves the
    * position and fires completion.
    */
   public final void snapY() {
      if (this.isYAnimating()) {
         this.yAnimation.value = this.yAnimation.target;
         this.applyY();
      }

   }

   public final void syncY() {
      this.yAnimation.setValue(this.positionY);
   }

   public final boolean isXAnimating() {
      if (this.xAnimation.target != this.positionX) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Same as animateY for x, except that each start reports onXSettled instead of a delta.
    */
   public final void animateX(int fromX, int toX, long duration) {
      this.startAnimateX(fromX, toX, duration, 0L);
   }

   private void startAnimateX(int fromX, int toX, long duration, long unusedDelay) {
      int current = (int)(0L * (long)(toX - fromX) / 10000L + (long)fromX);
      long scaledDuration;
      if ((scaledDuration = 10000L * duration / 10000L) <= 0L) {
         scaledDuration = 1L;
      }

      if (current == toX) {
         this.notifyXDone();
      } else {
         this.positionX = current;
         this.drawX = this.positionX + this.paddingLeft;
         this.xAnimation.init(current, toX, scaledDuration);
         if (this.listener != null) {
            this.listener.onXSettled(this);
         }

         if (this.owner != null) {
            this.owner.onXSettled(this);
         }

      }
   }

   public final void syncX() {
      this.xAnimation.setValue(this.positionX);
   }

   /**
    * Copies the interpolator value into positionY and drawY, reports the delta to listener then
    * owner, and fires notifyYDone once the target is reached.
    */
   private void applyY() {
      int oldY = this.positionY;
      this.positionY = this.yAnimation.value;
      this.drawY = this.positionY + this.paddingTop;
      if (this.listener != null) {
         this.listener.onYChanged(this, this.positionY - oldY);
      }

      if (this.owner != null) {
         this.owner.onYChanged(this, this.positionY - oldY);
      }

      if (this.yAnimation.value == this.yAnimation.target) {
         this.notifyYDone();
      }

   }

   /**
    * Completion of a y animation, reported through onDetached, listener first.
    */
   private void notifyYDone() {
      if (this.listener != null) {
         this.listener.onDetached(this);
      }

      if (this.owner != null) {
         this.owner.onDetached(this);
      }

   }

   /**
    * Completion of an x animation, reported through onYSettled, listener first.
    */
   private void notifyXDone() {
      if (this.listener != null) {
         this.listener.onYSettled(this);
      }

      if (this.owner != null) {
         this.owner.onYSettled(this);
      }

   }

   /**
    * Interpolators are built first because layout and update read them. Clipping is on and caching
    * as given; positions and sizes stay zero until layout runs.
    */
   public Widget(WidgetListener ownerListener, WidgetHost widgetHost, int initPriority, int initTarget, boolean cache) {
      this.xAnimation = new Interpolator();
      this.yAnimation = new Interpolator();
      this.heightAnimation = new Interpolator();
      this.widthAnimation = new Interpolator();
      this.scrollSpeedX = 0;
      this.scrollRemainderX = 0;
      this.scrollSpeedY = 0;
      this.scrollRemainderY = 0;
      this.selectedIndex = -1;
      this.weight = 0;
      this.focused = false;
      this.enabled = true;
      this.focusable = true;
      this.transparent = false;
      this.owner = ownerListener;
      this.host = widgetHost;
      this.priority = initPriority;
      this.target = initTarget;
      this.dirty = false;
      this.cacheable = cache;
      this.clipped = true;
      this.layoutValid = false;
   }

   /**
    * Caching and clipping are both off.
    */
   public Widget(WidgetListener ownerListener, WidgetHost widgetHost, int initPriority, int initTarget, boolean cache, boolean clip) {
      this.xAnimation = new Interpolator();
      this.yAnimation = new Interpolator();
      this.heightAnimation = new Interpolator();
      this.widthAnimation = new Interpolator();
      this.scrollSpeedX = 0;
      this.scrollRemainderX = 0;
      this.scrollSpeedY = 0;
      this.scrollRemainderY = 0;
      this.selectedIndex = -1;
      this.weight = 0;
      this.focused = false;
      this.enabled = true;
      this.focusable = true;
      this.transparent = false;
      this.owner = ownerListener;
      this.host = widgetHost;
      this.priority = initPriority;
      this.target = initTarget;
      this.dirty = false;
      this.cacheable = false;
      this.clipped = false;
      this.layoutValid = false;
   }

   /**
    * As the previous constructor, plus the transparent flag from the argument.
    */
   public Widget(WidgetListener ownerListener, WidgetHost widgetHost, int initPriority, int initTarget, boolean cache, boolean clip, boolean isTransparent) {
      this.xAnimation = new Interpolator();
      this.yAnimation = new Interpolator();
      this.heightAnimation = new Interpolator();
      this.widthAnimation = new Interpolator();
      this.scrollSpeedX = 0;
      this.scrollRemainderX = 0;
      this.scrollSpeedY = 0;
      this.scrollRemainderY = 0;
      this.selectedIndex = -1;
      this.weight = 0;
      this.focused = false;
      this.enabled = true;
      this.focusable = true;
      this.transparent = false;
      this.owner = ownerListener;
      this.host = widgetHost;
      this.priority = initPriority;
      this.target = initTarget;
      this.dirty = false;
      this.cacheable = false;
      this.clipped = false;
      this.layoutValid = false;
      this.transparent = isTransparent;
   }

   /**
    * Clipping on, caching off, then an immediate layout: vertical code 5 with no offset,
    * horizontal size taken as the full width; the host must already accept layout callbacks.
    */
   public Widget(WidgetListener ownerListener, WidgetHost widgetHost, int initPriority, int initTarget, boolean cache, int refX, int refY, int alignX, int offsetX, int alignY, int offsetY, int modeX, int sizeX, int modeY, int sizeY) {
      this.xAnimation = new Interpolator();
      this.yAnimation = new Interpolator();
      this.heightAnimation = new Interpolator();
      this.widthAnimation = new Interpolator();
      this.scrollSpeedX = 0;
      this.scrollRemainderX = 0;
      this.scrollSpeedY = 0;
      this.scrollRemainderY = 0;
      this.selectedIndex = -1;
      this.weight = 0;
      this.focused = false;
      this.enabled = true;
      this.focusable = true;
      this.transparent = false;
      this.owner = ownerListener;
      this.host = widgetHost;
      this.priority = initPriority;
      this.target = initTarget;
      this.dirty = false;
      this.cacheable = false;
      this.clipped = true;
      this.layoutValid = false;
      this.layout(refX, refY, alignX, 0, 5, 0, 1, sizeX, 0, sizeY);
   }

   /**
    * Priority 99 and target 0 are fixed; the layout places the box at 0, 0 with padding added to
    * both sizes.
    */
   public Widget(WidgetListener ownerListener, WidgetHost widgetHost, int ignoredPriority, int ignoredTarget, boolean cache, boolean clip, int refX, int refY, int alignX, int offsetX, int alignY, int offsetY, int modeX, int sizeX, int modeY, int sizeY) {
      this.xAnimation = new Interpolator();
      this.yAnimation = new Interpolator();
      this.heightAnimation = new Interpolator();
      this.widthAnimation = new Interpolator();
      this.scrollSpeedX = 0;
      this.scrollRemainderX = 0;
      this.scrollSpeedY = 0;
      this.scrollRemainderY = 0;
      this.selectedIndex = -1;
      this.weight = 0;
      this.focused = false;
      this.enabled = true;
      this.focusable = true;
      this.transparent = false;
      this.owner = ownerListener;
      this.host = widgetHost;
      this.priority = 99;
      this.target = 0;
      this.dirty = false;
      this.cacheable = false;
      this.clipped = false;
      this.layoutValid = false;
      this.layout(refX, refY, 0, 0, 4, 0, 0, sizeX, 0, sizeY);
   }
}
