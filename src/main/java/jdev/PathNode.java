package jdev;

/** A cell of PathFinder's search grid. */
final class PathNode {
    PathNode parent;
    byte x;
    byte y;
    /** 0 new, 1 open, 2 closed */
    byte state;
    int cost;
    int totalCost;

    PathNode(PathFinder owner, PathNode parent, byte x, byte y) {
        this.parent = parent;
        this.x = x;
        this.y = y;
    }
}
