package app;

import game.sprite.Sprite;

public final class Selection
{
    public boolean active = false;
    public int index = -1;
    public Sprite target = null;
    public int frameIndex = -1;
    public int xOffset = -1;
    public int yOffset = -1;
    public int leftIndex = -1;
    public int rightIndex = -1;

    /**
     * Restores every field to its initial value. -1 marks an unset index or offset.
     */
    public final void clear()
    {
        active = false;
        index = -1;
        target = null;
        frameIndex = -1;
        xOffset = -1;
        yOffset = -1;
        leftIndex = -1;
        rightIndex = -1;
    }

    /**
     * Keeps index only while a target sprite is set.
     */
    public final void resetIndexIfUnset()
    {
        if (target == null)
            index = -1;
    }
}
