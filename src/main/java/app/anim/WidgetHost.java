/*
 * Hooks a Widget calls around each layout pass, before drawing content (also on its offscreen
 * painter), and around painting.
 */
package app.anim;

import javax.graphics.render.Painter;

public interface WidgetHost {
   void onLayoutBegin(Widget widget);

   void onLayoutEnd(Widget widget);

   void onPaintBefore(Widget widget, Painter painter);

   void onPaintOverlay(Widget widget, Painter painter);

   void onPaintAfter(Widget widget, Painter painter);
}
