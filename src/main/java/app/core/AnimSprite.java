/*
 * Plays a strip of equal-width frames laid side by side in one image, or in a rectangle of it, and
 * draws a frame by shifting the source x by frame times frameWidth. Timing runs one of two ways:
 * update steps the sprite's own elapsed and frame, while advance and advanceClamped step a
 * FrameState the caller owns, so many objects can share one AnimSprite. computeFrameIndex and
 * drawAtTime derive the frame from a total elapsed time instead.
 */
package app.core;

import app.game.SpriteFrame;

import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

public final class AnimSprite {
    private int offsetX;
    private int offsetY;
    private int imageWidth;
    private int imageHeight;
    public Sprite image;
    public int frameWidth;
    public int frameHeight;
    public int frameDelay;
    public int frameTotal;
    private int elapsed;
    public int frame;
    private boolean looped;
    public boolean advanced;
    private String label;
    public int halfWidth;
    public int halfHeight;

    /**
     * tickRate is taken as the frame width and frameCount as the ticks per frame; the frame total
     * is image width over frame width, so a 96-pixel image with tickRate 32 has 3 frames.
     */
    public AnimSprite(int tickRate, int frameCount, String formatStr) {
        this.label = "";
        try {
            this.image = Sprite.loadFromPath(formatStr);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error loading AnimSprite image " + formatStr, e);
        }
        this.frameWidth = tickRate;
        this.frameHeight = this.image.getHeight();
        this.frameTotal = this.image.getWidth() / this.frameWidth;
        this.frameDelay = frameCount;
        this.elapsed = 0;
        this.frame = 0;
        this.looped = false;
        this.advanced = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.imageWidth = this.image.getWidth();
        this.imageHeight = this.image.getHeight();
        this.halfWidth = this.frameWidth / 2;
        this.halfHeight = this.frameHeight / 2;
    }

    /**
     * Uses a source rectangle of a shared image and splits its width evenly, so srcWidth 120 with
     * frameCount 4 gives 30-pixel frames starting at srcX.
     */
    public AnimSprite(SpriteFrame data) {
        this.label = "";
        this.image = data.image;
        this.label = data.name;
        this.offsetX = data.srcX;
        this.offsetY = data.srcY;
        this.imageWidth = data.srcWidth;
        this.imageHeight = data.srcHeight;
        this.frameWidth = this.imageWidth / data.frameCount;
        this.frameHeight = this.imageHeight;
        this.frameTotal = data.frameCount;
        this.frameDelay = data.ticks;
        this.elapsed = 0;
        this.frame = 0;
        this.looped = false;
        this.advanced = false;
        this.halfWidth = this.frameWidth / 2;
        this.halfHeight = this.frameHeight / 2;
    }

    /**
     * With clamp true the index wraps; with it false it holds the last frame. For 4 frames of 5
     * ticks at elapsed 23, true gives 23/5 = 4, mod 4 = 0, while false gives 3 because 23 reaches
     * 20.
     */
    public static short computeFrameIndex(long elapsed, boolean clamp, int totalFrames, int frameDelay) {
        return (short)(clamp ? (elapsed / (long)frameDelay) % (long)totalFrames : (elapsed >= (long)(totalFrames * frameDelay) ? (long)(totalFrames - 1) : elapsed / (long)frameDelay));
    }

    /**
     * Steps by the shared GameUtils.frameDelta, so call it once per game frame.
     */
    public final void update() {
        this.advance(GameUtils.frameDelta);
    }

