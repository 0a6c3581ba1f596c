/*
 * Keeps a grid of map cells built from a binary stream read in sections, answers point and cell
 * lookups against it, and feeds decorations and map sprites to the renderer. readStage reads one
 * section per call, keyed by mask; the size from section 2 and the sprites from section 4 are
 * needed by later sections, and finishLoad then sizes the renderer's spatial grid and places
 * objects, sprites and pending decorations. Decorations are kept in two per-cell lists that
 * addItem, detachItems and removeItem keep in step: items at the cell of the decoration's base,
 * itemsByCell at the cell of its anchor point. Lookups turn pixel positions into cells by floor
 * division by the Viewport cell size.
 */
package app.game;

import app.GameController;
import app.MessageOverlay;
import app.PacketWriter;
import app.core.BitmapFont;
import app.core.Camera;
import app.core.GameUtils;
import app.core.GlyphParser;
import app.core.LineLayout;
import app.core.MathUtil;
import app.model.StrategyTable;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.graphics.render.Sprite;

public final class TileMap implements ObstacleMap
{
/**
 * Indexed [x][y]; every cell exists after section 2 of readStage or copyFrom, and its item arrays
 * are non-null after section 4 or copyFrom.
 */
public Tile2 [][] tiles;
public LineLayout [] objects;
/**
 * Row 0 holds x cells and row 1 holds y cells; indexObjects uses only indices valid in both rows
 * and in objects.
 */
public int [][] objectPositions = new int[2][];
public Vector visibleIds;
public MapObject [] sprites;
private int [][] markers;
private TileItem [] pendingItems;
public StrategyTable [] zones;
public GridPathFinder grid = null;
public int width, height, pixelWidth, pixelHeight;
public int revision, shotRange, hitRange, lastStage;
private int stageMark;
/**
 * Indexed as edgeOf returns them: 0 right, 1 bottom, 2 left, 3 top; each one gates one of the
 * per-cell edge arrays below.
 */
public boolean [] edgeOpen = new boolean[4];
public boolean [] topEdge, bottomEdge, leftEdge, rightEdge;
public String label;
public short id = -1;
public String name;
public boolean flagX, flagY, flagZ;
public Sprite renderer;
public int [] bounds;

/**
 * Offsets of the 3x3 block around a cell, row by row with the center included; findSpriteNear and
 * spriteAt scan the neighbours in this order.
 */
private static int [][] NEIGHBOR_OFFSETS = {{-1,-1},{0,-1},{1,-1},{-1,0},{0,0},{1,0},{-1,1},{0,1},{1,1}};

public TileMap()
{
visibleIds = new Vector();
revision = 1;
shotRange = 30000;
hitRange = 3000;
}

private boolean isInside(int x, int y)
{
if(x <0 || y<0 || x>=width || y>=height)
    return false;
    
return true;
}

/**
* @return index of a sprite near the point, -2 if one is in range but not available, otherwise -1
*/
public final int findSpriteNear(int x, int y, boolean checkTime)
{
// Floor division keeps negative pixels in negative cells, which isInside then rejects, instead of
// folding them into cell 0.
int cellX = (int)MathUtil.floorDiv(x, (long)Viewport.width);
int cellY = (int)MathUtil.floorDiv(y, (long)Viewport.height);

int result = -1;

for(int i=0; i<9; i++)
    {
    int tmpx = cellX+NEIGHBOR_OFFSETS[i][0];
    int tmpy = cellY+NEIGHBOR_OFFSETS[i][1];
    
    if(!isInside(tmpx, tmpy) )
        continue;
    
    short sprite = tiles[tmpx][tmpy].spriteIndex;
    
    if(sprite >= 0)
        {
        MapObject sp = sprites[sprite];
        int ix = sp.pixelX-x;
        int iy = sp.pixelY-y;
        
        // The point is in range when it lies inside a square of half-side extra around the
        // sprite's pixel position; e.g. with extra 20, offsets (15, -19) hit and (20, 0) miss.
        if(Math.abs(ix) <sp.extra && Math.abs(iy) <sp.extra)
            {
            // The stamp age is checked only when checkTime is false, so a sprite stamped less than
            // 10000 before currentTime is held back; a held-back or invisible sprite leaves -2,
            // which a later available one still beats by returning at once.
            if(sp.isVisible(this) && (checkTime == true || GameUtils.currentTime-sp.stamp >=10000) )
                return sprite;
            else                
                result = -2;
            }
        }
    }
    
return result;
}

public final int edgeOf(int x, int y)
{
// Returns the edge whose edgeOpen flag and per-row or per-column edge array both allow it at this
// cell; corners are tested left, right, top, bottom in that order, so cell (0, 0) reports 2 before
// 3.
x = (int)MathUtil.floorDiv(x, Viewport.width);
y = (int)MathUtil.floorDiv(y, Viewport.height);

if (x <=0 && edgeOpen[2] && y >=0 && y < leftEdge.length && leftEdge[y])
    return 2;
if (x >= width-1 && edgeOpen[0] && y >=0 && y < rightEdge.length && rightEdge[y])
    return 0;
if (y <=0 && edgeOpen[3] && x >=0 && x < topEdge.length && topEdge[x])
    return 3;
if (y >= height-1 && edgeOpen[1] && x >=0 && x < bottomEdge.length && bottomEdge[x])
    return 1;
    
return -1;
}

public final int spriteAt(int x, int y, boolean checkTime)
{
int cellX = (int)MathUtil.floorDiv(x, Viewport.width);
int cellY = (int)MathUtil.floorDiv(y, Viewport.height);

short result = -1;

for(int i=0; i<9; i++)
    {
    int tmpx = cellX+NEIGHBOR_OFFSETS[i][0];
    int tmpy = cellY+NEIGHBOR_OFFSETS[i][1];
    
    if(!isInside(tmpx, tmpy) )
        continue;
    
    short sprite = tiles[tmpx][tmpy].spriteIndex;
    
    if(sprite >= 0)
        {
        MapObject sp = sprites[sprite];

        // Every neighbour is tested and a later hit overwrites an earlier one, so the last match
        // in NEIGHBOR_OFFSETS order wins, unlike findSpriteNear, which returns the first.
        if(sp.hitTest(x, y, true, this) )
            result = sprite;
        }
    }
    
return result;
}

/**
 * Matches by value on x, y, type and height, not by reference, and drops only the first match;
 * e.g. removing the match at index 1 of four items copies index 0, then indices 2 and 3 into slots
 * 1 and 2 of a three-slot array. With no match the same array is returned.
 */
private static TileItem [] removeItem(TileItem [] items, TileItem item)
{
int index = -1;
int itemsLen = items.length;

for(int i=0; i<itemsLen; i++)
    {
    TileItem tmp = items[i];

    if(tmp.x == item.x && tmp.y == item.y && tmp.type == item.type && tmp.height == item.height)
        {
        index = i;
        break;
        }
    }
    
    
if(index >=0)
    {
    TileItem [] newItems = new TileItem[items.length-1];
    
    if(index > 0)    
        System.arraycopy(items, 0, newItems, 0, index);
    if(newItems.length-index > 0)
        System.arraycopy(items, index+1, newItems, index, newItems.length-index);
    
    return newItems;
    }

return items;
}

/**
 * A cell blocks when any of its decorations has a loopable level, or when its base tile set is
 * visible and none has a reversed level; negative types are skipped. baseTile indexes tileSets, so
 * it must be non-negative here.
 */
private boolean computeBlocked(int x, int y)
{
boolean blocking = false, walkable = false;
TileItem [] items = tiles[x][y].items;

for(int i=0, len=items.length; i<len; i++)
    {
    TileItem item = items[i];
    
    if(item.type < 0)
        continue;
    if(GameController.decorations[item.type].loopable)
        blocking = true;
    if(GameController.decorations[item.type].reversed)
        walkable = true;        
    }
    
return (GameController.tileSets[tiles[x][y].baseTile].visible && !walkable || blocking);
}

public final void placeObjects(int [][] indices, boolean updateBlocks)
{
// Each entry is {x, y, type} in cells; off-map entries are skipped, the cell's decorations are
// cleared, and one decoration of height 0 is put at the cell's center.
for(int i=0; i< indices.length; i++)
    {
    int x = indices[i][0];
    int y = indices[i][1];
    
    if(!isInside(x, y) )
        continue;
    
    detachItems(x, y);
    addItem(new TileItem((short)(x *Viewport.width +Viewport.width /2), (short)(y *Viewport.height +Viewport.height /2), (short)indices[i][2], (short)0));    
    // A placed object also clears the cell's map sprite mark.
    tiles[x][y].spriteIndex = -1;
    }

// Passing false lets a caller place several batches and refresh the overlay and bounds once.
if(updateBlocks == true)
    {
    MessageOverlay.instance.markDirty();
    updateBounds();
    }
}

public final void addItems(TileItem [] items)
{
for(int i=0; i<items.length; i++)
    addItem(items[i]);

MessageOverlay.instance.markDirty();
updateBounds();
}

/**
* @return Возвращает пачку подвинутых (таким образом — «удалённых») декораций, если они есть; иначе — массив с нулевой длиной.
*/
private TileItem [] detachItems(int x, int y)
{
// Empties the base cell's list and drops each decoration from the itemsByCell list of its own
// anchor cell, which may differ from (x, y); blocked is recomputed only when something was
// removed.
TileItem [] items = tiles[x][y].items;

if(items.length >0)
    {
    tiles[x][y].items = new TileItem[0];
    
    for(int i=0, len=items.length; i<len; i++)
        {
        TileItem item = items[i];
        short tmpx = (short)(item.x /Viewport.width);
        short tmpy = (short)(item.y /Viewport.height);
        
        tiles[tmpx][tmpy].itemsByCell = removeItem(tiles[tmpx][tmpy].itemsByCell, item);
        }

    tiles[x][y].blocked = computeBlocked(x, y);
    }
    
return items;
}

private void addItem(TileItem item)
{
// The base cell uses y plus height; e.g. with a cell height of 32, an item at y 40 with height 30
// goes into row 2 for items and blocked, but row 1 for itemsByCell. Both rows must be on the map,
// or the item is dropped.
int cellx = item.x /Viewport.width, celly = (item.y +item.height)/Viewport.height;

if(!isInside(cellx, celly) || !isInside(cellx, item.y /Viewport.height) )
    return;

// Each add copies into an array one longer, so both lists keep insertion order.
TileItem [] tn, ta = tiles[cellx][celly].items;

tn = new TileItem[ta.length+1];
System.arraycopy(ta, 0, tn, 0, ta.length);
tn[tn.length-1] = item;        
tiles[cellx][celly].items = tn;
// Only the base cell's items decide blocking, so only that cell is refreshed.
tiles[cellx][celly].blocked = computeBlocked(cellx, celly);

cellx = item.x /Viewport.width;
celly = item.y /Viewport.height;
ta = tiles[cellx][celly].itemsByCell;
tn = new TileItem[ta.length+1];
System.arraycopy(ta, 0, tn, 0, ta.length);
tn[tn.length-1] = item;
tiles[cellx][celly].itemsByCell = tn;
}

public final void addItemAt(int x, int y, int type, short height)
{
// x and y are cells; the decoration is centered in cell (x, y), and cellY is the row where its
// center plus height falls, which is where addItem files it, so that cell's old decorations are
// cleared first.
int cellY = (y *Viewport.height +Viewport.height/2+(int)height)/Viewport.height;

if(!isInside(x, y) || !isInside(x, cellY) )
    return;

detachItems(x, cellY);
addItem(new TileItem((short)(x *Viewport.width +Viewport.width /2), (short)(y *Viewport.height +Viewport.height /2), (short)type, height));
}

private void indexObjects()
{
// When two objects share a cell, the later index overwrites the earlier one.
for(short i=0; i< objects.length && i< objectPositions[0].length && i< objectPositions[1].length; i++)
    if(isInside(objectPositions[0][i], objectPositions[1][i]) )
        tiles[objectPositions[0][i]][objectPositions[1][i]].objectIndex = i;
}

/**
 * Each on-map sprite first marks its cell; variant 0 with a non-negative levelIndex puts its
 * decoration there, variant 1 puts secondLevelIndex, and variant 2 clears the decorations based in
 * the row at pixelY plus height and unmarks the cell.
 */
private void restoreSprites()
{
for(short i=0; i< sprites.length; i++)
    {
    if(!isInside(sprites[i].tileX, sprites[i].tileY) )
        continue;
    
    tiles[sprites[i].tileX][sprites[i].tileY].spriteIndex = i;                
    
    if(sprites[i].variant == 0 && sprites[i].levelIndex >= 0)            
        addItemAt(sprites[i].tileX, sprites[i].tileY, sprites[i].levelIndex, sprites[i].height);            
    if(sprites[i].variant == 1)            
        addItemAt(sprites[i].tileX, sprites[i].tileY, sprites[i].secondLevelIndex, sprites[i].height);
    if(sprites[i].variant == 2)
        {
        // The row comes from the sprite's pixel position plus its height, not from tileY.
        int cellY = (sprites[i].pixelY+sprites[i].height)/Viewport.height;
        
        if(isInside(sprites[i].tileX, cellY) )
            detachItems(sprites[i].tileX, cellY);
        tiles[sprites[i].tileX][sprites[i].tileY].spriteIndex = -1;
        }
    }
}

public final void collectVisible(Camera camera)
{
// The cell range covering the camera rectangle, end inclusive, is clamped into the map so the
// loops below never index outside tiles.
int startX = (int)MathUtil.floorDiv(camera.getX(), Viewport.width),
    startY = (int)MathUtil.floorDiv(camera.getY(), Viewport.height),
    endX = (int)MathUtil.floorDiv(camera.getX()+camera.getWidth(), Viewport.width),
    endY = (int)MathUtil.floorDiv(camera.getY()+camera.getHeight(), Viewport.height);

if(startX <0)
    startX = 0;
if(startX >width-1)
    startX = width-1;
if(startY <0)
    startY = 0;
if(startY >height-1)
    startY = height-1;

if(endX <0)
    endX = 0;
if(endX >width-1)
    endX = width-1;
if(endY <0)
    endY = 0;
if(endY >height-1)
    endY = height-1;

// Rebuilt on every call; object indices are stored as Integer in column-then-row order.
visibleIds.removeAllElements();
    
for(int x=startX; x<=endX; x++)
for(int y=startY; y<=endY; y++)
    {
    if(tiles[x][y].objectIndex <0)
        continue;
    
    visibleIds.addElement(new Integer(tiles[x][y].objectIndex));
    }
}

/**
* Cells outside the map count as blocked.
*/
public final boolean isBlocked(int x, int y)
{
if(x >=0 && y>=0 && x<width && y<height && tiles[x][y].blocked == false)
    return false;
    
return true;
}

/**
 * bounds holds the width and height in cells, doubled; e.g. a 40 by 25 map gives {80, 50}.
 */
public final void updateBounds()
{
bounds = new int[2];
bounds[0] = width  <<1;
bounds[1] = height<<1;
renderer = null;
}

/**
 * dim 0 divides by the cell height and any other value by the cell width, flooring so negatives
 * map to negative cells.
 */
public static int toCell(int value, int dim)
{
return (int)MathUtil.floorDiv(value, (dim == 0)? Viewport.height: Viewport.width);
}

/**
 * Does nothing until a grid exists (section 4 of readStage or copyFrom); range and scale are
 * passed on, each raised by 2.
 */
public final void scanCollisions(Vector trajectory, short startX, short startY, short endX, short endY, short range, short scale)
{
if(grid == null)
    return;

grid.tracePath(trajectory, this, startX, startY, endX, endY, (short)Viewport.width, (short)Viewport.height, (short)(range+2), (short)(scale+2));
}

/**
 * Returns -1 until a grid exists; otherwise it returns what grid.measureCost yields for the two
 * points.
 */
public final int findTarget(short startX, short startY, short endX, short endY, boolean field)
{
if(grid == null)
    return -1;

int result = grid.measureCost(this, startX, startY, endX, endY, (short)Viewport.width, (short)Viewport.height, Viewport.diagonal, true);
        
return result;
}

/**
 * Copies src's size, tile layers, blocked flags and decorations: cells are reused when the
 * dimensions match, each decoration becomes a new TileItem, and itemsByCell is rebuilt from the
 * copies' anchor cells so both lists share the same objects. Sprites, objects and edge data are
 * not copied, and grid is replaced by a new GridPathFinder.
 */
public final void copyFrom(TileMap src, boolean flipped)
{
visibleIds = null;

width = src.width;
height = src.height;
pixelWidth = src.pixelWidth;
pixelHeight = src.pixelHeight;

// Reusing the cell array avoids reallocation; reset clears whatever the previous map left in each
// cell.
if(tiles == null || tiles.length != width || tiles[0].length != height)
    {
    tiles = new Tile2[width][];

    for(int x=0; x<width; x++)
        {
        tiles[x] = new Tile2[height];

        for(int y=0; y<height; y++)
            tiles[x][y] = new Tile2();
        }
    }
else
    {
    for(int x=0; x<width; x++)
    for(int y=0; y<height; y++)
        tiles[x][y].reset();
    }

for(int x=0; x<width; x++)
for(int y=0; y<height; y++)
    {
    tiles[x][y].baseTile    = src.tiles[x][y].baseTile;    
    tiles[x][y].floorTile   = src.tiles[x][y].floorTile;
    tiles[x][y].frontTile   = src.tiles[x][y].frontTile;
    tiles[x][y].frontVariant= src.tiles[x][y].frontVariant;
    tiles[x][y].backTile    = src.tiles[x][y].backTile;
    tiles[x][y].backVariant = src.tiles[x][y].backVariant;
    }

grid = new GridPathFinder(width, height);

// Decorations are gathered per anchor cell in vectors first, because each cell's final array size
// is known only after every cell has been scanned.
Vector obstacles[][] = new Vector[width][];

for(int i=0; i<width; i++)
    obstacles[i] = new Vector[height];

for(int x=0; x<width; x++)
for(int y=0; y<height; y++)
    obstacles[x][y] = new Vector();
    
for(int x=0; x<width; x++)
for(int y=0; y<height; y++)
    {
    TileItem [] items = src.tiles[x][y].items;
    int len = items.length;

    tiles[x][y].items = new TileItem[len];

    for(int i=0; i<len; i++)
        {
        TileItem old = items [i];
        tiles[x][y].items[i] = new TileItem(old.x, old.y, old.type, old.height);
        TileItem item = tiles[x][y].items[i];
        Vector cellVec = obstacles[item.x/Viewport.width][item.y/Viewport.height];
        cellVec.addElement(item);
        }
    tiles[x][y].blocked = src.tiles[x][y].blocked;
    }

for(int x=0; x<width; x++)
for(int y=0; y<height; y++)
    {
    Vector v = obstacles[x][y];
    tiles[x][y].itemsByCell = new TileItem [obstacles[x][y].size()];

    int len = tiles[x][y].itemsByCell.length;

    for(int i=0; i<len; i++)
        tiles[x][y].itemsByCell[i] = (TileItem)v.elementAt(i);
    }
}

/**
 * Each call reads one section chosen by mask; any exception, including the IOException for a
 * decoration outside the map, is printed and swallowed, and the fields already read stay as they
 * are.
 */
public final void readStage(PacketWriter pw, DataInputStream input, BitmapFont font, int mask)
{
try
{
if(mask == 1)
    {
    // Section 1: map parameters, object labels laid out with the given font, object cell positions
    // and the four edgeOpen flags.
    visibleIds.removeAllElements();
    revision  = input.readInt();
    shotRange = input.readInt();
    hitRange  = input.readInt();
    lastStage = input.readInt();
    stageMark = input.readInt();

    objects = null;
    int oLen = input.readInt();
    objects = new LineLayout[oLen];
    // One parser is reused for every label, and each layout consumes its result straight after
    // parse.
    GlyphParser gl = new GlyphParser();
    
    for(int i=0; i<oLen; i++)
        {
        objects[i] = new LineLayout();
        gl.parse(input.readUTF(), GameController.fontAnimation);
        objects[i].layout(gl, 0x48, 1, font);
        }
    
    int posLen = input.readInt();
    objectPositions[0] = new int[posLen];
    objectPositions[1] = new int[posLen];

    for(int i=0; i<posLen; i++)
        {
        objectPositions[0][i] = input.readInt();
        objectPositions[1][i] = input.readInt();
        }
    
    for(int i=0; i<edgeOpen.length; i++)
        edgeOpen[i] = input.readBoolean();
    }

if(mask == 2)
    {
    // Section 2: size, cell array, and the base and floor layers; it must come before sections 3,
    // 4 and 18, which loop over width and height.
    width = input.readInt();
    height = input.readInt();
    pixelWidth = width*Viewport.width;
    pixelHeight = height*Viewport.height;

    if(tiles == null || tiles.length != width || tiles[0].length != height)
        {
        tiles = new Tile2[width][];

        for(int x=0; x<width; x++)
            {
            tiles[x] = new Tile2[height];

            for(int y=0; y<height; y++)
                tiles[x][y] = new Tile2();
            }
        }
    else
        {
        for(int x=0; x<width; x++)
        for(int y=0; y<height; y++)
            tiles[x][y].reset();
        }

    // An int precedes each layer and each column; it is read and discarded, and the loop counts
    // come from width and height.
    input.readInt();

    for(int x=0; x<width; x++)
        {
        input.readInt();

        for(int y=0; y<height; y++)
            tiles[x][y].baseTile = input.readShort();
        }

    input.readInt();

    for(int x=0; x<width; x++)
        {
        input.readInt();

        for(int y=0; y<height; y++)
            tiles[x][y].floorTile = input.readShort();
        }
    }

if(mask == 3)
    {
    // Section 3: front and back layers, two shorts per cell, each cell also preceded by a
    // discarded int.
    input.readInt();

    for(int x=0; x<width; x++)
        {
        input.readInt();

        for(int y=0; y<height; y++)
            {
            input.readInt();
            tiles[x][y].frontTile = input.readShort();
            tiles[x][y].frontVariant = input.readShort();
            }
        }

    input.readInt();

    for(int x=0; x<width; x++)
        {
        input.readInt();

        for(int y=0; y<height; y++)
            {
            input.readInt();
            tiles[x][y].backTile = input.readShort();
            tiles[x][y].backVariant = input.readShort();
            }
        }
    }

if(mask == 4)
    {
    // Section 4: per-cell decorations, then map sprites; each decoration stays in the cell it was
    // read for and is also filed under its anchor cell, whose range is checked before use.
    Vector [][] obstacles;
    obstacles = new Vector[width][];
    
    for(int i=0; i<width; i++)
        obstacles[i] = new Vector[height];
    
    grid = new GridPathFinder(width, height);        

    for(int x=0; x<width; x++)
    for(int y=0; y<height; y++)
        {
        obstacles[x][y] = new Vector<TileItem>();
        }

    for(int x=0; x<width; x++)
    for(int y=0; y<height; y++)
        {
        int len = input.readShort();
        tiles[x][y].items = new TileItem[len];

        for(int i=0; i<len; i++)
            {
            tiles[x][y].items[i] = new TileItem(input.readShort(), input.readShort(), input.readShort(), input.readShort());
            TileItem item = tiles[x][y].items[i];
            
            if(!isInside(item.x/Viewport.width, item.y/Viewport.height) )
                throw new IOException("Item outside map: " + item.x + ", " + item.y);
            
            Vector<TileItem> cellVec = obstacles[item.x/Viewport.width][item.y/Viewport.height];
            cellVec.addElement(item);
            }

        // Blocked is computed as each cell's items are read, which needs baseTile from section 2.
        tiles[x][y].blocked = computeBlocked(x, y);
        }

    for(int x=0; x<width; x++)
    for(int y=0; y<height; y++)
        {
        Vector<TileItem> v = obstacles[x][y];
        tiles[x][y].itemsByCell = new TileItem [obstacles[x][y].size()];

        int len = tiles[x][y].itemsByCell.length;

        for(int i=0; i<len; i++)
            tiles[x][y].itemsByCell[i] = v.elementAt(i);
        }
    
    sprites = null;
    // Sprites must exist before sections 16 and 18 and before finishLoad.
    sprites = new MapObject[input.readInt()];

    for(int i=0; i<sprites.length; i++)
        {
        sprites[i] = new MapObject(i);
        sprites[i].readFrom(input);
        }
    }

if(mask == 16)
    {
    // Section 16: overrides variant for the first c sprites, in index order.
    int c = input.readInt();
    
    for(int i=0; i<c; i++)
        sprites[i].variant = input.readInt();
    }

if(mask == 5)
    {
    // Section 5: replaces the renderer's enemy list; section 7 later fills per-enemy state and
    // expects the same count.
    GameController.mapRenderer.enemies = null;
    GameController.mapRenderer.enemies = new Enemy[input.readInt()];

    for(int i=0; i<GameController.mapRenderer.enemies.length; i++)
        {
        GameController.mapRenderer.enemies[i] = new Enemy();
        GameController.mapRenderer.enemies[i].load(input, true, true);
        }
    }

if(mask == 6)
    {
    // Section 6: markers as {x, y, type} triples for placeObjects and pendingItems of height 0 for
    // addItems, both used by finishLoad, followed by the label and three flags.
    markers = new int[pw.input.readInt()][];
                    
    for(int i=0; i< markers.length; i++)
        {
        markers[i] = new int[3];
        markers[i][0] = pw.input.readInt();
        markers[i][1] = pw.input.readInt();
        markers[i][2] = pw.input.readInt();
        }

        
    pendingItems = new TileItem[pw.input.readShort()];
                
    for(int i=0; i<pendingItems.length; i++)
        pendingItems[i] = new TileItem(pw.input.readShort(), pw.input.readShort(), pw.input.readShort(), (short)0);

    label = pw.input.readUTF();
    flagY = pw.input.readBoolean();
    flagX = pw.input.readBoolean();
    flagZ = pw.input.readBoolean();
    }

if(mask == 7)
    {
    // Section 7: a size mismatch only shows an error; the loop still runs over the existing
    // enemies.
    int size = input.readInt();
    
    if(size != GameController.mapRenderer.enemies.length)
        GameController.showError("Ошибка на этапе 7.2");
    
    for(int i=0; i< GameController.mapRenderer.enemies.length; i++)
        {
        GameController.mapRenderer.enemies[i].flipped = input.readBoolean();
        GameController.mapRenderer.enemies[i].behaviour = input.readInt();
        GameController.mapRenderer.enemies[i].active = input.readBoolean();
        GameController.mapRenderer.enemies[i].waypoints[0].position[0] = input.readInt();
        GameController.mapRenderer.enemies[i].waypoints[0].position[1] = input.readInt();
        }
    }

if(mask == 18)
    {
    // Section 18: zones, then edge arrays. cells maps each zone index to the last sprite of type
    // 409 that carries it; a zone with no such sprite gets 0.
    zones = new StrategyTable[input.readShort()];
    int [] cells = new int[zones.length];
    
    for(int i=0; i<sprites.length; i++)
        {
        if(sprites[i].type == 409)
            {
            cells[sprites[i].zoneIndex] = i;
            }
        }
    
    for(int i=0; i< zones.length; i++)
        zones[i] = new StrategyTable(input, cells[i]);
    
    // Top and bottom arrays are per column and left and right per row, matching how edgeOf indexes
    // them.
    topEdge = new boolean[width];
    
    for(int i=0; i< topEdge.length; i++)
        topEdge[i] = input.readBoolean();
    
    bottomEdge = new boolean[width];        
    for(int i=0; i< bottomEdge.length; i++)
        bottomEdge[i] = input.readBoolean();
    
    leftEdge = new boolean[height];        
    for(int i=0; i< leftEdge.length; i++)
        leftEdge[i] = input.readBoolean();
    
    rightEdge = new boolean[height];        
    for(int i=0; i< rightEdge.length; i++)
        rightEdge[i] = input.readBoolean();
    }
}

catch(Exception xc)
{
xc.printStackTrace();
}
}

public final void finishLoad()
{
// Needs sections 4 and 6 to have been read: it uses pixel size, sprites, markers and pendingItems.
SpriteGrid sf = GameController.mapRenderer;

// Cells come out narrower than 660 pixels; e.g. pixelWidth 1500 gives 3 columns of 500, and 1320
// also gives 3 columns, of 440, because of the +1.
sf.columns = pixelWidth/660+1;
sf.rows = pixelHeight/660+1;

sf.cellWidth  = pixelWidth /sf.columns;
sf.cellHeight = pixelHeight/sf.rows;

sf.cells = new Vector[sf.columns][sf.rows];

for(int x=0; x<sf.columns; x++)
for(int y=0; y<sf.rows; y++)
    sf.cells[x][y] = new Vector<Actor2>();

// The cell vectors must exist before rebuildGrid.
GameController.mapRenderer.rebuildGrid();
            
// Sprites are marked and their decorations placed first; markers then overwrite their cells,
// clearing decorations and sprite marks, and pending decorations are added last without clearing
// anything.
indexObjects();
restoreSprites();
placeObjects(markers, true);
addItems(pendingItems);

markers = null;

updateBounds();
}

public final void collectSprites(Camera camera, SpriteList output, SpriteList actors)
{
// The cell range is widened by the largest decoration extents on each side, so decorations
// anchored just outside the view are still collected, then clamped into the map.
int tx = (int)MathUtil.floorDiv(camera.getX()-GameController.maxDecorationWidth, Viewport.width),
    ty = (int)MathUtil.floorDiv(camera.getY()-GameController.maxDecorationSpan, Viewport.height),
    tx2 = (int)MathUtil.floorDiv(camera.getX()+camera.getWidth()+GameController.maxDecorationHeight, Viewport.width),
    ty2 = (int)MathUtil.floorDiv(camera.getY()+camera.getHeight()+GameController.minDecorationY, Viewport.height);

if(tx <0)
    tx = 0;
if(tx >width-1)
    tx = width-1;
if(ty <0)
    ty = 0;
if(ty >height-1)
    ty = height-1;

if(tx2 <0)
    tx2 = 0;
if(tx2 >width-1)
    tx2 = width-1;
if(ty2 <0)
    ty2 = 0;
if(ty2 >height-1)
    ty2 = height-1;

// Rows outer, columns inner; walking itemsByCell takes each decoration once, from its anchor cell.
for(int i=ty; i<=ty2; i++)
for(int j=tx; j<=tx2; j++)
    {
    TileItem [] items = tiles[j][i].itemsByCell;

    for(int k=0, len=items.length; k<len; k++)
        {
        TileItem item = items[k];

        if(item.type < 0)
            continue;

        Level level = GameController.decorations[item.type];
        // Each decoration becomes a pooled entry from its position, y plus height plus the level's
        // kind, and its level, and is inserted in sorted order.
        Pool tb = Pool.obtain(item.x, item.y, (short)(item.y+item.height+level.kind), level, false);
        output.insertSorted(tb);

        // The actor overlap test runs only for levels with altFrames.
        if(level.altFrames == null)
            continue;            

        boolean hit = false;

        // an actor before the decoration in the list that overlaps it marks it as hit
        for(Actor2 bot = actors.head; bot !=null && bot.isInFrontOf(tb) ==false; bot=bot.poolNext)
            if(bot.isSolid() == true &&
                    bot.getRight () >= tb.toKey ()   && bot.toKey()  <= tb.getRight() &&
                    bot.getBottom() >= tb.getTop()     && bot.getTop() <= tb.getBottom())
                {
                hit = true;
                break;
                }

        if(hit == true)
            tb.markDirty(true);
        }
        
    short mapObject = tiles[j][i].spriteIndex;
    Actor2 [] saddy;
        
    // A cell's map sprite adds every actor that getSprites returns; null adds nothing.
    if(mapObject >= 0 && (saddy = sprites[mapObject].getSprites(this)) != null)
    for(int k=0; k<saddy.length; k++)
            output.insertSorted(saddy[k]);
    }
}

/**
 * Takes cell coordinates directly, unlike isOccupied, which takes pixels.
 */
@Override
public final boolean isSolid(short x, short y)
{
return isBlocked(x, y);
}

/**
 * Pixels are floored to cells, so off-map points count as blocked.
 */
@Override
public final boolean isOccupied(short x, short y)
{
return isBlocked((int)MathUtil.floorDiv(x, Viewport.width), (int)MathUtil.floorDiv(y, Viewport.height));
}
}
