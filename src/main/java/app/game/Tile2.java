/*
 * Holds one map cell's tile layers, object and sprite indices, decoration lists and blocked flag;
 * reset returns them to -1, false and null.
 */
package app.game;

public final class Tile2
{
public short objectIndex = -1, frontTile = -1, frontVariant = -1, backTile = -1, backVariant = -1, floorTile = -1, spriteIndex = -1;
public short baseTile = -1;
public TileItem [] items;
public TileItem [] itemsByCell;
public boolean blocked = false;

public final void reset()
{
objectIndex = -1;
frontTile = -1;
frontVariant = -1;
backTile = -1;
backVariant = -1;
floorTile = -1;
spriteIndex = -1;
baseTile = -1;
blocked = false;
items = null;
itemsByCell = null;
}
}
