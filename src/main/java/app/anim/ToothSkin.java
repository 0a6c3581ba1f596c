/*
 * Skins widgets by a numeric target code: a static loader reads the interface sprites and records
 * their sizes, and the WidgetHost callbacks use those sizes to set padding, enforce a minimum
 * height, fill backgrounds, draw frames, and stamp tooth and snake decorations. All textures and
 * sizes are static and shared through the single INSTANCE, so loadTextures must run before any
 * layout or paint. Until then every sprite is null and every tooth size is zero. For targets 1 to
 * 5, the padding chosen in onLayoutBegin and possibly grown in onLayoutEnd is read back by the
 * paint callbacks to place their fill, frame and tooth.
 */
package app.anim;

import java.util.Vector;
import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

public final class ToothSkin implements WidgetHost {
  /**
   * The tooth sprite's width sets side padding, its height sets the minimum widget height in
   * onLayoutEnd, and both place the corner tooth in onPaintAfter.
   */
  private static Sprite toothTexture;
  private static int toothWidth;
  private static int toothHeight;
  /**
   * Like every tooth size, these stay zero until loadTextures runs, because the static block below
   * never sets them.
   */
  public static Sprite toothCornerTexture;
  public static int toothCornerWidth;
  public static int toothCornerHeight;
  public static Sprite toothBorderTexture;
  public static int toothBorderWidth;
  public static int toothBorderHeight;
  public static Sprite toothCornerSelectTexture;
  public static int toothCornerSelectWidth;
  public static int toothCornerSelectHeight;
  public static Sprite toothBorderSelectTexture;
  public static int toothBorderSelectWidth;
  public static int toothBorderSelectHeight;
  public static Sprite toothCornerPressTexture;
  public static int toothCornerPressWidth;
  public static int toothCornerPressHeight;
  public static Sprite toothArrowPressTexture;
  public static int toothArrowPressWidth;
  public static int toothArrowPressHeight;
  public static Sprite toothBorderPressTexture;
  public static int toothBorderPressWidth;
  public static int toothBorderPressHeight;
  private static Sprite windowClawCornerTopTexture;
  private static Sprite windowClawCornerTexture;
  private static Sprite windowClawBorderTexture;
  private static Sprite windowSnakeCornerTexture;
  private static Sprite windowSnakeBorderTexture;
  private static Sprite windowSnakeTopTexture;
  private static Sprite windowSnakeBottomTexture;
  /**
   * These insets and pads are fixed constants that loadTextures never touches, while the window
   * width and height fields are overwritten with real sprite sizes; the static defaults only
   * matter before loading, or for the snake top and bottom when loading skips them.
   */
  private static int clawCornerInset;
  private static int windowClawCornerTopWidth;
  private static int windowClawCornerTopHeight;
  private static int windowClawCornerWidth;
  public static int clawBorderPad;
  public static int clawBorderInset;
  private static int windowClawCornerHeight;
  private static int windowClawBorderWidth;
  private static int windowClawBorderHeight;
  private static int snakeCornerInset;
  private static int snakeCornerPad;
  private static int windowSnakeCornerWidth;
  private static int windowSnakeCornerHeight;
  public static int windowSnakeBorderWidth;
  private static int windowSnakeBorderHeight;
  public static int snakeTopInset;
  public static int snakeTopPad;
  private static int windowSnakeTopWidth;
  public static int windowSnakeTopHeight;
  private static int snakeBottomInset;
  public static int snakeBottomPad;
  private static int windowSnakeBottomWidth;
  public static int windowSnakeBottomHeight;
  /**
   * Holds no state of its own, so every widget skinned through it reads the same static textures
   * and sizes.
   */
  public static ToothSkin INSTANCE;
  /**
   * When false, onPaintAfter skips the snake top and bottom sprites entirely, and loadTextures
   * does not load them.
   */
  private static boolean snakeWindowEnabled;
  
