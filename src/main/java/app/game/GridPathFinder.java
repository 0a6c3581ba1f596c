/*
 * Finds a route for a box of pathW by pathH pixels across a grid of solid and free cells, and
 * turns it into pixel waypoints; addWaypointWithTurn inserts bend points so that each appended
 * step is straight or 45 degrees. searchCells runs a breadth-first search that writes each cell's
 * step depth into the shared grid array, and returns the target cell or the visited cell closest
 * to it by octile distance. buildPath and measureCost then walk that depth map back from the end
 * cell, so they must read grid inside the same synchronized call as the search. tracePath clamps
 * the target and shifts it so the box stays clear of solid cells, walks the cell path adding a
 * waypoint at each turn or wall correction, and appends the target last. measureCost adds up
 * per-step pixel costs instead of building points.
 */
package app.game;

import app.core.MathUtil;
import java.util.Vector;

public final class GridPathFinder {

    // Per diagonal direction: {offsetX, offsetY, moveAlongY, sign, useNextCell, gapFactorX, gapFactorY} for corner cells that may block the path
    private static final int[][][] neighborOffsets = {{{-1, -1, 0, 1, 0, 1, -1}, {1, 1, 1, -1, 0, 1, -1}, {-1, -1, 0, 1, 1, 1, -1}, {1, 1, 1, -1, 1, 1, -1}}, new int[0][], {{-1, 1, 0, 1, 0, 1, 1}, {1, -1, 1, 1, 0, 1, 1}, {1, -1, 1, 1, 1, 1, 1}, {-1, 1, 0, 1, 1, 1, 1}}, new int[0][], {{-1, -1, 1, 1, 0, -1, 1}, {1, 1, 0, -1, 0, -1, 1}, {-1, -1, 1, 1, 1, -1, 1}, {1, 1, 0, -1, 1, -1, 1}}, new int[0][], {{1, -1, 0, -1, 0, -1, -1}, {-1, 1, 1, -1, 0, -1, -1}, {1, -1, 0, -1, 1, -1, -1}, {-1, 1, 1, -1, 1, -1, -1}}, new int[0][], new int[0][]};

    // Search depth of each cell, -1 when not visited
    private short[] grid;

    // Search queue of (column, row) pairs
    private short[] queue;

    /**
     * Number of columns; cell (col, row) is stored at index gridWidth * row + col in grid, so each
     * row is contiguous.
     */
    private int gridWidth;

    /**
     * Number of rows; it bounds the downward neighbor checks in searchCells, buildPath and
     * measureCost.
     */
    private int gridHeight;

    /**
     * Sizes both buffers once for the grid. queue holds two shorts per cell, and searchCells marks
     * a cell before queuing it, so no cell is queued twice and columns * rows pairs always fit.
     * grid needs no fill here because every search resets it to -1.
     */
    public GridPathFinder(int columns, int rows) {
        this.grid = new short[columns * rows];
        this.queue = new short[(columns * rows) << 1];
        this.gridWidth = columns;
        this.gridHeight = rows;
    }

