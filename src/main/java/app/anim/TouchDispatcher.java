/*
 * Routes pointer press, drag and release events to a list of widgets keyed by priority, and
 * updates and paints the focusable ones each frame. Hit tests walk the list from the last-added
 * widget back to the first, and stop at the first opaque widget that contains the point. onPress
 * holds the widgets it hits, recorded by priority, and seeds position samples. onDrag turns motion
 * beyond a 5 px slop into per-step deltas for the held widgets and keeps recent samples. onRelease
 * derives a fling value from those samples, then reports either a tap or the end of the hold to
 * each held widget's owner. The pressed, lastX/lastY and dragging fields carry state from one call
 * to the next, so the calls are expected in press, drag, release order.
 */
package app.anim;

import com.platform.core.Scheduler;

import java.util.Enumeration;
import java.util.Vector;

import javax.graphics.render.Painter;

public final class TouchDispatcher {
    // Registered widgets; addWidget replaces any existing widget with the
    // same priority.
    private Vector widgets = new Vector();
    /**
     * True from onPress until the first move beyond the tap slop, or until onRelease; while it is
     * true the gesture can still end as a tap.
     */
    private boolean pressed = false;
    /**
     * Press point; later positions are measured against it for the slop, and the first drag delta
     * starts from it.
     */
    private int pressStartX = 0;
    private int pressStartY = 0;
    // Priorities of the widgets held by the current gesture.
    private Vector heldIds = new Vector();
    /**
     * Previous pointer position for drag deltas; -1 means there is no drag origin yet, as after a
     * release.
     */
    private int lastX = -1;
    private int lastY = -1;
    /**
     * Set once a drag delta has been applied; onRelease computes a fling only when it is set.
     */
    private boolean dragging = false;
    // Recent {coord, timeMs} samples for the drag inertia fling.
    private Vector xSamples = new Vector();
    private Vector ySamples = new Vector();
    /**
     * Last drag delta on each axis, kept to detect a reversal of direction.
     */
    private int lastDx = 0;
    private int lastDy = 0;

    /**
     * Calls update on every focusable widget, in the order the widgets were added.
     */
    public final void updateAll(int deltaTimeMs) {
        Enumeration it = this.widgets.elements();
        while (it.hasMoreElements()) {
            Widget wid = (Widget) it.nextElement();
            if (wid.focusable) wid.update();
        }
    }

    /**
     * Paints in insertion order, so later-added widgets paint over earlier ones; a widget must be
     * both enabled and focusable to be painted.
     */
    public final void drawAll(Painter g) {
        Enumeration it = this.widgets.elements();
        while (it.hasMoreElements()) {
            Widget wid = (Widget) it.nextElement();
            if (wid.enabled && wid.focusable) wid.paint(g);
        }
    }

    public final void clearWidgets() {
        this.widgets.removeAllElements();
    }

    /**
     * heldIds holds Integer objects, so each entry is unboxed and compared by value.
     */
    public final boolean isHeldId(int pid) {
        for (int i = 0; i < this.heldIds.size(); i++) {
            if (pid == ((Integer) this.heldIds.elementAt(i)).intValue()) return true;
        }
        return false;
    }