  static {
    clawCornerInset = 12;
    windowClawCornerTopWidth = 8;
    windowClawCornerTopHeight = 8;
    windowClawCornerWidth = 8;
    clawBorderPad = 8;
    clawBorderInset = 8;
    windowClawCornerHeight = 8;
    windowClawBorderWidth = 8;
    windowClawBorderHeight = 12;
    snakeCornerInset = 8;
    snakeCornerPad = 8;
    windowSnakeCornerWidth = 8;
    windowSnakeCornerHeight = 8;
    windowSnakeBorderWidth = 8;
    windowSnakeBorderHeight = 12;
    // With these defaults, inset equals width, so each top sprite sits wholly outside the frame
    // horizontally: the left copy ends at drawX and the right copy starts at drawX plus clipWidth.
    snakeTopInset = 41;
    snakeTopPad = 13;
    windowSnakeTopWidth = 41;
    windowSnakeTopHeight = 13;
    snakeBottomInset = 20;
    snakeBottomPad = 8;
    windowSnakeBottomWidth = 20;
    windowSnakeBottomHeight = 8;
    INSTANCE = new ToothSkin();
    snakeWindowEnabled = true;
  }
  
  /**
   * Loads each sprite from a fixed resource path and copies its width and height into the matching
   * fields, overwriting the static defaults. Calling it again reloads everything; with false, only
   * the flag changes for the snake top and bottom, whose fields keep whatever an earlier call or
   * the defaults left.
   */
  public static void loadTextures(boolean enableSnakeShirks) {
    snakeWindowEnabled = enableSnakeShirks;
    toothTexture = Sprite.loadFromPath("/Data/All/itrfc/tooth.png");
    toothWidth = toothTexture.getWidth();
    toothHeight = toothTexture.getHeight();
    toothCornerTexture = Sprite.loadFromPath("/Data/All/itrfc/tooth_corner.png");
    toothCornerWidth = toothCornerTexture.getWidth();
    toothCornerHeight = toothCornerTexture.getHeight();
    toothBorderTexture = Sprite.loadFromPath("/Data/All/itrfc/tooth_border.png");
    toothBorderWidth = toothBorderTexture.getWidth();
    toothBorderHeight = toothBorderTexture.getHeight();
    toothCornerSelectTexture = Sprite.loadFromPath("/Data/All/itrfc/tooth_corner_select.png");
    toothCornerSelectWidth = toothCornerSelectTexture.getWidth();
    toothCornerSelectHeight = toothCornerSelectTexture.getHeight();
    toothBorderSelectTexture = Sprite.loadFromPath("/Data/All/itrfc/tooth_border_select.png");
    toothBorderSelectWidth = toothBorderSelectTexture.getWidth();
    toothBorderSelectHeight = toothBorderSelectTexture.getHeight();
    toothCornerPressTexture = Sprite.loadFromPath("/Data/All/itrfc/tooth_corner_press.png");
    toothCornerPressWidth = toothCornerPressTexture.getWidth();
    toothCornerPressHeight = toothCornerPressTexture.getHeight();
    toothArrowPressTexture = Sprite.loadFromPath("/Data/All/itrfc/tooth_arrow_press.png");
    toothArrowPressWidth = toothArrowPressTexture.getWidth();
    toothArrowPressHeight = toothArrowPressTexture.getHeight();
    toothBorderPressTexture = Sprite.loadFromPath("/Data/All/itrfc/tooth_border_press.png");
    toothBorderPressWidth = toothBorderPressTexture.getWidth();
    toothBorderPressHeight = toothBorderPressTexture.getHeight();
    windowClawCornerTopTexture = Sprite.loadFromPath("/Data/All/itrfc/window_claw_corner_top.png");
    windowClawCornerTopWidth = windowClawCornerTopTexture.getWidth();
    windowClawCornerTopHeight = windowClawCornerTopTexture.getHeight();
    windowClawCornerTexture = Sprite.loadFromPath("/Data/All/itrfc/window_claw_corner.png");
    windowClawCornerWidth = windowClawCornerTexture.getWidth();
    windowClawCornerHeight = windowClawCornerTexture.getHeight();
    windowClawBorderTexture = Sprite.loadFromPath("/Data/All/itrfc/window_claw_border.png");
    windowClawBorderWidth = windowClawBorderTexture.getWidth();
    windowClawBorderHeight = windowClawBorderTexture.getHeight();
    windowSnakeCornerTexture = Sprite.loadFromPath("/Data/All/itrfc/window_snake_corner.png");
    windowSnakeCornerWidth = windowSnakeCornerTexture.getWidth();
    windowSnakeCornerHeight = windowSnakeCornerTexture.getHeight();
    windowSnakeBorderTexture = Sprite.loadFromPath("/Data/All/itrfc/window_snake_border.png");
    windowSnakeBorderWidth = windowSnakeBorderTexture.getWidth();
    windowSnakeBorderHeight = windowSnakeBorderTexture.getHeight();
    // Only the snake top and bottom depend on the flag; all other sprites load on every call.
    if (enableSnakeShirks) {
      windowSnakeTopTexture = Sprite.loadFromPath("/Data/All/itrfc/window_snake_top.png");
      windowSnakeTopWidth = windowSnakeTopTexture.getWidth();
      windowSnakeTopHeight = windowSnakeTopTexture.getHeight();
      windowSnakeBottomTexture = Sprite.loadFromPath("/Data/All/itrfc/window_snake_bottom.png");
      windowSnakeBottomWidth = windowSnakeBottomTexture.getWidth();
      windowSnakeBottomHeight = windowSnakeBottomTexture.getHeight();
    }
  }
  