    /**
     * Appends pixel waypoints from (fromX, fromY) toward (toX, toY) to target as short[]{x, y}.
     * cellWidth and cellHeight are the pixel size of a cell, and pathW and pathH are the size of
     * the box kept off solid cells. Elements already in target are kept, and the last one counts
     * as the previous waypoint when bends are chosen. The target may move: it is clamped to the
     * world, pulled into the last reached cell, then pushed off solid neighbors.
     */
    public final synchronized void tracePath(Vector target, ObstacleMap terrain, short fromX, short fromY, short toX, short toY, short cellWidth, short cellHeight, short pathW, short pathH) {
        // Only the target is clamped, to the pixel area from 0 to cellWidth * gridWidth - 1 (and
        // likewise for y); the start point is used as given.
        if (toX < 0) {
            toX = 0;
        }
        if (toY < 0) {
            toY = 0;
        }
        if (toX >= cellWidth * this.gridWidth) {
            toX = (short) (cellWidth * this.gridWidth - 1);
        }
        if (toY >= cellHeight * this.gridHeight) {
            toY = (short) (cellHeight * this.gridHeight - 1);
        }
        short targetCol = (short) MathUtil.floorDiv(toX, cellWidth);
        short targetRow = (short) MathUtil.floorDiv(toY, cellHeight);
        short startCol = (short) MathUtil.floorDiv(fromX, cellWidth);
        short startRow = (short) MathUtil.floorDiv(fromY, cellHeight);
        // path lists the cells after the start cell, in walking order. It is empty when start and
        // target share a cell, when the search fails, or when no visited cell scored closer to the
        // target than the start.
        short[][] path = this.buildPath(terrain, startCol, startRow, targetCol, targetRow);
        // The target counts as reached when it shares the start cell or is the last path cell;
        // otherwise the path stops at the visited cell closest to it.
        boolean reached = (startCol == targetCol && startRow == targetRow) || (path.length > 0 && targetCol == path[path.length - 1][0] && targetRow == path[path.length - 1][1]);
        // halfCellW and halfCellH locate cell centres for diagonal turn points; halfPathW and
        // halfPathH are the box's insets from cell borders.
        int halfCellW = cellWidth / 2;
        int halfCellH = cellHeight / 2;
        int halfPathW = pathW / 2;
        int halfPathH = pathH / 2;
        if (!reached) {
            // Target cell not reachable: pull the target into the closest reached cell
            if (path.length > 0) {
                // Only the axes on which the target lies beyond the last path cell are moved, to
                // that cell's inner edge facing the target, inset by half the box. For cellWidth
                // 16, pathW 8, last column 3 and target column 5, toX becomes 4 * 16 - 4 - 1 = 59,
                // inside column 3 (pixels 48 to 63) with 4 pixels to its right border.
                if (targetCol - path[path.length - 1][0] > 0) {
                    toX = (short) ((path[path.length - 1][0] + 1) * cellWidth - halfPathW - 1);
                } else if (targetCol - path[path.length - 1][0] < 0) {
                    toX = (short) (path[path.length - 1][0] * cellWidth + halfPathW);
                }
                if (targetRow - path[path.length - 1][1] > 0) {
                    toY = (short) ((path[path.length - 1][1] + 1) * cellHeight - halfPathH - 1);
                } else if (targetRow - path[path.length - 1][1] < 0) {
                    toY = (short) (path[path.length - 1][1] * cellHeight + halfPathH);
                }
            } else {
                // With an empty path the same pull is made into the start cell.
                if (targetCol - startCol > 0) {
                    toX = (short) ((startCol + 1) * cellWidth - halfPathW - 1);
                } else if (targetCol - startCol < 0) {
                    toX = (short) (startCol * cellWidth + halfPathW);
                }
                if (targetRow - startRow > 0) {
                    toY = (short) ((startRow + 1) * cellHeight - halfPathH - 1);
                } else if (targetRow - startRow < 0) {
                    toY = (short) (startRow * cellHeight + halfPathH);
                }
            }
            // Cell indices are taken again because the corrections below work relative to the cell
            // that now holds the target.
            targetCol = (short) MathUtil.floorDiv(toX, cellWidth);
            targetRow = (short) MathUtil.floorDiv(toY, cellHeight);
        }
        // Keep the path's extent off solid cells beside the target
        short probeCol;
        // Each side test looks at the cell that the box edge reaches in the target's row or
        // column. If that cell differs from the target cell and is solid, the target moves to the
        // inset position on that side. With cellWidth 16, halfPathW 4, targetCol 2 and toX 45, the
        // right edge 49 lies in column 3; if that cell is solid, toX becomes 3 * 16 - 1 - 4 = 43.
        if ((probeCol = (short) MathUtil.floorDiv(toX + halfPathW, cellWidth)) != targetCol && terrain.isSolid(probeCol, targetRow)) {
            targetCol = (short) MathUtil.floorDiv(toX = (short) ((targetCol + 1) * cellWidth - 1 - halfPathW), cellWidth);
        }
        if ((probeCol = (short) MathUtil.floorDiv(toX - halfPathW, cellWidth)) != targetCol && terrain.isSolid(probeCol, targetRow)) {
            targetCol = (short) MathUtil.floorDiv(toX = (short) (targetCol * cellWidth + halfPathW), cellWidth);
        }
        short probeRow;
        // The vertical tests run after the horizontal ones, so they use the possibly updated
        // targetCol.
        if ((probeRow = (short) MathUtil.floorDiv(toY + halfPathH, cellHeight)) != targetRow && terrain.isSolid(targetCol, probeRow)) {
            targetRow = (short) MathUtil.floorDiv(toY = (short) ((targetRow + 1) * cellHeight - 1 - halfPathH), cellHeight);
        }
        if ((probeRow = (short) MathUtil.floorDiv(toY - halfPathH, cellHeight)) != targetRow && terrain.isSolid(targetCol, probeRow)) {
            targetRow = (short) MathUtil.floorDiv(toY = (short) (targetRow * cellHeight + halfPathH), cellHeight);
        }
        // Then off solid cells at the four corners
        short edgeX;
        short edgeY;
        // Corner tests run in the order (+x, +y), (-x, +y), (-x, -y), (+x, -y) on the box corner
        // at toX and toY plus or minus the half box. If the solid corner cell shares the target's
        // column, only y moves; if it shares the row, only x moves. For a true diagonal corner,
        // the axis needing the smaller shift moves.
        probeCol = (short) MathUtil.floorDiv(toX + halfPathW, cellWidth);
        if (terrain.isSolid(probeCol, probeRow = (short) MathUtil.floorDiv(toY + halfPathH, cellHeight))) {
            if (probeCol == targetCol) {
                targetRow = (short) MathUtil.floorDiv(toY = (short) ((targetRow + 1) * cellHeight - 1 - halfPathH), (long) cellHeight);
            } else if (probeRow == targetRow) {
                targetCol = (short) MathUtil.floorDiv(toX = (short) ((targetCol + 1) * cellWidth - 1 - halfPathW), (long) cellWidth);
            } else {
                edgeX = (short) ((targetCol + 1) * cellWidth - 1 - halfPathW);
                edgeY = (short) ((targetRow + 1) * cellHeight - 1 - halfPathH);
                // Ties go to x. With 16-pixel cells, a half box of 4, target cell (2, 1) and
                // target (45, 29), the corner lands in cell (3, 2); edgeX is 43 and edgeY is 27,
                // both 2 pixels away, so toX becomes 43.
                if (Math.abs(toX - edgeX) <= Math.abs(toY - edgeY)) {
                    toX = edgeX;
                    targetCol = (short) MathUtil.floorDiv((long) edgeX, (long) cellWidth);
                } else {
                    toY = edgeY;
                    targetRow = (short) MathUtil.floorDiv((long) edgeY, (long) cellHeight);
                }
            }
        }
        probeCol = (short) MathUtil.floorDiv(toX - halfPathW, cellWidth);
        if (terrain.isSolid(probeCol, probeRow = (short) MathUtil.floorDiv(toY + halfPathH, cellHeight))) {
            if (probeCol == targetCol) {
                targetRow = (short) MathUtil.floorDiv(toY = (short) ((targetRow + 1) * cellHeight - 1 - halfPathH), (long) cellHeight);
            } else if (probeRow == targetRow) {
                targetCol = (short) MathUtil.floorDiv(toX = (short) (targetCol * cellWidth + halfPathW), (long) cellWidth);
            } else {
                edgeX = (short) (targetCol * cellWidth + halfPathW);
                edgeY = (short) ((targetRow + 1) * cellHeight - 1 - halfPathH);
                if (Math.abs(toX - edgeX) <= Math.abs(toY - edgeY)) {
                    toX = edgeX;
                    targetCol = (short) MathUtil.floorDiv((long) edgeX, (long) cellWidth);
                } else {
                    toY = edgeY;
                    targetRow = (short) MathUtil.floorDiv((long) edgeY, (long) cellHeight);
                }
            }
        }
        probeCol = (short) MathUtil.floorDiv(toX - halfPathW, cellWidth);
        if (terrain.isSolid(probeCol, probeRow = (short) MathUtil.floorDiv(toY - halfPathH, cellHeight))) {
            if (probeCol == targetCol) {
                targetRow = (short) MathUtil.floorDiv(toY = (short) (targetRow * cellHeight + halfPathH), (long) cellHeight);
            } else if (probeRow == targetRow) {
                targetCol = (short) MathUtil.floorDiv(toX = (short) (targetCol * cellWidth + halfPathW), (long) cellWidth);
            } else {
                edgeX = (short) (targetCol * cellWidth + halfPathW);
                edgeY = (short) (targetRow * cellHeight + halfPathH);
                if (Math.abs(toX - edgeX) <= Math.abs(toY - edgeY)) {
                    toX = edgeX;
                    targetCol = (short) MathUtil.floorDiv((long) edgeX, (long) cellWidth);
                } else {
                    toY = edgeY;
                    targetRow = (short) MathUtil.floorDiv((long) edgeY, (long) cellHeight);
                }
            }
        }
        // Only toX and toY are read from here on, so this last corner test does not recompute the
        // cell indices.
        probeCol = (short) MathUtil.floorDiv(toX + halfPathW, cellWidth);
        if (terrain.isSolid(probeCol, probeRow = (short) MathUtil.floorDiv(toY - halfPathH, cellHeight))) {
            if (probeCol == targetCol) {
                MathUtil.floorDiv(toY = (short) (targetRow * cellHeight + halfPathH), (long) cellHeight);
            } else if (probeRow == targetRow) {
                MathUtil.floorDiv(toX = (short) ((targetCol + 1) * cellWidth - 1 - halfPathW), (long) cellWidth);
            } else {
                edgeX = (short) ((targetCol + 1) * cellWidth - 1 - halfPathW);
                edgeY = (short) (targetRow * cellHeight + halfPathH);
                if (Math.abs(toX - edgeX) <= Math.abs(toY - edgeY)) {
                    toX = edgeX;
                    MathUtil.floorDiv(edgeX, cellWidth);
                } else {
                    toY = edgeY;
                    MathUtil.floorDiv(edgeY, cellHeight);
                }
            }
        }

        // Walk state. curX and curY hold the pixel position the box has reached, starting at the
        // start point. segStartCol and segStartRow hold the cell where the current run of equal
        // directions began. The solid flags record walls beside the current straight run and are
        // cleared at each turn.
        int lastDir = -1;
        short segStartCol = startCol;
        short segStartRow = startRow;
        short curX = fromX;
        short curY = fromY;
        short prevCol = startCol;
        short prevRow = startRow;
        boolean solidRight = false;
        boolean solidLeft = false;
        boolean solidBelow = false;
        boolean solidAbove = false;

        for (int i = 0; i < path.length; i++) {
            short col = path[i][0];
            short row = path[i][1];
            // Direction of the step from the previous cell to this one; for the first entry the
            // previous cell is the start cell.
            int dir = MathUtil.directionOf(col - prevCol, row - prevRow);
            // A turn waypoint is added only when the direction changes, so a straight or diagonal
            // run adds no points apart from the wall corrections below.
            if (lastDir != -1 && dir != lastDir) {
                // The path turns: place a waypoint at the turn
                switch (lastDir) {
                    case 0:
                    case 2:
                    case 4:
                    case 6: {
                        short segX = curX;
                        short segY = curY;
                        // A diagonal run moves one cell on each axis per step, so its end is
                        // estimated by adding the cells walked since the run began, scaled by the
                        // cell size, to the current position.
                        short segEndX = (short) (segX + (prevCol - segStartCol) * cellWidth);
                        short segEndY = (short) (segY + (prevRow - segStartRow) * cellHeight);
                        int cellLeft = prevCol * cellWidth;
                        int cellTop = prevRow * cellHeight;
                        int[] step = MathUtil.getDirection(lastDir);
                        // The goal point lies in the previous cell. Per axis it is the cell centre
                        // when the step component is 0, cellLeft + halfPathW when it is positive,
                        // and cellLeft + 2 * halfCellW - halfPathW - 1 when it is negative
                        // (likewise for y). When the next move is vertical, a cut on the y line is
                        // kept only if its x lies in the cell's inset range; when it is
                        // horizontal, a cut on the x line is kept only if its y does.
                        short[] corner = projectOntoEdges((short) (cellLeft + halfCellW - (halfCellW - halfPathW - (step[0] < 0 ? 1 : 0)) * step[0]), (short) (cellTop + halfCellH - (halfCellH - halfPathH - (step[1] < 0 ? 1 : 0)) * step[1]), segX, segY, segEndX, segEndY, dir == 7 || dir == 3, dir == 5 || dir == 1, cellLeft + halfPathW, cellTop + halfPathH, cellLeft + cellWidth - halfPathW - 1, cellTop + cellHeight - halfPathH - 1);
                        curX = corner[0];
                        curY = corner[1];
                        addWaypoint(target, curX, curY, fromX, fromY);
                        break;
                    }
                    // After a straight run, the turn point is set to the inset edge of the
                    // previous cell that the new direction calls for. New directions not listed
                    // add no point.
                    case 1:
                        switch (dir) {
                            case 0:
                            case 2:
                                curX = (short) (prevCol * cellWidth + halfPathW);
                                addWaypoint(target, curX, curY, fromX, fromY);
                                break;
                            case 3:
                                curX = (short) (prevCol * cellWidth + halfPathW);
                                curY = (short) ((prevRow + 1) * cellHeight - 1 - halfPathH);
                                addWaypoint(target, curX, curY, fromX, fromY);
                                break;
                            case 7:
                                curX = (short) (prevCol * cellWidth + halfPathW);
                                curY = (short) (prevRow * cellHeight + halfPathH);
                                addWaypoint(target, curX, curY, fromX, fromY);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (dir) {
                            // Case 1 sets x here, then shares the y assignment and waypoint of
                            // cases 2 and 4.
                            case 1:
                                curX = (short) ((prevCol + 1) * cellWidth - 1 - halfPathW);
                                // falls through
                            case 2:
                            case 4:
                                curY = (short) (prevRow * cellHeight + halfPathH);
                                addWaypoint(target, curX, curY, fromX, fromY);
                                break;
                            case 5:
                                curX = (short) (prevCol * cellWidth + halfPathW);
                                curY = (short) (prevRow * cellHeight + halfPathH);
                                addWaypoint(target, curX, curY, fromX, fromY);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (dir) {
                            case 3:
                                curX = (short) ((prevCol + 1) * cellWidth - 1 - halfPathW);
                                curY = (short) ((prevRow + 1) * cellHeight - 1 - halfPathH);
                                addWaypoint(target, curX, curY, fromX, fromY);
                                break;
                            case 4:
                            case 6:
                                curX = (short) ((prevCol + 1) * cellWidth - 1 - halfPathW);
                                addWaypoint(target, curX, curY, fromX, fromY);
                                break;
                            case 7:
                                curX = (short) ((prevCol + 1) * cellWidth - 1 - halfPathW);
                                curY = (short) (prevRow * cellHeight + halfPathH);
                                addWaypoint(target, curX, curY, fromX, fromY);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        switch (dir) {
                            case 1:
                                curX = (short) ((prevCol + 1) * cellWidth - 1 - halfPathW);
                                // falls through
                            case 0:
                            case 6:
                                curY = (short) ((prevRow + 1) * cellHeight - 1 - halfPathH);
                                addWaypoint(target, curX, curY, fromX, fromY);
                                break;
                            case 5:
                                curX = (short) (prevCol * cellWidth + halfPathW);
                                curY = (short) ((prevRow + 1) * cellHeight - 1 - halfPathH);
                                addWaypoint(target, curX, curY, fromX, fromY);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Wall flags belong only to the run that just ended, and the turn cell becomes the
                // origin of the new run.
                solidRight = false;
                solidLeft = false;
                solidBelow = false;
                solidAbove = false;
                segStartCol = prevCol;
                segStartRow = prevRow;
            }
            switch (dir) {
                case 0:
                case 2:
                case 4:
                case 6:
                    // For a diagonal move, each table entry names a corner cell next to the
                    // previous or current cell. If that cell is solid, the gap between the box
                    // side and the cell's edge on each axis decides whether to nudge x or y. For
                    // the first entry of direction 0 with 16-pixel cells, a half box of 4, base
                    // cell (2, 2), curX 30 and curY 40, a solid cell (1, 1) gives gapX = 32 - 26 =
                    // 6 and gapY = -(32 - 36) = 4, so curX moves by 2 to 32.
                    for (int k = 0; k < neighborOffsets[dir].length; k++) {
                        int[] offset = neighborOffsets[dir][k];
                        short baseCol = offset[4] == 0 ? prevCol : col;
                        short baseRow = offset[4] == 0 ? prevRow : row;
                        int offX = offset[0];
                        int offY = offset[1];
                        // Neighbors outside the grid are skipped rather than tested.
                        boolean colInside = offX < 0 ? baseCol > 0 : baseCol + 1 < this.gridWidth;
                        boolean rowInside = offY < 0 ? baseRow > 0 : baseRow + 1 < this.gridHeight;
                        if (colInside && rowInside && terrain.isSolid((short) (baseCol + offX), (short) (baseRow + offY))) {
                            // cellEdgeX is the base cell's own border on the neighbor's side: its
                            // first pixel for a negative offset, its last pixel for a positive
                            // one. cellEdgeY works the same way.
                            int cellEdgeX = (baseCol + (offX < 0 ? 0 : 1)) * cellWidth - (offX < 0 ? 0 : 1);
                            int cellEdgeY = (baseRow + (offY < 0 ? 0 : 1)) * cellHeight - (offY < 0 ? 0 : 1);
                            int sideX = curX + halfPathW * offX;
                            int sideY = curY + halfPathH * offY;
                            int gapX = (cellEdgeX - sideX) * offset[5];
                            int gapY = (cellEdgeY - sideY) * offset[6];
                            if (offset[2] == 0) {
                                if (gapX >= 0 && gapX > gapY) {
                                    curX += (gapX - gapY) * offset[3];
                                    addWaypoint(target, curX, curY, fromX, fromY);
                                }
                            } else if (gapY >= 0 && gapY > gapX) {
                                curY += (gapY - gapX) * offset[3];
                                addWaypoint(target, curX, curY, fromX, fromY);
                            }
                        }
                    }
                    break;
                case 1:
                case 5: {
                    int shiftDir = 0;
                    int shift = 0;
                    // A horizontal move checks whether the box overlaps the row above or below.
                    // With cellHeight 16 and halfPathH 4, curY 34 is 2 pixels into its row, so
                    // shiftDir is -1 and shift is 2; if the cell at row - 1 in the current column
                    // is solid, curY becomes 36. Near the bottom border the shift is negative.
                    if (curY % cellHeight < halfPathH) {
                        shiftDir = -1;
                        shift = halfPathH - curY % cellHeight;
                    } else if (cellHeight - curY % cellHeight < halfPathH + 1) {
                        shiftDir = 1;
                        shift = cellHeight - curY % cellHeight - (halfPathH + 1);
                    }
                    if (shiftDir != 0 && terrain.isSolid(col, (short) (row + shiftDir))) {
                        curY += shift;
                        // x also advances by the shift when the box's leading edge is farther than
                        // that from the current cell's near border, which makes the correction a
                        // 45-degree step.
                        if (Math.abs(curX + (dir == 1 ? halfPathW : -halfPathW) - (col * cellWidth + (dir == 1 ? 0 : cellWidth - 1))) > Math.abs(shift)) {
                            curX += dir == 1 ? Math.abs(shift) : -Math.abs(shift);
                        }
                        addWaypoint(target, curX, curY, fromX, fromY);
                    }

                    // Walls above and below the current cell are recorded for the end-of-path
                    // snapping decisions.
                    if (terrain.isSolid(col, (short) (row - 1))) {
                        solidAbove = true;
                    }

                    if (terrain.isSolid(col, (short) (row + 1))) {
                        solidBelow = true;
                    }
                    break;
                }
                case 3:
                case 7: {
                    int shiftDir = 0;
                    int shift = 0;
                    // Vertical moves mirror the horizontal case with x and y swapped, testing the
                    // columns left and right of the box.
                    if (curX % cellWidth < halfPathW) {
                        shiftDir = -1;
                        shift = halfPathW - curX % cellWidth;
                    } else if (cellWidth - curX % cellWidth < halfPathW + 1) {
                        shiftDir = 1;
                        shift = cellWidth - curX % cellWidth - (halfPathW + 1);
                    }
                    if (shiftDir != 0 && terrain.isSolid((short) (col + shiftDir), row)) {
                        curX += shift;
                        if (Math.abs(curY + (dir == 3 ? halfPathH : -halfPathH) - (row * cellHeight + (dir == 3 ? 0 : cellHeight - 1))) > Math.abs(shift)) {
                            curY += dir == 3 ? Math.abs(shift) : -Math.abs(shift);
                        }
                        addWaypoint(target, curX, curY, fromX, fromY);
                    }

                    if (terrain.isSolid((short) (col - 1), row)) {
                        solidLeft = true;
                    }

                    if (terrain.isSolid((short) (col + 1), row)) {
                        solidRight = true;
                    }
                    break;
                }
                default:
                    break;
            }

            lastDir = dir;
            prevCol = col;
            prevRow = row;
        }

        // The final step gets its own check. If the target is near a border whose neighbor beside
        // the second-to-last cell is solid, an extra waypoint puts the box fully into the last
        // cell before it slides toward the target.
        if (path.length > 0) {
            short beforeCol = path.length > 1 ? path[path.length - 2][0] : startCol;
            short beforeRow = path.length > 1 ? path[path.length - 2][1] : startRow;
            int endDir;
            switch (endDir = MathUtil.directionOf(path[path.length - 1][0] - beforeCol, path[path.length - 1][1] - beforeRow)) {
                case 1:
                case 5: {
                    int side = 0;
                    if (toY % cellHeight < halfPathH) {
                        side = -1;
                    } else if (cellHeight - toY % cellHeight < halfPathH + 1) {
                        side = 1;
                    }

                    if (side != 0 && terrain.isSolid(beforeCol, (short) (beforeRow + side))) {
                        // For direction 1 with beforeCol 2, cellWidth 16 and halfPathW 4, x is 2 *
                        // 16 + 16 + 4 = 52, which puts the box's left side on the border of column
                        // 3. Direction 5 mirrors this by using -halfPathW - 1.
                        addWaypoint(target, (short) (beforeCol * cellWidth + (endDir == 1 ? cellWidth + halfPathW : -halfPathW - 1)), curY, fromX, fromY);
                    }
                    break;
                }
                case 3:
                case 7: {
                    int side = 0;
                    if (toX % cellWidth < halfPathW) {
                        side = -1;
                    } else if (cellWidth - toX % cellWidth < halfPathW + 1) {
                        side = 1;
                    }

                    if (side != 0 && terrain.isSolid((short) (beforeCol + side), beforeRow)) {
                        // The vertical counterpart uses a y value halfPathH past the border,
                        // inside the last cell.
                        addWaypoint(target, curX, (short) (beforeRow * cellHeight + (endDir == 3 ? cellHeight + halfPathH : -halfPathH - 1)), fromX, fromY);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // When waypoints exist, the last one may be pulled back onto the target's lines. This is
        // skipped when the final straight run ends against a wall on the side the target is close
        // to.
        if (target.size() > 0) {
            boolean snap = true;
            if (lastDir == 7 || lastDir == 3) {
                // For a vertical final run, snapping stops when the target is within half the box
                // of the left or right border and the run recorded a wall on that side.
                if (toX % cellWidth < halfPathW && solidLeft) {
                    snap = false;
                }

                if (cellWidth - toX % cellWidth < halfPathW + 1 && solidRight) {
                    snap = false;
                }
            }

            if (lastDir == 5 || lastDir == 1) {
                if (toY % cellHeight < halfPathH && solidAbove) {
                    snap = false;
                }

                if (cellHeight - toY % cellHeight < halfPathH + 1 && solidBelow) {
                    snap = false;
                }
            }

            if (snap) {
                // The last waypoint is replaced by the point where the segment leading to it first
                // meets the target's x or y line. That segment starts at the second-to-last
                // waypoint or, when there is one waypoint, at the start point.
                short[] snapped = projectOntoEdges(toX, toY, target.size() >= 2 ? (int) ((short[]) target.elementAt(target.size() - 2))[0] : (int) fromX, target.size() >= 2 ? (int) ((short[]) target.elementAt(target.size() - 2))[1] : (int) fromY, ((short[]) target.elementAt(target.size() - 1))[0], ((short[]) target.elementAt(target.size() - 1))[1], false, false, -1, -1, -1, -1);
                ((short[]) target.elementAt(target.size() - 1))[0] = snapped[0];
                ((short[]) target.elementAt(target.size() - 1))[1] = snapped[1];
            }

            boolean blockedX = false;
            if (toX % cellWidth < halfPathW) {
                blockedX = solidLeft;
            } else if (cellWidth - toX % cellWidth < halfPathW + 1) {
                blockedX = solidRight;
            }

            boolean blockedY = false;
            if (toY % cellHeight < halfPathH) {
                blockedY = solidAbove;
            } else if (cellHeight - toY % cellHeight < halfPathH + 1) {
                blockedY = solidBelow;
            }

            // The target is always appended last here; any bend needed before it follows the
            // direction of the previous segment.
            if ((lastDir != 1 && lastDir != 5) || !blockedY) {
                if ((lastDir != 7 && lastDir != 3) || !blockedX) {
                    addWaypoint(target, toX, toY, fromX, fromY);
                } else {
                    addWaypointWithTurn(target, toX, toY, fromX, fromY, false, false);
                }
            } else {
                addWaypointWithTurn(target, toX, toY, fromX, fromY, false, false);
            }
        } else {
            // Without waypoints the bend order is forced: the straight leg comes first when the
            // path ended on a straight move, and the diagonal comes first otherwise, including
            // when there was no path.
            addWaypointWithTurn(target, toX, toY, fromX, fromY, true, lastDir == 7 || lastDir == 3 || lastDir == 5 || lastDir == 1);
        }

    }

    /**
     * Cuts the segment from A (ax, ay) to B (bx, by) at the goal lines x = gx and y = gy, and
     * returns the new end. The x line is tried first and the y line is then tested against the
     * already cut segment, so the crossing nearer A wins. For A (0, 0), B (40, 40) and goal (30,
     * 20), the x cut gives (30, 30) and the y cut then gives (20, 20). A goal outside the
     * segment's span leaves B unchanged.
     */
    private static short[] projectOntoEdges(short gx, short gy, int ax, int ay, int bx, int by, boolean useBottom, boolean useRight, int minX, int minY, int maxX, int maxY) {
        if (ax != bx) {
            if (ax < bx) {
                if (ax <= gx && bx >= gx) {
                    // y moves back toward A by the same distance that x moved, and stays put for a
                    // horizontal segment.
                    int projectedY = by - ay == 0 ? by : by - (by - ay > 0 ? bx - gx : -(bx - gx));
                    // With useRight set, the cut is kept only if the new y lies in [minY, maxY);
                    // otherwise B keeps its position on this axis.
                    if (!useRight || projectedY >= minY && projectedY < maxY) {
                        bx = gx;
                        by = projectedY;
                    }
                }
            } else if (bx <= gx && ax >= gx) {
                int projectedY = by - ay == 0 ? by : by - (by - ay > 0 ? gx - bx : -(gx - bx));
                if (!useRight || projectedY >= minY && projectedY < maxY) {
                    bx = gx;
                    by = projectedY;
                }
            }
        }

        if (ay != by) {
            if (ay < by) {
                if (ay <= gy && by >= gy) {
                    int projectedX = bx - ax == 0 ? bx : bx - (bx - ax > 0 ? by - gy : -(by - gy));
                    // With useBottom set, the cut's x must lie in [minX, maxX) for the cut to be
                    // kept.
                    if (!useBottom || projectedX >= minX && projectedX < maxX) {
                        by = gy;
                        bx = projectedX;
                    }
                }
            } else if (by <= gy && ay >= gy) {
                int projectedX = bx - ax == 0 ? bx : bx - (bx - ax > 0 ? gy - by : -(gy - by));
                if (!useBottom || projectedX >= minX && projectedX < maxX) {
                    by = gy;
                    bx = projectedX;
                }
            }
        }

        return new short[]{(short) bx, (short) by};
    }

    /**
     * Appends the point with the bend order chosen from the previous segment's direction.
     */
    private void addWaypoint(Vector target, short x, short y, short lastX, short lastY) {
        addWaypointWithTurn(target, x, y, lastX, lastY, false, false);
    }

    /**
     * Appends (x, y) to target. It first inserts one bend point when the move from the last
     * waypoint, or from (lastX, lastY) if target is empty, is neither axis-aligned nor 45 degrees.
     * With controlLeft set, the caller picks the order, and left true puts the straight leg first.
     * Otherwise the leg closer in angle to the previous segment goes first.
     */
    private static void addWaypointWithTurn(Vector target, short x, short y, short lastX, short lastY, boolean controlLeft, boolean left) {
        // The caller's point is kept for the case of exactly one waypoint, where it serves as the
        // point before that waypoint.
        short prevLastX = lastX;
        short prevLastY = lastY;
        if (target.size() > 0) {
            short[] last = (short[]) target.elementAt(target.size() - 1);
            lastX = last[0];
            lastY = last[1];
        }

        int distX = Math.abs(x - lastX);
        int distY = Math.abs(y - lastY);
        // Neither straight nor diagonal: insert a bend point first
        if (distX != distY && distX != 0 && distY != 0) {
            boolean straightFirst = false;
            if (controlLeft) {
                straightFirst = left;
            } else {
                int dx = x - lastX;
                int dy = y - lastY;
                int straightDir;
                int diagonalDir;
                // Direction codes used here are 1 for +x, 5 for -x, 3 for +y and 7 for -y. The
                // diagonal code follows the signs of dx and dy, for example 2 for +x +y and 0 for
                // +x -y.
                if (distX > distY) {
                    straightDir = dx > 0 ? 1 : 5;
                    diagonalDir = dy > 0 ? straightDir == 1 ? 2 : 4 : straightDir == 1 ? 0 : 6;
                } else {
                    straightDir = dy > 0 ? 3 : 7;
                    diagonalDir = dx > 0 ? straightDir == 3 ? 2 : 0 : straightDir == 3 ? 4 : 6;
                }

                // previousDir stays -1 when target is empty, and then the diagonal leg goes first.
                int previousDir = -1;
                if (target.size() > 0) {
                    if (target.size() > 1) {
                        short[] beforeLast = (short[]) target.elementAt(target.size() - 2);
                        previousDir = MathUtil.directionOf(lastX - beforeLast[0], lastY - beforeLast[1]);
                    } else {
                        previousDir = MathUtil.directionOf(lastX - prevLastX, lastY - prevLastY);
                    }
                }

                if (previousDir != -1) {
                    // Equal angle distances also put the diagonal leg first.
                    straightFirst = MathUtil.angleDistance(straightDir, previousDir) < MathUtil.angleDistance(diagonalDir, previousDir);
                }
            }

            // From (0, 0) to (10, 4), straight-first inserts (6, 0) and then runs diagonally to
            // (10, 4); diagonal-first inserts (4, 4) and then runs straight.
            if (straightFirst) {
                if (distX > distY) {
                    target.addElement(new short[]{(short) (lastX + (x - lastX) - ((x - lastX) > 0 ? distY : -distY)), lastY});
                } else {
                    target.addElement(new short[]{lastX, (short) (lastY + (y - lastY) - ((y - lastY) > 0 ? distX : -distX))});
                }
            } else if (distX > distY) {
                target.addElement(new short[]{(short) (lastX + ((x - lastX) > 0 ? distY : -distY)), y});
            } else {
                target.addElement(new short[]{x, (short) (lastY + ((y - lastY) > 0 ? distX : -distX))});
            }
        }

        // The point itself is always appended, even when it equals the last waypoint.
        target.addElement(new short[]{x, y});
    }

    /**
     * Runs the search and turns the depth map into the list of cells from the one after the start
     * to the end cell, each as short[]{col, row}. It returns an empty array when the result's
     * passable flag is set.
     */
    private synchronized short[][] buildPath(ObstacleMap terrain, short startX, short startY, short endX, short endY) {
        try {
            Cell cell;
            if ((cell = this.searchCells(terrain, startX, startY, endX, endY)).passable) {
                return new short[0][];
            }
            short col = cell.x;
            short row = cell.y;
            short length;
            // The end cell's depth equals the number of moves from the start, which is the path
            // length because the start cell is left out; path[i] gets the cell at depth i + 1. For
            // start (0, 0) and end (2, 0) in open ground, the depth is 2, path[1] is (2, 0) and
            // walking back gives path[0] = (1, 0).
            short[][] path = new short[length = this.grid[this.gridWidth * row + col]][];
            if (length > 0) {
                path[length - 1] = new short[]{col, row};
            }

            // Walk back from the end cell through cells of decreasing depth
            for (int step = length - 2; step >= 0; step--) {
                // At each step the first neighbor holding depth step + 1 is taken, trying right,
                // left, down and up before the four diagonals, so straight moves win ties.
                int index = this.gridWidth * row + col;
                if (col + 1 < this.gridWidth && this.grid[index + 1] == step + 1) {
                    col++;
                    path[step] = new short[]{col, row};
                } else if (col - 1 >= 0 && this.grid[index - 1] == step + 1) {
                    col--;
                    path[step] = new short[]{col, row};
                } else if (row + 1 < this.gridHeight && this.grid[index + this.gridWidth] == step + 1) {
                    row++;
                    path[step] = new short[]{col, row};
                } else if (row - 1 >= 0 && this.grid[index - this.gridWidth] == step + 1) {
                    row--;
                    path[step] = new short[]{col, row};
                } else if (col + 1 < this.gridWidth && row + 1 < this.gridHeight && this.grid[index + 1 + this.gridWidth] == step + 1) {
                    col++;
                    row++;
                    path[step] = new short[]{col, row};
                } else if (col - 1 >= 0 && row + 1 < this.gridHeight && this.grid[index - 1 + this.gridWidth] == step + 1) {
                    col--;
                    row++;
                    path[step] = new short[]{col, row};
                } else if (col + 1 < this.gridWidth && row - 1 >= 0 && this.grid[index + 1 - this.gridWidth] == step + 1) {
                    col++;
                    row--;
                    path[step] = new short[]{col, row};
                } else if (col - 1 >= 0 && row - 1 >= 0 && this.grid[index - 1 - this.gridWidth] == step + 1) {
                    col--;
                    row--;
                    path[step] = new short[]{col, row};
                }
            }

            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return new short[0][];
        }
    }

    // Breadth-first search from the start cell; ends at the target or at the visited cell closest to it
    private synchronized Cell searchCells(ObstacleMap terrain, short startX, short startY, short endX, short endY) {
        // When start and end match, this returns at once with both flags set and no cell, and grid
        // keeps the previous search's contents.
        if (startX == endX && startY == endY) {
            return new Cell(true, true, (short) -1, (short) -1);
        }
        try {
            int head = 0;
            // Every search starts from a fully reset depth map, which buildPath and measureCost
            // then read.
            for (int i = this.grid.length - 1; i >= 0; i--) {
                this.grid[i] = -1;
            }

            // The queue is processed in layers. layerSize counts the cells of the current depth
            // and head marks where the next layer begins, so depth grows by one per layer.
            int layerSize = 1;
            this.queue[0] = startX;
            this.queue[1] = startY;
            this.grid[this.gridWidth * startY + startX] = 0;
            int bestScore = Integer.MAX_VALUE;
            short bestCol = -1;
            short bestRow = -1;
            short depth = 0;
            boolean found = false;
            // Octile distance: 141 per diagonal step, 100 per straight step
            int distX = Math.abs(endX - startX);
            int distY = Math.abs(endY - startY);
            int minDist = Math.min(distX, distY);
            int score;
            // The start cell is the first candidate, so the cell returned is never scored farther
            // from the target than the start. A start 3 columns and 1 row from the target scores 1
            // * 141 + 100 * 2 = 341.
            if ((score = minDist * 141 + 100 * (Math.max(distX, distY) - minDist)) < Integer.MAX_VALUE) {
                bestScore = score;
                bestCol = startX;
                bestRow = startY;
            }

            // The loop ends once the target has been queued or a layer adds no cells. The layer
            // being processed is always finished first, so every cell of that depth gets marked.
            while (!found && layerSize > 0) {
                depth++;
                int current = head;
                int layerEnd = head + layerSize;
                head = layerSize + head;
                layerSize = 0;

                for (; current < layerEnd; current++) {
                    int slot = current << 1;
                    short col = this.queue[slot];
                    short row = this.queue[slot + 1];
                    int index = this.gridWidth * row + col;
                    // The solid flags start true, so a straight neighbor outside the grid also
                    // blocks the diagonals through it.
                    boolean rightSolid = true;
                    boolean leftSolid = true;
                    boolean downSolid = true;
                    boolean upSolid = true;
                    short right = (short) (col + 1);
                    short left = (short) (col - 1);
                    short down = (short) (row + 1);
                    short up = (short) (row - 1);
                    // A neighbor is queued only when it is inside the grid, not solid and
                    // unvisited. It is marked with the depth before queuing, which keeps each cell
                    // to one queue slot.
                    if (right < this.gridWidth && !(rightSolid = terrain.isSolid(right, row)) && this.grid[index + 1] == -1) {
                        if (right == endX && row == endY) {
                            found = true;
                        }
                        distX = Math.abs(endX - right);
                        distY = Math.abs(endY - row);
                        minDist = Math.min(distX, distY);
                        if ((score = minDist * 141 + 100 * (Math.max(distX, distY) - minDist)) < bestScore) {
                            bestScore = score;
                            bestCol = right;
                            bestRow = row;
                        }
                        this.grid[index + 1] = depth;
                        // The shift binds after the addition, so this is (head + layerSize) * 2,
                        // the next free pair after the layer being built.
                        slot = head + layerSize << 1;
                        layerSize++;
                        this.queue[slot] = right;
                        this.queue[slot + 1] = row;
                    }

                    if (left >= 0 && !(leftSolid = terrain.isSolid(left, row)) && this.grid[index - 1] == -1) {
                        if (left == endX && row == endY) {
                            found = true;
                        }
                        distX = Math.abs(endX - left);
                        distY = Math.abs(endY - row);
                        minDist = Math.min(distX, distY);
                        if ((score = minDist * 141 + 100 * (Math.max(distX, distY) - minDist)) < bestScore) {
                            bestScore = score;
                            bestCol = left;
                            bestRow = row;
                        }
                        this.grid[index - 1] = depth;
                        slot = head + layerSize << 1;
                        layerSize++;
                        this.queue[slot] = left;
                        this.queue[slot + 1] = row;
                    }

                    if (down < this.gridHeight && !(downSolid = terrain.isSolid(col, down)) && this.grid[index + this.gridWidth] == -1) {
                        if (col == endX && down == endY) {
                            found = true;
                        }
                        distX = Math.abs(endX - col);
                        distY = Math.abs(endY - down);
                        minDist = Math.min(distX, distY);
                        if ((score = minDist * 141 + 100 * (Math.max(distX, distY) - minDist)) < bestScore) {
                            bestScore = score;
                            bestCol = col;
                            bestRow = down;
                        }
                        this.grid[index + this.gridWidth] = depth;
                        slot = head + layerSize << 1;
                        layerSize++;
                        this.queue[slot] = col;
                        this.queue[slot + 1] = down;
                    }

                    if (up >= 0 && !(upSolid = terrain.isSolid(col, up)) && this.grid[index - this.gridWidth] == -1) {
                        if (col == endX && up == endY) {
                            found = true;
                        }
                        distX = Math.abs(endX - col);
                        distY = Math.abs(endY - up);
                        minDist = Math.min(distX, distY);
                        if ((score = minDist * 141 + 100 * (Math.max(distX, distY) - minDist)) < bestScore) {
                            bestScore = score;
                            bestCol = col;
                            bestRow = up;
                        }
                        this.grid[index - this.gridWidth] = depth;
                        slot = head + layerSize << 1;
                        layerSize++;
                        this.queue[slot] = col;
                        this.queue[slot + 1] = up;
                    }

                    // Diagonal steps only when both adjoining straight cells are free
                    if (right < this.gridWidth && down < this.gridHeight && this.grid[index + 1 + this.gridWidth] == -1 && !terrain.isSolid(right, down) && !rightSolid && !downSolid) {
                        if (right == endX && down == endY) {
                            found = true;
                        }
                        distX = Math.abs(endX - right);
                        distY = Math.abs(endY - down);
                        minDist = Math.min(distX, distY);
                        if ((score = minDist * 141 + 100 * (Math.max(distX, distY) - minDist)) < bestScore) {
                            bestScore = score;
                            bestCol = right;
                            bestRow = down;
                        }
                        this.grid[index + 1 + this.gridWidth] = depth;
                        slot = head + layerSize << 1;
                        layerSize++;
                        this.queue[slot] = right;
                        this.queue[slot + 1] = down;
                    }

                    if (right < this.gridWidth && up >= 0 && this.grid[index + 1 - this.gridWidth] == -1 && !terrain.isSolid(right, up) && !rightSolid && !upSolid) {
                        if (right == endX && up == endY) {
                            found = true;
                        }
                        distX = Math.abs(endX - right);
                        distY = Math.abs(endY - up);
                        minDist = Math.min(distX, distY);
                        if ((score = minDist * 141 + 100 * (Math.max(distX, distY) - minDist)) < bestScore) {
                            bestScore = score;
                            bestCol = right;
                            bestRow = up;
                        }
                        this.grid[index + 1 - this.gridWidth] = depth;
                        slot = head + layerSize << 1;
                        layerSize++;
                        this.queue[slot] = right;
                        this.queue[slot + 1] = up;
                    }

                    if (left >= 0 && down < this.gridHeight && this.grid[index - 1 + this.gridWidth] == -1 && !terrain.isSolid(left, down) && !leftSolid && !downSolid) {
                        if (left == endX && down == endY) {
                            found = true;
                        }
                        distX = Math.abs(endX - left);
                        distY = Math.abs(endY - down);
                        minDist = Math.min(distX, distY);
                        if ((score = minDist * 141 + 100 * (Math.max(distX, distY) - minDist)) < bestScore) {
                            bestScore = score;
                            bestCol = left;
                            bestRow = down;
                        }
                        this.grid[index - 1 + this.gridWidth] = depth;
                        slot = head + layerSize << 1;
                        layerSize++;
                        this.queue[slot] = left;
                        this.queue[slot + 1] = down;
                    }

                    if (left >= 0 && up >= 0 && this.grid[index - 1 - this.gridWidth] == -1 && !terrain.isSolid(left, up) && !leftSolid && !upSolid) {
                        if (left == endX && up == endY) {
                            found = true;
                        }
                        distX = Math.abs(endX - left);
                        distY = Math.abs(endY - up);
                        minDist = Math.min(distX, distY);
                        if ((score = minDist * 141 + 100 * (Math.max(distX, distY) - minDist)) < bestScore) {
                            bestScore = score;
                            bestCol = left;
                            bestRow = up;
                        }
                        this.grid[index - 1 - this.gridWidth] = depth;
                        slot = head + layerSize << 1;
                        layerSize++;
                        this.queue[slot] = left;
                        this.queue[slot + 1] = up;
                    }
                }
            }

            // A found target is returned as the end cell; otherwise the visited cell with the
            // lowest score is returned, and that may be the start itself.
            short resultCol = endX;
            short resultRow = endY;
            if (!found) {
                if (bestScore == Integer.MAX_VALUE) {
                    return new Cell(true, false, (short) -1, (short) -1);
                }

                resultCol = bestCol;
                resultRow = bestRow;
            }

            return new Cell(false, found, resultCol, resultRow);
        } catch (Exception e) {
            e.printStackTrace();
            return new Cell(true, false, (short) -1, (short) -1);
        }
    }

    /**
     * Returns the pixel length of the cell path to the target, or to the closest reached cell:
     * cellSize per horizontal step, cellHeight per vertical step and diagonalDistance per diagonal
     * step. It returns 0 when start and target share a cell or the result's passable flag is set.
     * It returns -1 when stopAtFirstVisible is set and the visible flag is clear, or on an
     * exception.
     */
    public final synchronized int measureCost(ObstacleMap terrain, short startX, short startY, short endX, short endY, short cellSize, short cellHeight, int diagonalDistance, boolean stopAtFirstVisible) {
        // The target is clamped to the world's pixel area exactly as in tracePath.
        if (endX < 0) {
            endX = 0;
        }

        if (endY < 0) {
            endY = 0;
        }

        if (endX >= cellSize * this.gridWidth) {
            endX = (short) (cellSize * this.gridWidth - 1);
        }

        if (endY >= cellHeight * this.gridHeight) {
            endY = (short) (cellHeight * this.gridHeight - 1);
        }

        short endCol = (short) MathUtil.floorDiv(endX, cellSize);
        short endRow = (short) MathUtil.floorDiv(endY, cellHeight);
        short startCol = (short) MathUtil.floorDiv(startX, cellSize);
        short startRow = (short) MathUtil.floorDiv(startY, cellHeight);
        if (startCol == endCol && startRow == endRow) {
            return 0;
        }
        try {
            Cell cell = this.searchCells(terrain, startCol, startRow, endCol, endRow);
            if (stopAtFirstVisible && !cell.visible) {
                return -1;
            }

            if (cell.passable) {
                return 0;
            }

            short col = cell.x;
            short row = cell.y;
            // The walk uses buildPath's neighbor order but adds costs instead of storing cells,
            // and stops at the cell one move from the start.
            short length = this.grid[this.gridWidth * row + col];
            int cost = 0;

            for (int step = length - 2; step >= 0; step--) {
                int index = this.gridWidth * row + col;
                if (col + 1 < this.gridWidth && this.grid[index + 1] == step + 1) {
                    col++;
                    cost += cellSize;
                } else if (col - 1 >= 0 && this.grid[index - 1] == step + 1) {
                    col--;
                    cost += cellSize;
                } else if (row + 1 < this.gridHeight && this.grid[index + this.gridWidth] == step + 1) {
                    row++;
                    cost += cellHeight;
                } else if (row - 1 >= 0 && this.grid[index - this.gridWidth] == step + 1) {
                    row--;
                    cost += cellHeight;
                } else if (col + 1 < this.gridWidth && row + 1 < this.gridHeight && this.grid[index + 1 + this.gridWidth] == step + 1) {
                    col++;
                    row++;
                    cost += diagonalDistance;
                } else if (col - 1 >= 0 && row + 1 < this.gridHeight && this.grid[index - 1 + this.gridWidth] == step + 1) {
                    col--;
                    row++;
                    cost += diagonalDistance;
                } else if (col + 1 < this.gridWidth && row - 1 >= 0 && this.grid[index + 1 - this.gridWidth] == step + 1) {
                    col++;
                    row--;
                    cost += diagonalDistance;
                } else if (col - 1 >= 0 && row - 1 >= 0 && this.grid[index - 1 - this.gridWidth] == step + 1) {
                    col--;
                    row--;
                    cost += diagonalDistance;
                }
            }

            // Last step from the start cell into the first path cell
            int distX = Math.abs(col - startCol);
            int distY = Math.abs(row - startRow);
            // On a 3 by 2 grid with 16-pixel cells and diagonalDistance 22, going from cell (0, 0)
            // to (2, 1): the search reaches (2, 1) at depth 2, the walk steps left to (1, 1) for
            // 16, and this final diagonal to (0, 0) adds 22, giving 38.
            if (distX != 0 || distY != 0) {
                if (distX > distY) {
                    cost += cellSize;
                } else if (distY > distX) {
                    cost += cellHeight;
                } else {
                    cost += diagonalDistance;
                }
            }

            return cost;
        } catch (Exception e) {
            // Failures are reported with the same -1 used for an unreached target.
            e.printStackTrace();
            return -1;
        }
    }
}
