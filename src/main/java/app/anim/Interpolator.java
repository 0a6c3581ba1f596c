/*
 * Moves an int value linearly from its start toward a target over a duration, advancing by
 * GameUtils.frameDelta on each step call. A new target restarts the move from the current value.
 * forceJump snaps to the target once and is then cleared.
 */
package app.anim;

import app.core.GameUtils;

public final class Interpolator
{
  public int value;
  public int target;
  private long duration;
  private int start;
  private int last;
  public long elapsed;
  public boolean forceJump;

  public final void init(int start, int target, long dur)
  {
    this.value = start;
    this.target = target;
    this.start = start;
    last = start;
    duration = dur;
  }

  public final void copyTo(Interpolator t)
  {
    t.value = value;
    t.target = target;
    t.duration = duration;
    t.start = start;
    t.last = last;
    t.elapsed = elapsed;
    t.forceJump = forceJump;
  }

  public final void setValue(int v)
  {
    value = v;
    target = v;
    start = v;
    last = v;
  }

  public final boolean update(boolean force)
  {
    return step(target, false, duration);
  }

  public final boolean step(int nextTarget, boolean forceJump, long duration)
  {
    boolean changed = false;
    if (nextTarget != last)
    {
      start = value;
      last = nextTarget;
      // Starting one frame negative means the increment below brings elapsed to zero, so value
      // stays at start on the call that retargets.
      elapsed = -GameUtils.frameDelta;
    }
    if (value != last)
    {
      if ((forceJump) || (this.forceJump))
      {
        value = last;
        changed = true;
      }
      else
      {
        elapsed += GameUtils.frameDelta;
        if (duration <= 0L)
          duration = 1L;
        if (elapsed > duration)
          elapsed = duration;
        // Linear blend with integer truncation. For example, start 0, target 100, duration 400 and
        // elapsed 100 give 25. Capping elapsed at duration lands exactly on target.
        int nvalue = (int)((last - start) * elapsed / duration + start);
        if (value != nvalue)
        {
          value = nvalue;
          changed = true;
        }
      }
    }
    this.forceJump = false;
    return changed;
  }
}
