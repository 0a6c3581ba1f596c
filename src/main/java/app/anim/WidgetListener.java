/*
 * Callbacks a Widget sends to its owner and listener. In Widget, paint uses the two paint methods;
 * update and the animation methods report position, size and completion through the settle, change
 * and detach methods, and only the owner receives scroll steps via onSizeChanged.
 */
package app.anim;

import javax.graphics.render.Painter;

public interface WidgetListener {
   void onPaintBackground(Widget widget, Painter painter);

   void onPaintForeground(Widget widget, Painter painter);

   void onChanged(Widget widget);

   void onScrolled(Widget widget, int x, int y);

   void onScrollEnd(Widget widget, int x, int y, boolean flag);

   void onBoundsChanged(Widget widget, int x, int y, int w, int h);

   void onSizeChanged(Widget widget, int deltaWidth, int deltaHeight);

   void onMoved(Widget widget, int deltaX, int deltaY);

   void onShown(Widget widget);

   void onHidden(Widget widget);

   void onInsetsChanged(Widget widget, int horizontal, int vertical);

   void onWidthChanged(Widget widget, int delta);

   void onHeightChanged(Widget widget, int delta);

   void onXSettled(Widget widget);

   void onYSettled(Widget widget);

   void onYChanged(Widget widget, int deltaY);

   void onDetached(Widget widget);
}
