/*
 * Finds grid paths with an A*-style search. Cells are marked blocked from a tile map or one at a
 * time; findPath then searches from a start cell to a target using the given direction offsets and
 * fills path with the steps. Each cell has one reusable PathNode whose state is 0 when unseen, 1
 * while open and 2 once closed. cost counts steps from the start, and totalCost adds the Manhattan
 * distance to the target. The node at index 0 of openList is the next one expanded.
 */
package jdev;

import java.util.Vector;

public final class PathFinder {
    private byte targetX = 0;
    private byte targetY = 0;
    Vector openList;
    Vector closedList;
    Vector path;
    private PathNode current;
    /**
     * One node per cell, indexed [y][x] like blocked, and reused by every search.
     */
    private PathNode[][] nodes;
    /**
     * Each entry is a {dx, dy} offset to a neighbouring cell.
     */
    private byte[][] directions;
    /**
     * Bit 0 marks a cell as impassable; setBlocked and clearBlocked leave the other bits
     * unchanged.
     */
    private int[][] blocked;
    private AppContext game;

    /**
     * The grid is rows by columns; the start, target and directions given here are not used,
     * findPath takes its own.
     */
    public PathFinder(AppContext game, final byte startX, final byte startY, final byte targetX, final byte targetY, final byte[][] directions, final int columns, final int rows) {
        this.game = game;
        this.directions = directions;
        // The grid is rows by columns, and all indexing is [y][x].
        this.blocked = new int[rows][columns];
        this.openList = new Vector(10);
        this.closedList = new Vector(10);
        this.path = new Vector();
        this.nodes = new PathNode[this.blocked.length][this.blocked[0].length];
        for (int i = 0; i < this.blocked.length; ++i) {
            for (int j = 0; j < this.blocked[0].length; ++j) {
                this.nodes[i][j] = new PathNode(this, null, (byte)j, (byte)i);
            }
        }
        this.current = new PathNode(this, null, (byte)0, (byte)0);
    }

    /**
     * Blocks a cell when its extracted tile index is 0, or when the low four bits of the matching
     * groundTiles entry are set. For example, a masked value of 3 becomes index 6 and checks
     * groundTiles[5]. The outer ring of cells is not examined, and blocks are only added, never
     * removed.
     */
    final void updateBlocked(final int[][] tileMap) {
        for (int i = 1; i < tileMap.length - 1; ++i) {
            for (int j = 1; j < tileMap[0].length - 1; ++j) {
                final int tile;
                if ((tile = ((tileMap[i][j] >> this.game.mapParams[1]) & this.game.layerMasks[0]) << 1) < 2) {
                    this.blocked[i][j] |= 0x1;
                }
                else if ((0xF & this.game.groundTiles[tile - 1]) != 0x0) {
                    this.blocked[i][j] |= 0x1;
                }
            }
        }
    }

    final void setBlocked(final int x, final int y) {
        this.blocked[y][x] |= 0x1;
    }

    final void clearBlocked(final int x, final int y) {
        this.blocked[y][x] &= 0xFFFFFFFE;
    }

    /**
     * Leaves path holding {x, y} byte arrays from the first step after the start through to the
     * target. path is empty when the target is unreachable or equals the start.
     */
    final void findPath(final byte startX, final byte startY, final byte targetX, final byte targetY, final byte[][] directions) {
        this.path.removeAllElements();
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        this.targetX = targetX;
        this.targetY = targetY;
        this.directions = directions;
        for (byte y = 0; y < this.blocked.length; ++y) {
            for (byte x = 0; x < this.blocked[0].length; ++x) {
                this.nodes[y][x].parent = null;
                this.nodes[y][x].x = x;
                this.nodes[y][x].y = y;
                this.nodes[y][x].state = 0;
            }
        }
        (this.current = new PathNode(this, null, startX, startY)).totalCost = Integer.MAX_VALUE;
        this.addOpen(this.current);
        while (true) {
            if (this.current.x == this.targetX && this.current.y == this.targetY) {
                if (this.current.state != 2) {
                    this.current.state = 2;
                    this.closedList.addElement(this.current);
                    break;
                }
                break;
            }
            else {
                // A neighbour is considered only if it is inside the grid, is not the current
                // cell, is not blocked and is not closed.
                for (int i = 0; i < this.directions.length; ++i) {
                    final byte neighborX = (byte)(this.directions[i][0] + this.current.x);
                    final byte neighborY = (byte)(this.directions[i][1] + this.current.y);
                    PathNode neighbor;
                    if (neighborX >= 0 && neighborX < this.blocked[0].length && neighborY >= 0 && neighborY < this.blocked.length && (neighborX != this.current.x || neighborY != this.current.y) && (0x1 & this.blocked[neighborY][neighborX]) != 0x1 && (neighbor = this.nodes[neighborY][neighborX]).state != 2) {
                        // An open node is re-parented to current only if that does not raise its
                        // total; it is then placed in openList again as addOpen decides.
                        if (neighbor.state == 0) {
                            neighbor.state = 1;
                            neighbor.parent = this.current;
                            this.computeCost(neighbor);
                            this.addOpen(neighbor);
                        }
                        else {
                            // keep the cheaper of the old and the new parent
                            final PathNode previousParent = neighbor.parent;
                            neighbor.parent = this.current;
                            final int previousTotal = neighbor.totalCost;
                            this.computeCost(neighbor);
                            if (neighbor.totalCost > previousTotal) {
                                neighbor.parent = previousParent;
                                this.computeCost(neighbor);
                            }
                            else {
                                this.openList.removeElement(neighbor);
                                this.addOpen(neighbor);
                            }
                        }
                    }
                }
                // An empty openList after current is removed means nothing is left to expand, so
                // the search stops without a path.
                this.openList.removeElement(this.current);
                if (this.openList.size() == 0) {
                    break;
                }
                this.closedList.addElement(this.current);
                this.current.state = 2;
                this.current = ((this.openList.size() == 0) ? null : ((PathNode)this.openList.elementAt(0)));
            }
        }
        // The walk back starts at the target's grid node, and only if that node was closed. It
        // inserts each cell at the front, so path reads from start to target.
        for (PathNode pathNode = this.nodes[this.targetY][this.targetX]; this.nodes[this.targetY][this.targetX].state == 2 && pathNode.parent != null; pathNode = pathNode.parent) {
            this.path.insertElementAt(new byte[] { pathNode.x, pathNode.y }, 0);
        }
    }

    /**
     * A node that costs no more than the current front goes to index 0, otherwise to the end: with
     * a front total of 7, a node of 5 goes first and a node of 9 goes last.
     */
    private void addOpen(final PathNode pathNode) {
        pathNode.state = 1;
        if (this.openList.size() == 0) {
            this.openList.addElement(pathNode);
        }
        else if (pathNode.totalCost <= ((PathNode)this.openList.elementAt(0)).totalCost) {
            this.openList.insertElementAt(pathNode, 0);
        }
        else {
            this.openList.addElement(pathNode);
        }
    }

    /**
     * A node at (2, 3) with target (5, 1) and parent cost 4 gets cost 5 and totalCost 5 + 3 + 2 =
     * 10.
     */
    private void computeCost(final PathNode pathNode) {
        final int estimate = Math.abs(Math.abs(pathNode.x - this.targetX) + Math.abs(pathNode.y - this.targetY));
        pathNode.cost = pathNode.parent.cost + 1;
        pathNode.totalCost = pathNode.cost + estimate;
    }
}
