/*
 * Renders a tile map into a pair of off-screen sprites and keeps them current as the camera moves.
 * updateViewport sizes the tile window, the buffers and the repaint grids, and must run before any
 * drawing. scroll finds the visible tile window from the camera position. When the new window
 * overlaps the old one, it copies the last frame shifted, paints only the exposed strips, then
 * swaps which sprite is written next and which holds the finished frame. draw repaints flagged
 * cells into the finished frame, and the markTiles methods set those flags for tiles that match an
 * index. Each tile is painted as a base grid, an optional floor decoration and an optional
 * overlay, and edge pieces are drawn in a later pass over the bases.
 */
package app.game;

import app.AssetRegistry;
import app.GameController;
import app.core.Camera;
import app.core.MathUtil;
import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

public final class TileScroller {

   /**
    * Camera last passed to updateViewport, compared by identity, so a different camera forces a
    * re-layout even at the same size.
    */
   private Object lastViewport = null;
   /**
    * Painter that scroll writes the next frame through; it belongs to the sprite that buffer does
    * not point to.
    */
   private Painter canvas;
   /**
    * True while canvas is graphicsA and buffer is bufferB; draw uses it to pick the painter of the
    * finished frame.
    */
   private boolean flipped;
   private Sprite bufferA;
   private Sprite bufferB;
   /**
    * Sprite holding the most recent complete frame; scroll copies it, shifted, into canvas before
    * the roles swap.
    */
   public Sprite buffer;
   private Painter graphicsA;
   private Painter graphicsB;
   /**
    * Inclusive tile coordinates of the window the buffers show; 10000 to 11000 is a sentinel
    * meaning no window has been drawn yet.
    */
   public int visibleLeft;
   public int visibleTop;
   public int visibleRight;
   public int visibleBottom;
   /**
    * Per-cell repaint flags indexed [tileX - visibleLeft + 1][tileY - visibleTop + 1], with one
    * spare cell on each side so the ring around the window has an index.
    */
   private boolean[][] dirty;
   /**
    * Edge-piece repaint flags on the same grid, where index 0 stands for the tile one left of or
    * above the window, matching the edge pass that starts at left - 1.
    */
   private boolean[][] edgeDirty;
   /**
    * Viewport used to fill tiles outside the map; set once by loadBackground and needed before
    * drawEdgeTile runs.
    */
   private Viewport background = null;
   private boolean showOverlay = false;
   /**
    * Window size in tiles, set by updateViewport; both repaint grids are two larger in each
    * direction.
    */
   public int tilesWide;
   public int tilesHigh;


   /**
    * Restores the sentinel window and flags every cell. While the sentinel holds, the markTiles
    * methods do nothing, and a window with all coordinates below 10000 fails scroll's overlap test
    * and takes the full-redraw branch.
    */
   public final void resetBounds() {
      this.visibleLeft = 10000;
      this.visibleTop = 10000;
      this.visibleRight = 11000;
      this.visibleBottom = 11000;
      this.setAllDirty(true);
   }

   public final void setShowOverlay(boolean show) {
      this.showOverlay = show;
   }

