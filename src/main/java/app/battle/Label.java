/*
 * Draws a short-lived label made of optional text and up to two optional sprites, laid out in one
 * row centred on a point. The label moves from startY to endY, holds there, then moves by the
 * camera height. The constructor picks a digit font from the type and precomputes the horizontal
 * offsets and the row height. The caller advances drawY as elapsed time and calls updateAndDraw
 * every frame. That call returns the negated row height exactly once, so the caller can make room
 * for the label.
 */
package app.battle;

import app.core.BitmapFont;
import app.core.Camera;
import app.GameController;

import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

public final class Label {
    public Label(final byte type, final String text, final Sprite sprite, final Sprite sprite2, final int startY, final int endY) {
        this(type, text, sprite, sprite2, startY, endY, true);
    }
    
    /**
     * With loadfonts false, the font and every offset stay unset so that copy() can fill them in
     * from the source label without looking up or measuring again.
     */
    private Label(final byte type, final String text, final Sprite sprite, final Sprite sprite2, final int startY, final int endY, final boolean loadfonts) {
        this.drawY = 0;
        this.drawCompleted = false;
        this.type = type;
        this.text = text;
        this.image = sprite;
        this.image2 = sprite2;
        this.startY = startY;
        this.endY = endY;
        this.drawCompleted = false;
        if (loadfonts) {
            // Type 0 uses the red digit font and type 1 the green digit animation; type 2 and any
            // other value fall back to the plain digit font.
            switch (type) {
                case 0: {
                    this.font = GameController.redDigitFont;
                    break;
                }
                case 1: {
                    this.font = GameController.greenDigitAnim;
                    break;
                }
                case 2: {
                    this.font = GameController.digitFont;
                    break;
                }
                default: {
                    this.font = GameController.digitFont;
                    break;
                }
            }
            // A null text or a null first sprite counts as width zero, so any part may be left
            // out.
            final int textWidth = (text == null) ? 0 : this.font.textWidth(text);
            final int width = (sprite == null) ? 0 : sprite.getWidth();
            // The row is centred on the origin. For example, text width 20 with sprites 10 and 6
            // wide gives a total of 36, so X1 is -18, X2 is 2 and X3 is 12.
            this.drawOffsetX1 = -(textWidth + width + ((sprite2 == null) ? 0 : sprite2.getWidth())) / 2;
            this.drawOffsetX2 = this.drawOffsetX1 + textWidth;
            this.drawOffsetX3 = this.drawOffsetX2 + width;
            // drawOffsetY ends as the height of the tallest part present, and stays 0 when all
            // three parts are null.
            this.drawOffsetY = 0;
            if (text != null) {
                this.drawOffsetY = Math.max(this.drawOffsetY, this.font.cellHeight);
            }
            if (sprite != null) {
                this.drawOffsetY = Math.max(this.drawOffsetY, sprite.getHeight());
            }
            if (sprite2 != null) {
                this.drawOffsetY = Math.max(this.drawOffsetY, sprite2.getHeight());
            }
        }
    }
    
    /**
     * The copy shares the text, sprites and font, and carries over elapsed time and completion, so
     * it resumes where this label stands.
     */
    public final Label copy() {
        final Label label;
        (label = new Label(this.type, this.text, this.image, this.image2, this.startY, this.endY, false)).drawY = this.drawY;
        label.drawOffsetX1 = this.drawOffsetX1;
        label.drawOffsetX2 = this.drawOffsetX2;
        label.drawOffsetX3 = this.drawOffsetX3;
        label.font = this.font;
        label.drawOffsetY = this.drawOffsetY;
        label.drawCompleted = this.drawCompleted;
        return label;
    }
    
    // Slides in over 300, holds for 700, then slides out over 400; returns a negative height once when the label settles
    public final int updateAndDraw(final Camera renderOffset, final Painter painter, final int drawOffsetY, final int drawOffsetX) {
        int result = 0;
        final long elapsed = this.drawY;
        // Once elapsed time passes 1400, no phase matches and the label is drawn at minus the
        // camera height.
        int currentY = -renderOffset.getHeight();
        if (elapsed <= 300L) {
            // This is linear interpolation. With startY 200, endY 100 and elapsed 150: 150 * -100
            // / 300 + 200 = 150.
            currentY = (int)(elapsed * (this.endY - this.startY) / 300L) + this.startY;
            // The report fires once, as soon as the label is within one row height of endY;
            // drawCompleted prevents it from firing again.
            if (!this.drawCompleted && Math.abs(this.endY - currentY) <= this.drawOffsetY) {
                result = -this.drawOffsetY;
                this.drawCompleted = true;
            }
        }
        else {
            final long holdTime;
            if ((holdTime = elapsed - 300L) <= 700L) {
                currentY = this.endY;
                // This still reports when drawY has jumped past the slide-in phase, so the caller
                // gets the height even if that phase was skipped.
                if (!this.drawCompleted) {
                    result = -this.drawOffsetY;
                    this.drawCompleted = true;
                }
            }
            else {
                final long leaveTime;
                if ((leaveTime = holdTime - 700L) <= 400L) {
                    // Over 400 time units the label moves by the full camera height. For example,
                    // leaveTime 200 with height 320 gives endY - 160.
                    currentY = -(int)(leaveTime * renderOffset.getHeight() / 400L) + this.endY;
                    if (!this.drawCompleted) {
                        result = -this.drawOffsetY;
                        this.drawCompleted = true;
                    }
                }
            }
        }
        // The third argument shifts every part horizontally and the fourth shifts them vertically;
        // the text cell is placed so that it ends at currentY.
        if (this.text != null) {
            this.font.draw(painter, this.text, drawOffsetY + this.drawOffsetX1, drawOffsetX + currentY - this.font.cellHeight);
        }
        if (this.image != null) {
            painter.drawAligned(this.image, drawOffsetY + this.drawOffsetX2, drawOffsetX + currentY, 36);
        }
        if (this.image2 != null) {
            painter.drawAligned(this.image2, drawOffsetY + this.drawOffsetX3, drawOffsetX + currentY, 36);
        }
        return result;
    }
    
    private byte type;
    private String text;
    private Sprite image;
    private Sprite image2;
    private int startY;
    public int endY;
    /**
     * Elapsed time in the same units as the 300, 700 and 400 phase lengths; updateAndDraw only
     * reads it, so the caller must advance it.
     */
    public int drawY;
    private int drawOffsetY;
    private int drawOffsetX1;
    private int drawOffsetX2;
    private int drawOffsetX3;
    private BitmapFont font;
    private boolean drawCompleted;
}
