/*
 * Mutable record for one search entry: node id, parent node id (-1 for a seed), accumulated cost
 * and steps from a seed; the second constructor copies another entry.
 */
package unnamed;

final class PathNode {

    public int cost;
    public int node;
    public int parent;
    public byte steps;

    public PathNode(PathFinder finder, int cost, int node, int parent,
            byte steps) {
        this.cost = cost;
        this.node = node;
        this.parent = parent;
        this.steps = steps;
    }

    public PathNode(PathFinder finder, PathNode otherLink) {
        cost = otherLink.cost;
        node = otherLink.node;
        parent = otherLink.parent;
        steps = otherLink.steps;
    }
}
