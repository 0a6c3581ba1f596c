/*
 * Plain holder that pairs an EventAdapter handler with a BaseScreen target and an active flag, all
 * three set by the constructor.
 */
package app.anim;

public final class ElementBinding {
  public EventAdapter handler = null;
  public BaseScreen target = null;
  public boolean active = false;

  public ElementBinding(EventAdapter ev, BaseScreen base, boolean active) {
    this.handler = ev;
    this.target = base;
    this.active = active;
  }
}