    /**
     * The scan runs backwards so that removeElementAt does not shift entries not yet visited. The
     * new widget goes to the end, which makes it the first one checked by hit tests.
     */
    public final void addWidget(Widget wid) {
        int p = wid.priority;
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            Widget w = (Widget) this.widgets.elementAt(i);
            if (w.priority == p) this.widgets.removeElementAt(i);
        }
        this.widgets.addElement(wid);
    }

    /**
     * Returns the first widget with this priority, or null. Held ids are resolved here, so a
     * removed widget is skipped and a replacement with the same priority is used instead.
     */
    public final Widget findWidgetById(int pid) {
        Enumeration it = this.widgets.elements();
        while (it.hasMoreElements()) {
            Widget wid = (Widget) it.nextElement();
            if (wid.priority == pid) return wid;
        }
        return null;
    }

    public final boolean onDrag(int x, int y) {
        boolean consumed = false;
        // From the topmost widget down: a transparent hit lets the pointer reach widgets beneath
        // it, and the first opaque hit stops the walk.
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            Widget wid = (Widget) this.widgets.elementAt(i);
            if (wid.focusable && !wid.focused && wid.contains(x, y)) {
                if (wid.owner != null) wid.owner.onScrollEnd(wid, x - wid.drawX, y - wid.drawY, false);
                consumed = true;
                if (!wid.transparent) break;
            }
        }
        Scheduler.cancel();
        // Movement within 5 px of the press point still counts as a tap.
        if (this.pressed && Math.abs(this.pressStartX - x) <= 5 && Math.abs(this.pressStartY - y) <= 5) {
            // Still within the slop, so no delta or sample is produced and the held widgets keep
            // their state.
            return consumed;
        }
        // The first move beyond the slop ends the tap: held widgets drop to weight 0 and their
        // owners get onHidden. The origin moves back to the press point so the first delta covers
        // the whole distance; pressing at (100,100) and dragging to (108,100) gives dx 8.
        if (this.pressed) {
            this.pressed = false;
            for (int hi = 0; hi < this.heldIds.size(); hi++) {
                int holdPid = ((Integer) this.heldIds.elementAt(hi)).intValue();
                Widget widget = findWidgetById(holdPid);
                if (widget != null) {
                    widget.weight = 0;
                    if (widget.owner != null) widget.owner.onHidden(widget);
                }
            }
            this.lastX = this.pressStartX;
            this.lastY = this.pressStartY;
        }
        // Without an origin, for example a drag after a release, the move only records its
        // position.
        if (!(this.lastX < 0 || this.lastY < 0)) {
            this.dragging = true;
            int dx = x - this.lastX;
            int dy = y - this.lastY;
            for (int hi2 = 0; hi2 < this.heldIds.size(); hi2++) {
                int holdPid2 = ((Integer) this.heldIds.elementAt(hi2)).intValue();
                Widget widget2 = findWidgetById(holdPid2);
                if (widget2 != null) {
                    widget2.resetScroll();
                    if (widget2.owner != null) widget2.owner.onBoundsChanged(widget2, dx, dy, x - widget2.drawX, y - widget2.drawY);
                }
                // A change of direction discards the older samples.
                if ((this.lastDx > 0 && dx < 0) || (this.lastDx < 0 && dx > 0)) this.xSamples.removeAllElements();
                if ((this.lastDy > 0 && dy < 0) || (this.lastDy < 0 && dy > 0)) this.ySamples.removeAllElements();
                this.lastDx = dx;
                this.lastDy = dy;
                this.xSamples.addElement(new long[]{x, System.currentTimeMillis()});
                this.ySamples.addElement(new long[]{y, System.currentTimeMillis()});
                // Each sample is {coordinate, ms}; each buffer keeps at most the 12 newest and
                // drops the oldest from index 0.
                if (this.xSamples.size() > 12) this.xSamples.removeElementAt(0);
                if (this.ySamples.size() > 12) this.ySamples.removeElementAt(0);
            }
        }
        // The current point becomes the origin for the next delta.
        this.lastX = x;
        this.lastY = y;
        return consumed;
    }

    /**
     * Starts a gesture: hit owners get onScrollEnd with true, any leftover hold is cleared, slop,
     * drag and sample state are reset, then focusable, unfocused widgets under the point are held
     * down to the first opaque one.
     */
    public final boolean onPress(int x, int y) {
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            Widget wid = (Widget) this.widgets.elementAt(i);
            if (wid.focusable && !wid.focused && wid.contains(x, y)) {
                if (wid.owner != null) wid.owner.onScrollEnd(wid, x - wid.drawX, y - wid.drawY, true);
                if (!wid.transparent) break;
            }
        }
        // A hold left over from a gesture that never got a release is cleared by zeroing those
        // widgets' weight.
        if (this.heldIds.size() > 0) {
            for (int i2 = 0; i2 < this.heldIds.size(); i2++) {
                Widget lastWidget = findWidgetById(((Integer) this.heldIds.elementAt(i2)).intValue());
                if (lastWidget != null) {
                    lastWidget.weight = 0;
                }
            }
            this.heldIds.removeAllElements();
        }
        this.dragging = false;
        this.pressed = true;
        this.pressStartX = x;
        this.pressStartY = y;
        this.heldIds.removeAllElements();
        this.lastDx = 0;
        this.lastDy = 0;
        this.xSamples.removeAllElements();
        this.ySamples.removeAllElements();
        long nowMs = System.currentTimeMillis();
        // The press point is the first sample, so a quick flick still has a reference inside
        // onRelease's 250 ms window.
        this.xSamples.addElement(new long[]{x, nowMs});
        this.ySamples.addElement(new long[]{y, nowMs});
        boolean consumed = false;
        int i3 = this.widgets.size() - 1;
        while (true) {
            if (i3 < 0) {
                break;
            }
            Widget wid = (Widget) this.widgets.elementAt(i3);
            if (wid.focusable && !wid.focused && wid.contains(x, y)) {
                // Weight 1 marks a held widget; each path that ends a hold (a drag past the slop,
                // a new press, a release) sets it back to 0.
                wid.weight = 1;
                // Stored as a boxed priority, so findWidgetById resolves it later.
                this.heldIds.addElement(wid.priority);
                wid.resetScroll();
                if (wid.owner != null) wid.owner.onMoved(wid, x - wid.drawX, y - wid.drawY);
                consumed = true;
                if (!wid.transparent) break;
            }
            i3--;
        }
        return consumed;
    }

    public final void onRelease(int x, int y) {
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            Widget wid = (Widget) this.widgets.elementAt(i);
            if (wid.focusable && !wid.focused && wid.contains(x, y)) {
                if (wid.owner != null) wid.owner.onShown(wid);
                if (!wid.transparent) break;
            }
        }
        for (int wi = 0; wi < this.heldIds.size(); wi++) {
            Widget widget = findWidgetById(((Integer) this.heldIds.elementAt(wi)).intValue());
            if (widget != null) widget.weight = 0;
        }
        // The held list is swapped for a new one before the fling and tap callbacks below, so
        // isHeldId already reports false during them.
        Vector releasedIds = this.heldIds;
        this.heldIds = new Vector();
        // A fling is computed only if the gesture dragged and held at least one widget.
        if (this.dragging && releasedIds.size() > 0) {
            int scrollX = 0;
            int scrollY = 0;
            long nowMs2 = System.currentTimeMillis();
            this.xSamples.addElement(new long[]{x, nowMs2});
            this.ySamples.addElement(new long[]{y, nowMs2});
            // Oldest sample within the last 250 ms.
            long[] xSample = null;
            // Walks back from the newest sample while samples stay inside the window, ending on
            // the oldest one. The release sample just added is always inside it.
            for (int i4 = this.xSamples.size() - 1; i4 >= 0 && ((long[]) this.xSamples.elementAt(i4))[1] >= nowMs2 - 250; i4--) {
                xSample = (long[]) this.xSamples.elementAt(i4);
            }
            if (xSample != null) {
                int dx = (int) (x - xSample[0]);
                long dt = nowMs2 - xSample[1];
                // Elapsed time times 100, divided by the distance; the value stays 0 when the
                // distance is 0. Example: oldest recent sample at x=100, 200 ms ago, release at
                // x=150: 200*100/50 = 400. The same move leftwards gives -400.
                if (dx != 0) scrollX = (int) ((dt * 100) / dx);
            }
            long[] ySample = null;
            for (int i5 = this.ySamples.size() - 1; i5 >= 0 && ((long[]) this.ySamples.elementAt(i5))[1] >= nowMs2 - 250; i5--) {
                ySample = (long[]) this.ySamples.elementAt(i5);
            }
            if (ySample != null) {
                int dy = (int) (y - ySample[0]);
                long dt2 = nowMs2 - ySample[1];
                if (dy != 0) scrollY = (int) ((dt2 * 100) / dy);
            }
            // Owners get onInsetsChanged only when at least one axis is nonzero.
            if (scrollX != 0 || scrollY != 0) {
                for (int ci = 0; ci < releasedIds.size(); ci++) {
                    Widget widget2 = findWidgetById(((Integer) releasedIds.elementAt(ci)).intValue());
                    if (widget2 != null) {
                        widget2.setScroll(scrollX, scrollY);
                        if (widget2.owner != null) widget2.owner.onInsetsChanged(widget2, scrollX, scrollY);
                    }
                }
            }
        }
        // Clearing the origin means a later onDrag without a press only records its position.
        this.lastX = -1;
        this.lastY = -1;
        this.dragging = false;
        // If a drag already left the slop, pressed is false and the hold was ended there with
        // onHidden, so nothing more is reported.
        if (!this.pressed) return;
        this.pressed = false;
        Scheduler.cancel();
        // A tap: each held widget that is still focusable gets onChanged, plus onScrolled with
        // local coordinates if the point is still inside it, and then onHidden.
        if (Math.abs(this.pressStartX - x) <= 5 && Math.abs(this.pressStartY - y) <= 5) {
            for (int hi = 0; hi < releasedIds.size(); hi++) {
                int pid = ((Integer) releasedIds.elementAt(hi)).intValue();
                Widget widget = findWidgetById(pid);
                if (widget != null && widget.owner != null && widget.focusable) {
                    widget.owner.onChanged(widget);
                    if (!widget.focused && widget.contains(x, y)) {
                        widget.owner.onScrolled(widget, x - widget.drawX, y - widget.drawY);
                    }
                }
                if (widget != null && widget.owner != null) {
                    widget.owner.onHidden(widget);
                }
            }
            return;
        }
        // Released beyond the slop with no drag having left it: the hold simply ends with
        // onHidden.
        for (int i6 = 0; i6 < releasedIds.size(); i6++) {
            Widget widget3 = findWidgetById(((Integer) releasedIds.elementAt(i6)).intValue());
            if (widget3 != null && widget3.owner != null) {
                widget3.owner.onHidden(widget3);
            }
        }
    }
}