   /**
    * Recomputes the window size for the camera, and rebuilds buffers and grids only when the size
    * changed or a different camera is passed; returns true in that case and false otherwise.
    */
   public final boolean updateViewport(Camera camera, Viewport[] viewports) {
      this.loadBackground(viewports);
      // One tile more than ceilDiv gives, because a camera starting partway into a tile spans an
      // extra column: width 240 with 24-pixel tiles gives 10 + 1 = 11 columns.
      int cols = (int)MathUtil.ceilDiv((long)camera.getWidth(), (long)Viewport.width) + 1;
      int rows = (int)MathUtil.ceilDiv((long)camera.getHeight(), (long)Viewport.height) + 1;
      if(cols == this.tilesWide && rows == this.tilesHigh && this.lastViewport == camera) {
         return false;
      } else {
         this.lastViewport = camera;
         this.tilesWide = cols;
         this.tilesHigh = rows;
         this.bufferA = null;
         this.bufferB = null;
         // Sprites, painters and the swap state are set up only in this case; otherwise bufferA
         // and bufferB stay null.
         if(!GameController.vibrationEnabled && com.platform.core.Scheduler.getInstance().getMode() == 1) {
            try {
               this.bufferA = Sprite.createBlank(this.tilesWide * Viewport.width, this.tilesHigh * Viewport.height);
               this.bufferB = Sprite.createBlank(this.tilesWide * Viewport.width, this.tilesHigh * Viewport.height);
            } catch (Exception e) {
               e.printStackTrace();
            }

            this.graphicsA = this.bufferA.createPainter();
            this.graphicsB = this.bufferB.createPainter();
            // Start state: write into A next, with B as the finished frame, which matches flipped
            // = true.
            this.canvas = this.graphicsA;
            this.buffer = this.bufferB;
            this.flipped = true;
         }

         // The grids are replaced at the new size, so flags set before a re-layout are lost, and
         // setAllDirty then asks for a full repaint.
         this.dirty = new boolean[this.tilesWide + 2][this.tilesHigh + 2];
         this.edgeDirty = new boolean[this.tilesWide + 2][this.tilesHigh + 2];
         this.setAllDirty(true);
         // Sentinel window, so the next scroll treats the camera window as new.
         this.visibleLeft = 10000;
         this.visibleTop = 10000;
         this.visibleRight = 11000;
         this.visibleBottom = 11000;
         return true;
      }
   }

   /**
    * Takes viewports[23] as the background the first time an array longer than 23 arrives, and
    * keeps it even if later arrays differ.
    */
   private void loadBackground(Viewport[] viewports) {
      if(this.background == null && viewports != null && 23 < viewports.length) {
         this.background = viewports[23];
      }

   }

   /**
    * Repaints flagged cells of the current window into the finished frame: graphicsB while
    * flipped, when buffer is bufferB, and graphicsA otherwise. It does nothing while
    * vibrationEnabled is set or the scheduler mode is 2.
    */
   public final void draw(TileMap map, Viewport[] viewports) {
      if(!GameController.vibrationEnabled && com.platform.core.Scheduler.getInstance().getMode() != 2) {
         if(this.flipped) {
            this.drawAll(this.graphicsB, map, viewports, this.visibleLeft, this.visibleTop, this.visibleRight, this.visibleBottom);
         } else {
            this.drawAll(this.graphicsA, map, viewports, this.visibleLeft, this.visibleTop, this.visibleRight, this.visibleBottom);
         }
      }
   }

   /**
    * Moves the window to the camera position; nothing is repainted while the computed window stays
    * inside the current one.
    */
   public final void scroll(Camera camera, TileMap map, Viewport[] viewports) {
      if(!GameController.vibrationEnabled && com.platform.core.Scheduler.getInstance().getMode() != 2) {
         int left = (int)MathUtil.floorDiv((long)camera.getX(), (long)Viewport.width);
         int top = (int)MathUtil.floorDiv((long)camera.getY(), (long)Viewport.height);
         int right = left + this.tilesWide - 1;
         int bottom = top + this.tilesHigh - 1;
         if(left < this.visibleLeft || right > this.visibleRight || top < this.visibleTop || bottom > this.visibleBottom) {
            // The new and old windows share at least one tile, so the old pixels can be reused.
            if(right >= this.visibleLeft && bottom >= this.visibleTop && left <= this.visibleRight && top <= this.visibleBottom) {
               // Copy the previous frame shifted, then redraw only the newly exposed columns and rows.
               int shiftX = left - this.visibleLeft;
               int shiftY = top - this.visibleTop;
               // With tilesWide 5 and the old window at columns 10..14, moving to 12..16 gives
               // shiftX 2. The old frame is drawn two tiles to the left, so columns 12..14 land in
               // slots 0..2, and the code below picks colCount 2 and startCol 16 - 1 = 15 to
               // repaint columns 15 and 16.
               this.canvas.drawTransformed(this.buffer, 0, 0, this.buffer.getWidth(), this.buffer.getHeight(), 0, -shiftX * Viewport.width, -shiftY * Viewport.height);
               int startCol = left;
               int colCount = 0;
               int startRow = top;
               int rowCount = 0;
               if(shiftX > 0) {
                  colCount = shiftX;
                  startCol = right - (colCount - 1);
               } else if(shiftX < 0) {
                  colCount = -shiftX;
                  startCol = left;
               }

               if(shiftY > 0) {
                  rowCount = shiftY;
                  startRow = bottom - (rowCount - 1);
               } else if(shiftY < 0) {
                  rowCount = -shiftY;
                  startRow = top;
               }

               this.drawShifted(this.canvas, map, viewports, left, top, right, bottom, startCol, colCount, startRow, rowCount);
               // Swap roles: the sprite just painted becomes buffer, and the other sprite's
               // painter becomes the next canvas.
               this.flipped = !this.flipped;
               if(this.flipped) {
                  this.canvas = this.graphicsA;
                  this.buffer = this.bufferB;
               } else {
                  this.canvas = this.graphicsB;
                  this.buffer = this.bufferA;
               }

               this.visibleLeft = left;
               this.visibleTop = top;
               this.visibleRight = right;
               this.visibleBottom = bottom;
            } else {
               // No overlap, so nothing can be copied; the window jumps and draw repaints
               // whichever cells are flagged.
               this.visibleLeft = left;
               this.visibleTop = top;
               this.visibleRight = right;
               this.visibleBottom = bottom;
               this.draw(map, viewports);
            }
         }
      }
   }