  /**
   * Appends all fifteen texture fields to the caller's vector in a fixed order; a field that has
   * not been loaded goes in as a null element.
   */
  public static void collectTextures(Vector output) {
    output.addElement(toothTexture);
    output.addElement(toothCornerTexture);
    output.addElement(toothBorderTexture);
    output.addElement(toothCornerSelectTexture);
    output.addElement(toothBorderSelectTexture);
    output.addElement(toothCornerPressTexture);
    output.addElement(toothArrowPressTexture);
    output.addElement(toothBorderPressTexture);
    output.addElement(windowClawCornerTopTexture);
    output.addElement(windowClawCornerTexture);
    output.addElement(windowClawBorderTexture);
    output.addElement(windowSnakeCornerTexture);
    output.addElement(windowSnakeBorderTexture);
    output.addElement(windowSnakeTopTexture);
    output.addElement(windowSnakeBottomTexture);
  }
  
  /**
   * Writes all four paddings for every target, so no value from an earlier layout survives; codes
   * 0, 12 and any unlisted code get zero on all sides. Tooth targets 1 to 5 reserve toothWidth on
   * each side that carries a tooth and toothBorderWidth on the other sides and the top.
   */
  @Override
  public final void onLayoutBegin(Widget self) {
    switch (self.target) {
      case 0:
        self.paddingBottom = 0;
        self.paddingTop = 0;
        self.paddingRight = 0;
        self.paddingLeft = 0;
        break;
      // The tooth sits on the left, matching the bottom-left tooth drawn in onPaintAfter; the
      // bottom is left unpadded, as for 2 and 3.
      case 1:
        self.paddingBottom = 0;
        self.paddingTop = toothBorderWidth;
        self.paddingRight = toothBorderWidth;
        self.paddingLeft = toothWidth;
        break;
      // Mirror of target 1: the tooth side is on the right.
      case 2:
        self.paddingBottom = 0;
        self.paddingTop = toothBorderWidth;
        self.paddingRight = toothWidth;
        self.paddingLeft = toothBorderWidth;
        break;
      // Teeth on both sides, so both sides reserve the full toothWidth.
      case 3:
        self.paddingBottom = 0;
        self.paddingTop = toothBorderWidth;
        self.paddingRight = toothWidth;
        self.paddingLeft = toothWidth;
        break;
      // Like targets 1 and 2 but with bottom padding as well, matching the closed frame these two
      // get in onPaintOverlay.
      case 4:
        self.paddingBottom = toothBorderWidth;
        self.paddingTop = toothBorderWidth;
        self.paddingRight = toothBorderWidth;
        self.paddingLeft = toothWidth;
        break;
      case 5:
        self.paddingBottom = toothBorderWidth;
        self.paddingTop = toothBorderWidth;
        self.paddingRight = toothWidth;
        self.paddingLeft = toothBorderWidth;
        break;
      // The claw paddings come from the fixed constants, not from sprite sizes: clawBorderInset on
      // top and bottom, clawBorderPad on the sides.
      case 7:
        self.paddingBottom = clawBorderInset;
        self.paddingTop = clawBorderInset;
        self.paddingRight = clawBorderPad;
        self.paddingLeft = clawBorderPad;
        break;
      // Each side takes the larger of the decoration's reach and the border width; with the
      // defaults, bottom is max(8, 8) = 8, top is max(13, 8) = 13, and each side is max(41,
      // max(20, 8)) = 41.
      case 6:
        self.paddingBottom = Math.max(snakeBottomPad, windowSnakeBorderWidth);
        self.paddingTop = Math.max(snakeTopPad, windowSnakeBorderWidth);
        self.paddingRight = Math.max(snakeTopInset, Math.max(snakeBottomInset, windowSnakeBorderWidth));
        self.paddingLeft = Math.max(snakeTopInset, Math.max(snakeBottomInset, windowSnakeBorderWidth));
        break;
      case 8:
        self.paddingBottom = toothBorderWidth;
        self.paddingTop = toothBorderWidth;
        self.paddingRight = toothBorderWidth;
        self.paddingLeft = toothBorderWidth;
        break;
      // Same as target 7 except the top uses clawCornerInset, 12 against 8, leaving room for the
      // taller top corner drawn by drawWindow.
      case 9:
        self.paddingBottom = clawBorderInset;
        self.paddingTop = clawCornerInset;
        self.paddingRight = clawBorderPad;
        self.paddingLeft = clawBorderPad;
        break;
      // Targets 10 and 11 pad equally on all sides by the width of the select or press border
      // sprite.
      case 10:
        self.paddingBottom = toothBorderSelectWidth;
        self.paddingTop = toothBorderSelectWidth;
        self.paddingRight = toothBorderSelectWidth;
        self.paddingLeft = toothBorderSelectWidth;
        break;
      case 11:
        self.paddingBottom = toothBorderPressWidth;
        self.paddingTop = toothBorderPressWidth;
        self.paddingRight = toothBorderPressWidth;
        self.paddingLeft = toothBorderPressWidth;
        break;
      default:
        self.paddingBottom = 0;
        self.paddingTop = 0;
        self.paddingRight = 0;
        self.paddingLeft = 0;
        break;
    }
  }
  
