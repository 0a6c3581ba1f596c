/*
 * Object pool whose createItem builds fresh BattleSprite instances; BattleSprite.POOL uses it.
 */
package app.battle;

import app.pool.ObjectPool;
import app.pool.Poolable;

final class BattleSpriteFactory extends ObjectPool {

    @Override
    public final Poolable createItem() {
        return new BattleSprite();
    }
}
