package app.game;

import app.BundleCache;
import com.platform.core.Scheduler;
import java.io.DataInputStream;
import java.io.IOException;
import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

/**
 * One horizontal strip of frameCount equally wide frames inside a bundle image.
 */
public final class SpriteFrame {
	
	public String name;
	
	public int cellWidth;
	
	public Sprite image;
	
	public int srcX;			// starting x position in the image
	
	public int srcY;			// starting y position in the image
	
	public int srcWidth;		// width of source region
	
	public int srcHeight;		// height of source region
	
	public int frameCount;		// # of frames in image (all on a single row)
	
	public int ticks;
	
	public short anchorX;		// center frame along x
	
	public short anchorY;		// center frame along y
	
	public int[] rects;
	
	/*
	 * Agregates info about a frame
	 * 
	 * Images are looked up in bundles by name
	 * Frame image is a subimage of the bundle image
	 **/
	public SpriteFrame(DataInputStream stream) throws IOException {
		/* frame -- name, name of bundle img, and location of frame img in bundle img */
		this.name = stream.readUTF();
		/* access from bundle using name */
		this.image = BundleCache.getCached(this.name);

		// The source rectangle must fit inside the bundle image, or the checks below throw.
		this.srcX = stream.readInt();
		this.srcY = stream.readInt();
		this.srcWidth = stream.readInt();
		this.srcHeight = stream.readInt();
		/* looks like frame count specifically in x direction */
		this.frameCount = stream.readInt();
		this.ticks = stream.readInt();
		// check dims
		if (this.srcX + this.srcWidth > this.image.getWidth()) {
			throw new IOException(this.name + " image is wrong width params rx = " + this.srcX + " rw = " + this.srcWidth + " img.getWidth() = " + this.image.getWidth());
		}
		if (this.srcY + this.srcHeight > this.image.getHeight()) {
			throw new IOException(this.name + " image is wrong height params ry = " + this.srcY + " rh = " + this.srcHeight + " img.getHeight() = " + this.image.getHeight());
		}
		// frameCount 0 throws ArithmeticException. srcWidth 96 with 3 frames gives cellWidth 32
		// and anchorX 16; any remainder width is dropped.
		this.cellWidth = this.srcWidth / this.frameCount;

		this.rects = new int[stream.readInt()];

		for(int i = 0; i < this.rects.length; ++i) {
			this.rects[i] = stream.readInt();
		}
		this.anchorX = (short) (this.cellWidth / 2);
		this.anchorY = (short) (this.srcHeight / 2);
	}

	public final void drawAt(Painter painter, int x, int y, int transform) {
		// Every draw method paints only the first frame. Only drawAt forwards transform; the
		// others always pass 0.
		painter.drawTransformed(this.image, this.srcX, this.srcY, this.cellWidth, this.srcHeight, transform, x, y);
	}

	/**
	 * (x, y) is the frame centre.
	 */
	public final void drawAnchored(Painter painter, int x, int y, int transform) {
		painter.drawTransformed(this.image, this.srcX, this.srcY, this.cellWidth, this.srcHeight, 0, x - this.anchorX, y - this.anchorY);
	}

	/**
	 * x is the left edge and y the vertical centre.
	 */
	public final void drawFromTop(Painter painter, int x, int y, int transform) {
		painter.drawTransformed(this.image, this.srcX, this.srcY, this.cellWidth, this.srcHeight, 0, x, y - this.anchorY);
	}

	/**
	 * x is the right edge and y the vertical centre.
	 */
	public final void drawRightAligned(Painter painter, int x, int y, int transform) {
		painter.drawTransformed(this.image, this.srcX, this.srcY, this.cellWidth, this.srcHeight, 0, x - this.cellWidth, y - this.anchorY);
	}

	/**
	 * x is the horizontal centre and y the bottom edge.
	 */
	public final void drawAboveBottom(Painter painter, int x, int y, int transform) {
		painter.drawTransformed(this.image, this.srcX, this.srcY, this.cellWidth, this.srcHeight, 0, x - this.anchorX, y - this.srcHeight);
	}

	/**
	 * x is the horizontal centre and y the top edge.
	 */
	public final void drawMidLeft(Painter painter, int x, int y, int transform) {
		painter.drawTransformed(this.image, this.srcX, this.srcY, this.cellWidth, this.srcHeight, 0, x - this.anchorX, y);
	}

	public final int getEntry(int index) {
		// Indexes past the end give 0; a negative index throws.
		return this.rects.length - 1 < index ? 0 : this.rects[index];
	}

	/**
	 * Points outside the first frame, and any failed lookup, count as set.
	 */
	public final boolean isPixelSet(int x, int y, int velY, boolean flipX) {
		/* pixel test used for collision checks */
		if (x < 0 || y < 0) {
			return true;
		}
		/* check my bounds */
		if (x >= this.cellWidth || y >= this.srcHeight) {
			return true;
		}
		try {
			// With flipX and cellWidth 32, x 0 samples column 31.
			Scheduler.prepare();
			/* if flipX is set, x is mirrored within the frame */
			// set = nothing drawn there, as off the frame (canMove, Pose.isTransparentAt: a pick needs a drawn pixel)
			return !Scheduler.isPixelOpaque(
					this.image,
					this.srcX + 0 * this.cellWidth + (flipX ? this.cellWidth - 1 - x : x),
					this.srcY + y);
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}
}
