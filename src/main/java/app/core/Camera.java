package app.core;

/// Virtual camera with smooth animation, edge clamping, and settle detection.
public final class Camera {
    private int settleDuration = 1000;
    private int settleTime = 0;
    private boolean settled = true;
    private boolean justSettled = true;

    private int x;
    private int y;
    private int width;
    private int height;
    private int centerX;
    private int centerY;
    private int halfWidth;
    private int halfHeight;
    private int boundX = 0;
    private int boundY = 0;
    private int boundWidth = 0;
    private int boundHeight = 0;

    // Smooth pan state
    private boolean hasTarget = false;
    private boolean animating = false;
    private int startX = 0;
    private int startY = 0;
    private int targetX = 0;
    private int targetY = 0;
    private int animDuration = 0;
    private long animElapsed = 0;

    // Previous-frame center for movement detection
    private int lastCenterX = -1;
    private int lastCenterY = -1;

    /**
     * Starts with a 200x250 view and 1x1 bounds, so the first clamp centers the view on the
     * bounds: x = (1 - 200) / 2 = -99, y = -124, giving center (1, 1).
     */
    public Camera(int w, int h, int viewW, int viewH, int boundX, int boundY, int boundW, int boundH, int followSpeed) {
        this.x = 0;
        this.y = 0;
        this.width = 200;
        this.height = 250;
        this.animDuration = 700;
        this.boundX = 0;
        this.boundY = 0;
        this.boundWidth = 1;
        this.boundHeight = 1;
        this.halfWidth = this.width / 2;
        this.halfHeight = this.height / 2;
        this.centerX = this.x + this.halfWidth;
        this.centerY = this.y + this.halfHeight;
        this.clampToBounds();
    }

    /**
     * Reset the settle timer and mark camera as not yet settled.
     */
    public final void resetSettle() {
        this.settleTime = 0;
        this.settled = false;
        this.justSettled = false;
    }

    public final boolean isSettled() {
        return this.settled;
    }

    public final boolean isJustSettled() {
        return this.justSettled;
    }

    /**
     * Check if a point is within the camera's view expanded by 11 px horizontally and 36 px vertically.
     */
    public final boolean isNearViewport(int px, int py, int tileW, int tileH) {
        int margin = 11;
        int left = this.x - margin;
        int right = this.x + this.width + margin;
        int top = this.y - 36;
        int bottom = this.y + this.height + 36;

        if (px < left || px >= right) {
            return false;
        }
        return py >= top && py < bottom;
    }

    /// Check if a point is within the camera's view bounds (simple rectangle test).
    public final boolean containsPoint(int px, int py) {
        final int x1 = this.x;
        final int y1 = this.y;
        final int x2 = this.x + this.width;
        final int y2 = this.y + this.height;

        if (px < x1 || px >= x2) {
            return false;
        }
        if (py < y1 || py >= y2) {
            return false;
        }
        return true;
    }

    /// Convert a world point to view coordinates clamped to the view.
    /// Writes the local x, local y and edge flags to outResult; returns true if the point was clamped.
    public final boolean clampPoint(int px, int py, int[] outResult) {
        boolean wasClamped = false;
        int localX = px - this.x;
        int localY = py - this.y;
        // Status bits: 1 inside horizontally, 4 left, 8 right; 2 inside vertically, 16 above, 32
        // below. A point left of the view at a visible height gives 6. outResult needs at least
        // three slots.
        int status;

        if (localX < 0) {
            localX = 0;
            status = 4;
            wasClamped = true;
        } else if (localX >= this.width) {
            localX = this.width - 1;
            status = 8;
            wasClamped = true;
        } else {
            status = 1;
        }

        if (localY < 0) {
            localY = 0;
            status |= 16;
            wasClamped = true;
        } else if (localY >= this.height) {
            localY = this.height - 1;
            status |= 32;
            wasClamped = true;
        } else {
            status |= 2;
        }

        outResult[0] = localX;
        outResult[1] = localY;
        outResult[2] = status;
        return wasClamped;
    }

    /// Constrain camera position so it stays within world bounds.
    private void clampToBounds() {
        // Clamp horizontal
        if (this.boundWidth <= this.width) {
            // World narrower than viewport: center horizontally
            this.x = this.boundX + (this.boundWidth - this.width) / 2;
            // For example, bounds 0..100 with width 200 give x = -50, so the world sits in the
            // middle of the view.
            this.centerX = this.x + this.halfWidth;
        } else {
            if (this.x < this.boundX) {
                this.x = this.boundX;
                this.centerX = this.x + this.halfWidth;
            }
            if (this.x + this.width > this.boundX + this.boundWidth) {
                this.x = this.boundX + this.boundWidth - this.width;
                this.centerX = this.x + this.halfWidth;
            }
        }

        // Clamp vertical
        if (this.boundHeight <= this.height) {
            this.y = this.boundY + (this.boundHeight - this.height) / 2;
            this.centerY = this.y + this.halfHeight;
        } else {
            if (this.y < this.boundY) {
                this.y = this.boundY;
                this.centerY = this.y + this.halfHeight;
            }
            if (this.y + this.height > this.boundY + this.boundHeight) {
                this.y = this.boundY + this.boundHeight - this.height;
                this.centerY = this.y + this.halfHeight;
            }
        }
    }