    /**
     * Steps as many whole frames as the accumulated ticks allow and keeps the leftover: with
     * frameDelay 5, elapsed 3 and delta 8 it reaches 11, moves two frames and keeps 1. advanced
     * and looped report only this call.
     */
    private void advance(long tickDelta) {
        try {
            int nextFrame;
            this.advanced = false;
            this.looped = false;
            this.elapsed += tickDelta;
            // frameDelay must be positive, or this loop never ends.
            while(this.elapsed >= this.frameDelay) {
                nextFrame = frame + 1;
                advanced = true;
                if (nextFrame >= this.frameTotal) {
                    looped = true;
                    nextFrame -= this.frameTotal;
                }

                frame = nextFrame;
                int remaining = elapsed - this.frameDelay;
                elapsed = remaining;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error in AnimSprite " + this.label);
        }
    }

    /**
     * Counts whole frames in the ticks without wrapping; with 4 frames of 5 ticks it is true from
     * 20 ticks on.
     */
    public final boolean isFinished(int ticks) {
        int frameIdx = ticks / frameDelay;
        return frameIdx >= frameTotal;
    }

    /**
     * Same stepping as update but on the caller's FrameState, wrapping to the start. finished and
     * frameChanged are set but never cleared here, so the caller resets them.
     */
    public final void advance(FrameState state, int ticks) {
        try {
            advanced = false;
            looped = false;
            state.ticks += ticks;
            while (state.ticks >= frameDelay) {
                state.frame++;
                state.frameChanged = true;
                if (state.frame >= frameTotal) {
                    state.finished = true;
                    state.frame -= frameTotal;
                }
                state.ticks -= frameDelay;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error in AnimSprite " + label);
        }
    }

    /**
     * Stops on the last frame: ticks still accumulate after finishing, but the frame no longer
     * moves.
     */
    public final void advanceClamped(FrameState state, int ticks) {
        try {
            state.ticks += ticks;
            if (state.finished) {
                return;
            }
            advanced = false;
            looped = false;
            while (state.ticks >= frameDelay) {
                state.frame++;
                state.frameChanged = true;
                if (state.frame >= frameTotal) {
                    state.finished = true;
                    state.frame = frameTotal - 1;
                }
                state.ticks -= frameDelay;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error in AnimSprite " + label);
        }
    }

    public final void draw(Painter g, int x, int y) {
        try {
            // The cap keeps the source x inside the strip even when the public frame field was set
            // past the end.
            int clampedFrame = Math.min(frameTotal - 1, frame);
            g.drawTransformed(image, offsetX + clampedFrame * frameWidth, offsetY, frameWidth, frameHeight, 0, x, y);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error in AnimSprite " + label);
        }
    }

    public final void draw(Painter g, int specificFrame, int x, int y) {
        this.draw(g, specificFrame, x, y, false);
    }

    public final void draw(Painter g, int frameIdx, int x, int y, boolean flipHorizontal) {
        try {
            int clamped = Math.min(frameTotal - 1, frameIdx);
            int dstX = offsetX + clamped * frameWidth;
            // The flip is requested through drawTransformed's transform argument.
            int flipFlag = 0;

            if (flipHorizontal) {
                flipFlag = 2;
            }

            g.drawTransformed(image, dstX, offsetY, frameWidth, frameHeight, flipFlag, x, y);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error in AnimSprite " + label);
        }
    }

    public final void draw(Painter g, FrameState state, int x, int y) {
        this.draw(g, state, x, y, false);
    }

    /**
     * Draws the frame from the caller's FrameState rather than this sprite's own frame.
     */
    private void draw(Painter g, FrameState state, int x, int y, boolean flipHorizontal) {
        try {
            int clamped = Math.min(frameTotal - 1, state.frame);
            g.drawTransformed(image, offsetX + clamped * frameWidth, offsetY, frameWidth, frameHeight, 0, x, y);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error in AnimSprite " + label);
        }
    }
    public final void drawAtTime(Painter g, long elapsed, boolean ignored, int x, int y, boolean flipHorizontal) {
        try {
            // Non-wrapping mode, so a time past the end keeps showing the last frame.
            int i = computeFrameIndex(elapsed, false, this.frameTotal, this.frameDelay);
            int srcX = this.offsetX + i * this.frameWidth;
            int flipFlag = 0;
            if (flipHorizontal) {
                flipFlag = 2;
            }

            g.drawTransformed(this.image, srcX, this.offsetY, this.frameWidth, this.frameHeight, flipFlag, x, y);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error in AnimSprite " + this.label);
        }
    }
}