   /**
    * Sets both grids to value over the full padded size; the grids must already be allocated by
    * updateViewport.
    */
   public final void setAllDirty(boolean value) {
      for(int col = 0; col < this.tilesWide + 2; ++col) {
         for(int row = 0; row < this.tilesHigh + 2; ++row) {
            this.dirty[col][row] = value;
            this.edgeDirty[col][row] = value;
         }
      }

   }

   /**
    * Flags the cell and the three edge cells whose pieces reach into it: the left neighbour's
    * front piece on the shared vertical border, the cell's own pieces, and the upper neighbour's
    * back piece on the shared horizontal border. col and row must be at least 1.
    */
   private void markDirty(int col, int row) {
      this.dirty[col][row] = true;
      this.edgeDirty[col - 1][row] = true;
      this.edgeDirty[col][row] = true;
      this.edgeDirty[col][row - 1] = true;
   }

   /**
    * Flags each window tile, plus the ring to the right and below, whose baseTile equals index;
    * skipped while visibleLeft and visibleTop are both 10000.
    */
   public final void markTilesByIndex(int index, TileMap map) {
      if(this.visibleLeft != 10000 || this.visibleTop != 10000) {
         int left = this.visibleLeft;
         int top = this.visibleTop;
         // The scan reaches one tile past the visible window, clamped to the map. The dirty index
         // is tileX - visibleLeft + 1, measured from the unclamped window origin.
         int right = this.visibleRight + 1;
         int bottom = this.visibleBottom + 1;
         // For example, a window starting at -2 scans from tile 0, which gets dirty index 0 - (-2)
         // + 1 = 3.
         if(left < 0) {
            left = 0;
         }

         if(top < 0) {
            top = 0;
         }

         if(right >= map.width) {
            right = map.width - 1;
         }

         if(bottom >= map.height) {
            bottom = map.height - 1;
         }

         for(int tileX = left; tileX <= right; ++tileX) {
            for(int tileY = top; tileY <= bottom; ++tileY) {
               if(map.tiles[tileX][tileY].baseTile == index) {
                  this.markDirty(tileX - this.visibleLeft + 1, tileY - this.visibleTop + 1);
               }
            }
         }

      }
   }

   /**
    * Same scan as markTilesByIndex but matches floorTile, so cells showing a given decoration get
    * repainted.
    */
   public final void markTilesByOverlay(int index, TileMap map) {
      if(this.visibleLeft != 10000 || this.visibleTop != 10000) {
         int left = this.visibleLeft;
         int top = this.visibleTop;
         int right = this.visibleRight + 1;
         int bottom = this.visibleBottom + 1;
         if(left < 0) {
            left = 0;
         }

         if(top < 0) {
            top = 0;
         }

         if(right >= map.width) {
            right = map.width - 1;
         }

         if(bottom >= map.height) {
            bottom = map.height - 1;
         }

         for(int tileX = left; tileX <= right; ++tileX) {
            for(int tileY = top; tileY <= bottom; ++tileY) {
               if(map.tiles[tileX][tileY].floorTile == index) {
                  this.markDirty(tileX - this.visibleLeft + 1, tileY - this.visibleTop + 1);
               }
            }
         }

      }
   }