    public final int getCenterX() {
        return this.centerX;
    }

    public final int getCenterY() {
        return this.centerY;
    }

    /// Stop any active smooth pan and clear the target.
    public final void clearTarget() {
        this.hasTarget = false;
    }

    /// Set a pan target for the camera center. Starts an animated transition from
    /// the current position to the target over animDuration.
    public final void setTarget(int tx, int ty) {
        // Retargeting mid-pan keeps the start point and elapsed time, so the pan bends toward the
        // new target. After a pan finishes with the target kept, new targets are jumped to
        // directly until clearTarget.
        if (!this.hasTarget) {
            // Starting a new pan -- record start position
            this.animating = true;
            this.startX = this.centerX;
            this.startY = this.centerY;
            this.animElapsed = 0;
        }
        this.targetX = tx;
        this.targetY = ty;
        this.hasTarget = true;
    }

    public final int getTargetX() {
        return this.targetX;
    }

    public final int getTargetY() {
        return this.targetY;
    }

    /**
     * Per-frame step that advances any pan and then tracks the settle state. Call it once per
     * frame, because its timing comes from GameUtils.frameDelta.
     */
    public final void update() {
        int newCenterX;
        int newCenterY;
        long effectiveElapsed;

        if (this.hasTarget) {
            int progress;

            if (this.animating) {
                this.animElapsed = this.animElapsed + (long)GameUtils.frameDelta;
                effectiveElapsed = this.animElapsed;
                effectiveElapsed = Math.min(effectiveElapsed, this.animDuration);
                // Linear interpolation in long arithmetic: start 0, target 700, duration 700 and
                // elapsed 350 give 350. Capping elapsed at the duration keeps the center from
                // overshooting.
                progress = (int)((this.targetX - this.startX) * effectiveElapsed / this.animDuration + this.startX);
                newCenterX = progress;
                progress = (int)((this.targetY - this.startY) * effectiveElapsed / this.animDuration + this.startY);
                newCenterY = progress;

                if (effectiveElapsed == (long)this.animDuration) {
                    this.animating = false;
                    this.animElapsed = 0;
                }
            } else {
                newCenterX = this.targetX;
                newCenterY = this.targetY;
            }

            // A target outside the bounds is re-applied and re-clamped every frame. The clamped
            // center does not change, so the camera still settles.
            if (this.centerX != newCenterX || this.centerY != newCenterY) {
                this.centerX = newCenterX;
                this.x = this.centerX - this.halfWidth;
                this.centerY = newCenterY;
                this.y = this.centerY - this.halfHeight;
                this.clampToBounds();
            }
        }

        // Track camera movement: if center changed since last frame, reset settle
        if (this.lastCenterX != this.centerX || this.lastCenterY != this.centerY) {
            this.settleTime = 0;
            this.settled = false;
        }

        // Accumulate settle time
        this.justSettled = false;
        boolean wasSettled = this.settled;
        if (!this.settled) {
            this.settleTime = (int)(this.settleTime + GameUtils.frameDelta);
            // Settles after settleDuration (1000) of accumulated frame time with no change of
            // center.
            if (this.settleTime >= this.settleDuration) {
                this.settled = true;
            }
        }

        // justSettled is true only on the exact frame it transitions to true
        if (!wasSettled && this.settled) {
            this.justSettled = true;
        }

        // Save current center for next frame's movement detection
        this.lastCenterX = this.centerX;
        this.lastCenterY = this.centerY;
    }

    public final void setCenter(int tx, int ty) {
        // An unchanged center returns early and leaves any pan target running; a real move cancels
        // it.
        if (this.centerX == tx && this.centerY == ty) {
            return;
        }
        this.centerX = tx;
        this.x = this.centerX - this.halfWidth;
        this.centerY = ty;
        this.y = this.centerY - this.halfHeight;
        this.clampToBounds();
        this.hasTarget = false;
    }

    public final int getX() {
        return this.x;
    }

    /// Set left edge position, clamping to world bounds.
    /// Clears any active pan target.
    public final void setX(int newX) {
        // An unchanged x returns early without clearing the pan target.
        if (this.x == newX) {
            return;
        }
        this.x = newX;
        this.centerX = this.x + this.halfWidth;
        this.clampToBounds();
        this.hasTarget = false;
    }

    public final int getY() {
        return this.y;
    }

    public final void setY(int newY) {
        if (this.y == newY) {
            return;
        }
        this.y = newY;
        this.centerY = this.y + this.halfHeight;
        this.clampToBounds();
        this.hasTarget = false;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setWidth(int w) {
        if (this.width == w) {
            return;
        }
        this.width = w;
        this.halfWidth = this.width / 2;
        // Keeps the center fixed and resizes the view around it; the pan target is left as it is.
        this.x = this.centerX - this.halfWidth;
        this.clampToBounds();
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setHeight(int h) {
        if (this.height == h) {
            return;
        }
        this.height = h;
        this.halfHeight = this.height / 2;
        this.y = this.centerY - this.halfHeight;
        this.clampToBounds();
    }

    public final void setBounds(int boundX, int boundY, int boundW, int boundH) {
        // Takes effect at once: the current view is clamped into the new bounds.
        this.boundX = boundX;
        this.boundY = boundY;
        this.boundHeight = boundH;
        this.boundWidth = boundW;
        this.clampToBounds();
    }
}
