package app.anim;

import javax.graphics.render.s;

/**
 * Hooks the widget calls around layout and painting.
 */
public interface WidgetHost {
   void onLayoutBegin(Widget widget);

   /**
    * Width and height set here override the computed layout size.
    */
   void onLayoutEnd(Widget widget);

   void onPaintBefore(Widget widget, s painter);

   void onPaintOverlay(Widget widget, s painter);

   void onPaintAfter(Widget widget, s painter);
}