   /**
    * Paints flagged cells of the window left..right by top..bottom, with the window's top-left
    * tile at the painter origin, then paints edge pieces for flagged edge cells, including one
    * tile beyond on the left and top.
    */
   public final void drawAll(Painter painter, TileMap map, Viewport[] viewports, int left, int top, int right, int bottom) {
      this.loadBackground(viewports);
      SpriteFrame overlay = null;
      if(this.showOverlay) {
         overlay = AssetRegistry.dataItems[44];
      }

      int tileX = left;
      // col and row start at 1 because dirty index 0 is the ring to the left and above.
      int col = 1;
      int x = 0;
      while(tileX <= right) {
         int tileY = top;
         int row = 1;
         int y = 0;
         while(tileY <= bottom) {
            if(this.dirty[col][row]) {
               // In-map tiles get base grid, floor decoration and, where not blocked, the overlay;
               // tiles outside the map get the background and border markers.
               if(tileX >= 0 && tileY >= 0 && tileX < map.width && tileY < map.height) {
                  viewports[map.tiles[tileX][tileY].baseTile].grid.draw(painter, x, y);
                  short floor = map.tiles[tileX][tileY].floorTile;
                  if(floor >= 0) {
                     Level decoration = GameController.decorations[floor];
                     // The decoration is placed from the tile centre, shifted back by its
                     // halfWidth and rectX.
                     decoration.anim.draw(painter, x - decoration.halfWidth + Viewport.halfWidth, y - decoration.rectX + Viewport.halfHeight);
                  }

                  if(this.showOverlay) {
                     int blockY = tileY;
                     int blockX = tileX;
                     TileMap blockMap = map;
                     if(!map.isBlocked(blockX, blockY)) {
                        overlay.drawAt(painter, x, y, 0);
                     }
                  }
               } else {
                  this.drawEdgeTile(painter, map, tileX, x, tileY, y);
               }
            }

            ++tileY;
            ++row;
            y += Viewport.height;
         }

         ++tileX;
         ++col;
         x += Viewport.width;
      }

      // The edge pass runs after all bases so pieces that straddle a border draw over both
      // neighbours. It starts one tile left of and above the window, at -width and -height,
      // because those tiles' pieces reach into the window.
      int edgeX = left - 1;
      int edgeCol = 0;
      int edgeDrawX = -Viewport.width;
      while(edgeX <= right) {
         int edgeY = top - 1;
         int edgeRow = 0;
         int edgeDrawY = -Viewport.height;
         while(edgeY <= bottom) {
            if(edgeX >= 0 && edgeY >= 0 && edgeX < map.width && edgeY < map.height && this.edgeDirty[edgeCol][edgeRow]) {
               Tile2 tile = map.tiles[edgeX][edgeY];
               if(tile.frontTile >= 0) {
                  SpriteFrame frame = viewports[tile.frontTile].slots[tile.frontVariant];
                  // Front piece sits at the cell's right border, halfSlot to its left, so it
                  // overlaps the next column.
                  painter.drawTransformed(frame.image, frame.srcX, frame.srcY, frame.cellWidth, frame.srcHeight, 0, edgeDrawX + Viewport.width - Viewport.halfSlot, edgeDrawY);
               }

               if(tile.backTile >= 0) {
                  SpriteFrame frame = viewports[tile.backTile].slots[tile.backVariant];
                  // Back piece sits at the cell's bottom border, halfSlot above it, so it overlaps
                  // the next row.
                  painter.drawTransformed(frame.image, frame.srcX, frame.srcY, frame.cellWidth, frame.srcHeight, 0, edgeDrawX, edgeDrawY + Viewport.height - Viewport.halfSlot);
               }
            }

            ++edgeY;
            ++edgeRow;
            edgeDrawY += Viewport.height;
         }

         ++edgeX;
         ++edgeCol;
         edgeDrawX += Viewport.width;
      }

   }

