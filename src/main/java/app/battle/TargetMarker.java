/*
 * An actor that paints a flattened target ring centred on centerX, centerY. It draws a translucent
 * filled ellipse and then two outlines one pixel apart horizontally.
 */
package app.battle;

import com.engine.runtime.gfx.ShadowPainter;
import javax.graphics.render.Painter;
import app.game.Actor2;

public final class TargetMarker extends Actor2 {
	public short centerX;
	public short centerY;
	public short radius;
	public int startTime;
	public int duration;
	public boolean visible;
	public boolean active;
	public boolean dirty;
	private int layer;

	public TargetMarker(int layer, short centerX, short centerY, short radius, int startTime, int duration, boolean visible,
			boolean active, boolean dirty) {
		super(centerX, centerY, (short) 32767);
		this.layer = layer;
		this.centerX = centerX;
		this.centerY = centerY;
		this.radius = radius;
		this.startTime = startTime;
		this.duration = duration;
		this.visible = visible;
		this.active = active;
		this.dirty = dirty;
	}

	@Override
	public final void paint(Painter painter) {
		ShadowPainter shadow = new ShadowPainter(painter);
		// The vertical radius is 87% of radius, truncated to an integer. For example, radius 30
		// gives 26, so the ellipse box is 60 by 52.
		int ry = radius * 87 / 100;
		shadow.fillShadow(this.centerX - this.radius, this.centerY - ry, this.radius << 1, ry << 1, 1280102399); // 0x4c4ccfff
		painter.setColor(5033983); // 0x4ccfff
		painter.drawCircle(this.centerX - this.radius,
				this.centerY - ry, this.radius << 1, ry << 1, 0, 360);
		painter.drawCircle(this.centerX - this.radius + 1,
				this.centerY - ry, this.radius << 1, ry << 1, 0, 360);
	}

	@Override
	public final Actor2 create() {
		return null;
	}

	@Override
	public final void recycle() {
	}
}
