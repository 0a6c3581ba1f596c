/*
 * Base callback class in which every void event method does nothing and getLabel returns a
 * constant, so a subclass overrides only the events it cares about. ElementBinding stores one of
 * these as its handler.
 */
package app.anim;

public class EventAdapter {
  /**
   * The base label is the same constant whatever the object's state; subclasses override it to
   * supply their own.
   */
  public String getLabel() {
    return "";
  }

  public void onShow() {}

  public void onHide() {}

  public void onFocus() {}

  public void onValue(int value) {}

  public void onSelect(int index) {}

  public void onBlur() {}

  public void onEnter() {}

  public void onScroll(int pos) {}

  public void onResize(int size) {}

  public void onExit() {}

  public void onKeyDown(int key) {}

  public void onDragStart() {}

  public void onKeyUp(int key) {}

  public void onTextInput(String text) {}

  public void onTitleChange(String title) {}

  public void onDragEnd() {}

  public void onFocusChange(boolean gained, boolean window) {}

  public void onClick() {}

  public void onDoubleClick() {}

  public void onLongPress() {}

  public void onDataChange(Object oldData, Object newData) {}

  public void onRefresh() {}

  public void onReset() {}
}