   /**
    * Fills a tile outside the map with the background grid. On the ring just outside the map it
    * adds a border marker where the matching edge flag is set, 2 pixels in from the side facing
    * the map. Only leftEdge is null-checked, so the other three arrays must exist whenever it
    * does.
    */
   private void drawEdgeTile(Painter painter, TileMap map, int tileX, int x, int tileY, int y) {
      this.background.grid.draw(painter, x, y);
      if(map.leftEdge != null) {
         // Branches are tested in this order, so the corner (-1, -1) lands here and draws nothing,
         // since tileY is out of range.
         if(tileX == -1) {
            if(tileY >= 0 && tileY < map.height && map.leftEdge[tileY]) {
               AssetRegistry.dataItems[41].drawRightAligned(painter, x + Viewport.width - 2, y + Viewport.halfHeight, 0);
            }
         } else if(tileX == map.width) {
            if(tileY >= 0 && tileY < map.height && map.rightEdge[tileY]) {
               AssetRegistry.dataItems[42].drawFromTop(painter, x + 2, y + Viewport.halfHeight, 0);
            }
         } else if(tileY == -1) {
            if(tileX >= 0 && tileX < map.width && map.topEdge[tileX]) {
               AssetRegistry.dataItems[39].drawAboveBottom(painter, x + Viewport.halfWidth, y + Viewport.height - 2, 0);
            }
         } else if(tileY == map.height && tileX >= 0 && tileX < map.width && map.bottomEdge[tileX]) {
            AssetRegistry.dataItems[40].drawMidLeft(painter, x + Viewport.halfWidth, y + 2, 0);
         }

      }
   }