  /**
   * For tooth targets, grows a widget shorter than the tooth sprite and adds the difference to
   * paddingTop, so the content height stays the same and the extra space goes above it. For
   * example, height 10, toothHeight 16 and paddingTop 5 become height 16 and paddingTop 11, and
   * the content height stays at 5.
   */
  @Override
  public final void onLayoutEnd(Widget self) {
    switch(self.target) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        if(self.height < toothHeight) {
          self.paddingTop = self.paddingTop + (toothHeight -
          self.height);
          self.height = toothHeight;
        }
        break;
    }
  }
  
  /**
   * Picks a fill color per target, then fills the clip rectangle. Targets 1 to 5, 0 and any
   * unlisted code return before the fill, so nothing is painted for them here.
   */
  @Override
  public final void onPaintBefore(Widget self, Painter p) {
    switch(self.target) {
      case 12: {
        // Target 12 is filled only when weight is 1; otherwise the method returns without
        // painting.
        if(self.weight == 1) {
          p.setColor(4210752);
          break;
        }
        return;
      }
      case 8: {
        p.setColor(colorFor(self));
        break;
      }
      case 10:
        // A non-negative selectedIndex is used directly as the fill color; a negative one falls
        // back to a fixed color that differs by target.
        p.setColor(self.selectedIndex >= 0 ? self.selectedIndex : 4539700);
        break;
      case 11:
        p.setColor(self.selectedIndex >= 0 ? self.selectedIndex : 2119968);
        break;
      case 7:
      case 9:
      case 6:
        p.setColor(self.selectedIndex >= 0 ? self.selectedIndex : 263172);
        break;
      default:
        return;
    }
    // The fill starts at 0,0, whereas the overlay frames for the same targets are drawn from drawX
    // and drawY.
    p.fillRect(0, 0, self.clipWidth, self.clipHeight);
  }
  
  /**
   * Targets 6 to 11 are framed around the clip rectangle at drawX and drawY. Targets 1 to 5 work
   * instead in positionX and positionY, using the padding from layout to fill the content band and
   * frame it inset from the sides. Any other target draws nothing.
   */
  @Override
  public final void onPaintOverlay(Widget self, Painter p) {
    switch(self.target) {
      case 6:
        // The snake frame passes snakeCornerInset and snakeCornerPad in the two slots where the
        // tooth frames pass the border width twice.
        Widget.drawFrameSimple(p, self.drawX, self.drawY, self.clipWidth, self.clipHeight, windowSnakeCornerTexture, windowSnakeBorderTexture, windowSnakeCornerWidth, windowSnakeCornerHeight, snakeCornerInset, snakeCornerPad, windowSnakeBorderWidth, windowSnakeBorderHeight);
        break;
      case 10:
        Widget.drawFrameSimple(p, self.drawX, self.drawY, self.clipWidth, self.clipHeight, toothCornerSelectTexture, toothBorderSelectTexture, toothCornerSelectWidth, toothCornerSelectHeight, toothBorderSelectWidth, toothBorderSelectWidth, toothBorderSelectWidth, toothBorderSelectHeight);
        break;
      case 11:
        Widget.drawFrameSimple(p, self.drawX, self.drawY, self.clipWidth, self.clipHeight, toothCornerPressTexture, toothBorderPressTexture, toothCornerPressWidth, toothCornerPressHeight, toothBorderPressWidth, toothBorderPressWidth, toothBorderPressWidth, toothBorderPressHeight);
        break;
      case 1:
      case 2:
      case 3: {
        // sides carrying a tooth get 3 extra pixels of inset
        int leftInset = toothBorderWidth + (self.target == 1 || self.target == 3 ? 3 : 0);
        // With a toothBorderWidth of 5, target 1 gets leftInset 8 and rightInset 5, target 2 the
        // reverse, and target 3 gets 8 on both sides.
        int rightInset = toothBorderWidth + (self.target == 2 || self.target == 3 ? 3 : 0);
        p.setColor(colorFor(self));
        // The fill spans the full width but only the rows from paddingTop down; for example, with
        // positionY 100, height 16, paddingTop 11 and paddingBottom 0, it covers 5 rows starting
        // at y 111.
        p.fillRect(self.positionX, self.positionY + self.paddingTop, self.width, self.height - self.paddingTop - self.paddingBottom);
        // The frame covers the same band narrowed by the insets and draws it with its last edge
        // flag off, whereas targets 4 and 5 use the full drawFrameSimple call.
        Widget.drawFrameEdges(p, self.positionX + leftInset, self.positionY + self.paddingTop, self.width - leftInset - rightInset, self.height - self.paddingTop - self.paddingBottom, toothCornerTexture, toothBorderTexture, toothCornerWidth, toothCornerHeight, toothBorderWidth, toothBorderWidth, toothBorderWidth, toothBorderHeight, true, true, true, false);
        break;
      }
      case 4:
      case 5: {
        int leftInset = toothBorderWidth + (self.target == 4 ? 3 : 0);
        int rightInset = toothBorderWidth + (self.target == 5 ? 3 : 0);
        p.setColor(colorFor(self));
        // Unlike targets 1 to 3, the fill here is narrowed by the insets too, and the band also
        // gives up the bottom padding that layout sets for targets 4 and 5.
        p.fillRect(self.positionX + leftInset, self.positionY + self.paddingTop, self.width - leftInset - rightInset, self.height - self.paddingTop - self.paddingBottom);
        Widget.drawFrameSimple(p, self.positionX + leftInset, self.positionY + self.paddingTop, self.width - leftInset - rightInset, self.height - self.paddingTop - self.paddingBottom, toothCornerTexture, toothBorderTexture, toothCornerWidth, toothCornerHeight, toothBorderWidth, toothBorderWidth, toothBorderWidth, toothBorderHeight);
        break;
      }
      case 8:
        Widget.drawFrameSimple(p, self.drawX, self.drawY, self.clipWidth, self.clipHeight, toothCornerTexture, toothBorderTexture, toothCornerWidth, toothCornerHeight, toothBorderWidth, toothBorderWidth, toothBorderWidth, toothBorderHeight);
        break;
      case 9:
        // Only target 9 uses drawWindow with the separate top-corner sprite, passing all four edge
        // flags true and -1 as the last argument.
        Widget.drawWindow(p, self.drawX, self.drawY, self.clipWidth, self.clipHeight, windowClawCornerTopTexture, windowClawCornerTexture, windowClawBorderTexture, windowClawCornerTopWidth, windowClawCornerWidth, windowClawCornerTopHeight, windowClawCornerHeight, clawBorderPad, clawCornerInset, clawBorderInset, windowClawBorderWidth, windowClawBorderHeight, true, true, true, true, -1);
        break;
      case 7:
        // Target 7 uses the same claw corner and border sprites as target 9 but without the
        // top-corner sprite, matching its equal top and bottom padding.
        Widget.drawFrameSimple(p, self.drawX, self.drawY, self.clipWidth, self.clipHeight, windowClawCornerTexture, windowClawBorderTexture, windowClawCornerWidth, windowClawCornerHeight, clawBorderPad, clawBorderInset, windowClawBorderWidth, windowClawBorderHeight);
        break;
    }
  }
  
  // Dimmed gray when weight is 1, otherwise the widget's own color if set.
  private static int colorFor(Widget widget) {
    // For example, weight 0 with selectedIndex -1 gives 0x040404, and weight 0 with selectedIndex
    // 255 gives 255.
    return widget.weight == 1 ? 0x404040 : (widget.selectedIndex >= 0 ? widget.selectedIndex : 0x040404);
  }
  
  /**
   * Stamps the tooth sprite at the bottom corner or corners of the widget's position box and, for
   * target 6, the optional snake sprites that overhang the clip rectangle.
   */
  @Override
  public final void onPaintAfter(Widget self, Painter p) {
    switch (self.target) {
      case 4:
      case 1:
        // The tooth's bottom edge lines up with the widget's bottom; because onLayoutEnd keeps
        // height at or above toothHeight, the tooth never starts above positionY.
        p.drawAligned(toothTexture, self.positionX, self.positionY + self.height - toothHeight, 0);
        break;
      case 5:
      case 2:
        // The right-side tooth is the same sprite drawn with transform code 2 at the right edge
        // minus toothWidth; the right-hand snake copies use the same code.
        p.drawTransformed(toothTexture, 0, 0, toothWidth, toothHeight, 2, self.positionX + self.width - toothWidth, self.positionY + self.height - toothHeight);
        break;
      case 3:
        p.drawAligned(toothTexture, self.positionX, self.positionY + self.height - toothHeight, 0);
        p.drawTransformed(toothTexture, 0, 0, toothWidth, toothHeight, 2, self.positionX + self.width - toothWidth, self.positionY + self.height - toothHeight);
        break;
      case 6:
        if (snakeWindowEnabled) {
          // The top pair needs a clip at least as tall as the part of the sprite below drawY; with
          // the defaults of 13 and 13, that is zero, so it is always drawn.
          if (windowSnakeTopHeight - snakeTopPad <= self.clipHeight) {
            p.drawTransformed(windowSnakeTopTexture, 0, 0, windowSnakeTopWidth, windowSnakeTopHeight, 0, self.drawX - snakeTopInset, self.drawY - snakeTopPad);
            // The right copy starts (width minus inset) left of the clip's right edge, so it
            // overhangs that edge by snakeTopInset, just as the left copy overhangs the left edge.
            p.drawTransformed(windowSnakeTopTexture, 0, 0, windowSnakeTopWidth, windowSnakeTopHeight, 2, self.drawX + self.clipWidth - (windowSnakeTopWidth - snakeTopInset), self.drawY - snakeTopPad);
          }
          // The bottom pair is drawn only if, below the top pair's visible part, the clip still
          // has snakeBottomPad rows; with the defaults, that means clipHeight must be at least 8.
          if (self.clipHeight - (windowSnakeTopHeight - snakeTopPad) >= snakeBottomPad) {
            // Each bottom sprite's top sits snakeBottomPad rows above the clip bottom, and the
            // copies overhang the sides by snakeBottomInset, just as the top pair does.
            p.drawTransformed(windowSnakeBottomTexture, 0, 0, windowSnakeBottomWidth, windowSnakeBottomHeight, 0, self.drawX - snakeBottomInset, self.drawY + self.clipHeight - snakeBottomPad);
            p.drawTransformed(windowSnakeBottomTexture, 0, 0, windowSnakeBottomWidth, windowSnakeBottomHeight, 2, self.drawX + self.clipWidth - (windowSnakeBottomWidth - snakeBottomInset), self.drawY + self.clipHeight - snakeBottomPad);
          }
        }
        break;
    }
  }
}
