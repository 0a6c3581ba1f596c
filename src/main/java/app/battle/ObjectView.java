/*
 * Draws one animated unit image, taken from AssetRegistry.unitInfos at viewIndex, centred on the
 * actor's position and using its own FrameState. backIndex is stored for other code but is not
 * read here.
 */
package app.battle;

import app.AssetRegistry;
import app.core.AnimSprite;
import app.core.FrameState;
import app.game.Actor2;

import javax.graphics.render.Painter;

public final class ObjectView extends Actor2 {
    public ObjectView(final int viewIndex, final int backIndex, final int x, final int y) {
        super((short)x, (short)y, (short)(y - 1000));
        this.frameState = new FrameState(0);
        this.viewIndex = viewIndex;
        this.backIndex = backIndex;
    }
    
    @Override
    public final void paint(final Painter g) {
        final AnimSprite animSprite = AssetRegistry.unitInfos[this.viewIndex];
        // Subtracting the half sizes centres the sprite on (x, y); viewIndex must be a valid index
        // into unitInfos.
        animSprite.draw(g, this.frameState, this.x - animSprite.halfWidth, this.y - animSprite.halfHeight);
    }
    
    @Override
    public final Actor2 create() {
        return null;
    }
    
    @Override
    public final void recycle() {
    }
    
    public FrameState frameState;
    public int viewIndex;
    public int backIndex;
}
