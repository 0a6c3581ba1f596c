/*
 * Per-user animation position: leftover ticks, current frame, and the finished and frameChanged
 * flags set by AnimSprite's advance methods.
 */
package app.core;

public final class FrameState {
    public int ticks = 0;
    public int frame = 0;
    private int frameCount;
    public boolean finished;
    public boolean frameChanged;

    public FrameState(int tickRate) {
        this.frameCount = tickRate;
        this.finished = false;
        this.frameChanged = false;
    }
}