   // Draws only the columns and rows that came into view; the rest was copied from the previous frame.
   private void drawShifted(Painter painter, TileMap map, Viewport[] viewports, int left, int top, int right, int bottom, int startCol, int colCount, int startRow, int rowCount) {
      // Four passes follow: the new columns at full height, their edge pieces, the new rows across
      // columns not yet repainted, and those rows' edge pieces.
      this.loadBackground(viewports);
      SpriteFrame overlay = null;
      if(this.showOverlay) {
         overlay = AssetRegistry.dataItems[44];
      }

      int tileX = startCol;
      // Pixel x of the first new column relative to the window; startCol 15 in window 12..16 gives
      // 3 tiles in.
      int x = (startCol - left) * Viewport.width;
      while(tileX < startCol + colCount) {
         int tileY = top;
         int y = 0;
         while(tileY <= bottom) {
            if(tileX >= 0 && tileY >= 0 && tileX < map.width && tileY < map.height) {
               viewports[map.tiles[tileX][tileY].baseTile].grid.draw(painter, x, y);
               short floor = map.tiles[tileX][tileY].floorTile;
               if(floor >= 0) {
                  Level decoration = GameController.decorations[floor];
                  decoration.anim.draw(painter, x - decoration.halfWidth + Viewport.halfWidth, y - decoration.rectX + Viewport.halfHeight);
               }

               if(this.showOverlay) {
                  int blockY = tileY;
                  int blockX = tileX;
                  TileMap blockMap = map;
                  if(!map.isBlocked(blockX, blockY)) {
                     overlay.drawAt(painter, x, y, 0);
                  }
               }
            } else {
               this.drawEdgeTile(painter, map, tileX, x, tileY, y);
            }

            ++tileY;
            y += Viewport.height;
         }

         ++tileX;
         x += Viewport.width;
      }

      // Edge pieces start one column left of the new strip, since that column's front pieces reach
      // into it.
      int edgeX = startCol - 1;
      int edgeDrawX = (startCol - left) * Viewport.width - Viewport.width;
      while(edgeX < startCol + colCount) {
         int edgeY = top - 1;
         int edgeDrawY = -Viewport.height;
         while(edgeY <= bottom) {
            if(edgeX >= 0 && edgeY >= 0 && edgeX < map.width && edgeY < map.height) {
               Tile2 tile = map.tiles[edgeX][edgeY];
               if(tile.frontTile >= 0) {
                  SpriteFrame frame = viewports[tile.frontTile].slots[tile.frontVariant];
                  painter.drawTransformed(frame.image, frame.srcX, frame.srcY, frame.cellWidth, frame.srcHeight, 0, edgeDrawX + Viewport.width - Viewport.halfSlot, edgeDrawY);
               }

               if(tile.backTile >= 0) {
                  SpriteFrame frame = viewports[tile.backTile].slots[tile.backVariant];
                  painter.drawTransformed(frame.image, frame.srcX, frame.srcY, frame.cellWidth, frame.srcHeight, 0, edgeDrawX, edgeDrawY + Viewport.height - Viewport.halfSlot);
               }
            }

            ++edgeY;
            edgeDrawY += Viewport.height;
         }

         ++edgeX;
         edgeDrawX += Viewport.width;
      }

      // Columns already redrawn above are skipped when drawing the new rows.
      int skipLeft = 0;
      int skipRight = 0;
      if(colCount > 0) {
         if(startCol == left) {
            skipLeft = colCount;
         } else {
            skipRight = colCount;
         }
      }

      int rowY = startRow;
      int rowDrawY = (startRow - top) * Viewport.height;
      while(rowY < startRow + rowCount) {
         int rowX = left + skipLeft;
         int rowDrawX = skipLeft * Viewport.width;
         while(rowX <= right - skipRight) {
            if(rowX >= 0 && rowY >= 0 && rowX < map.width && rowY < map.height) {
               viewports[map.tiles[rowX][rowY].baseTile].grid.draw(painter, rowDrawX, rowDrawY);
               short floor = map.tiles[rowX][rowY].floorTile;
               if(floor >= 0) {
                  Level decoration = GameController.decorations[floor];
                  decoration.anim.draw(painter, rowDrawX - decoration.halfWidth + Viewport.halfWidth, rowDrawY - decoration.rectX + Viewport.halfHeight);
               }

               if(this.showOverlay) {
                  int blockY = rowY;
                  int blockX = rowX;
                  TileMap blockMap = map;
                  if(!map.isBlocked(blockX, blockY)) {
                     overlay.drawAt(painter, rowDrawX, rowDrawY, 0);
                  }
               }
            } else {
               this.drawEdgeTile(painter, map, rowX, rowDrawX, rowY, rowDrawY);
            }

            ++rowX;
            rowDrawX += Viewport.width;
         }

         ++rowY;
         rowDrawY += Viewport.height;
      }

      // Starts one row above the new rows, because that row's back pieces overlap the first new
      // row.
      int rowEdgeY = startRow - 1;
      int rowEdgeDrawY = (startRow - top) * Viewport.height - Viewport.height;
      while(rowEdgeY < startRow + rowCount) {
         int rowEdgeX = left - 1 + skipLeft;
         // One column before the first column the row pass covers, for the same reason as the
         // column edge pass.
         int rowEdgeDrawX = -Viewport.width + skipLeft * Viewport.width;
         while(rowEdgeX <= right - skipRight) {
            if(rowEdgeX >= 0 && rowEdgeY >= 0 && rowEdgeX < map.width && rowEdgeY < map.height) {
               Tile2 tile = map.tiles[rowEdgeX][rowEdgeY];
               if(tile.frontTile >= 0) {
                  SpriteFrame frame = viewports[tile.frontTile].slots[tile.frontVariant];
                  painter.drawTransformed(frame.image, frame.srcX, frame.srcY, frame.cellWidth, frame.srcHeight, 0, rowEdgeDrawX + Viewport.width - Viewport.halfSlot, rowEdgeDrawY);
               }

               if(tile.backTile >= 0) {
                  SpriteFrame frame = viewports[tile.backTile].slots[tile.backVariant];
                  painter.drawTransformed(frame.image, frame.srcX, frame.srcY, frame.cellWidth, frame.srcHeight, 0, rowEdgeDrawX, rowEdgeDrawY + Viewport.height - Viewport.halfSlot);
               }
            }

            ++rowEdgeX;
            rowEdgeDrawX += Viewport.width;
         }

         ++rowEdgeY;
         rowEdgeDrawY += Viewport.height;
      }

   }
}
