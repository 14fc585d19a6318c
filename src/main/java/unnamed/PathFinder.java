/*
 * Chooses the next node an agent should move toward and stores it in Level.nextHop. A node is an
 * index into Level.tiles: entry 0 is a grid cell packed as x shifted by Level.rowShift ORed with
 * y, and later entries are neighbour node ids. computeRoute either finishes at once when the
 * agent's node touches Level.targetId, or runs a bounded search over the static open and closed
 * lists. After the search it picks the explored node closest to the goal cell and walks parent
 * links back to the first step. addOrImprove and propagateCost keep one entry per node in a list
 * and pass lowered costs down to children.
 */
package unnamed;

import java.util.Vector;

public final class PathFinder {

    /**
     * Static, so every PathFinder shares them; each constructor call replaces both lists, and
     * computeRoute empties them after a search.
     */
    private static Vector openList = null;
    private static Vector closedList = null;

    public PathFinder() {
        openList = new Vector();
        closedList = new Vector();
    }

    /**
     * source indexes Level.positions, nodeIds and nextHop for one agent. Any exception is printed
     * and the method returns, leaving nextHop unchanged unless it was already assigned.
     */
    public final void computeRoute(int source) {
        try {
            //check if next to destination
            boolean done = false;
            for (int j = 1; j < Level.tiles[Level.nodeIds[source]].length
                    && done == false; j++) {
                if (Level.tiles[Level.nodeIds[source]][j] == Level.targetId) {
                    done = true;
                    //next to target
                    int localx = Level.positions[source][0].toInt() / ResourceManager.tileHeight;
                    int localy = Level.positions[source][1].toInt() / ResourceManager.tileHeight;
                    int srcx = (Level.tiles[Level.nodeIds[source]][0]) >> Level.rowShift;
                    int srcy = (Level.tiles[Level.nodeIds[source]][0]) & ((1 << Level.rowShift) - 1);
                    int tarx = (Level.tiles[Level.targetId][0]) >> Level.rowShift;
                    int tary = (Level.tiles[Level.targetId][0]) & ((1 << Level.rowShift) - 1);
                    // The agent's node and the target share a grid column or row. The hop to the
                    // target is set only when the agent itself is on that line, otherwise nextHop
                    // is kept. done is set either way, so no search runs.
                    if (srcx == tarx) {
                        if (localx == srcx) {
                            Level.nextHop[source] = Level.targetId;
                        }
                    } else {
                        if (srcy == tary && localy == srcy) {
                            Level.nextHop[source] = Level.targetId;
                        }
                    }
                }
            }

            if (!done) {


                int gridx = Level.positions[source][0].toInt() / ResourceManager.tileHeight;
                int gridy = Level.positions[source][1].toInt() / ResourceManager.tileHeight;
                // Packs the agent's cell like tiles[n][0]: with rowShift 5, cell (3,4) becomes
                // 3<<5|4 = 100.
                gridx = (gridx << Level.rowShift) | gridy;

                //create route to node
                addOrImprove(openList, new PathNode(this,
                        //distance from current position to node
                        manhattanDistance(gridx, Level.tiles[Level.nodeIds[source]][0]),
                        Level.nodeIds[source],
                        -1,
                        (byte) 0));

                //create route next hop
                int p = -1;
                // The current node and its stored next hop both seed the search, with parent -1
                // and their distance from the agent as cost. When they are the same node, p
                // records it, so the result below is a neighbour of that node rather than the node
                // itself.
                if (Level.nodeIds[source] != Level.nextHop[source]) {
                    addOrImprove(openList, new PathNode(this,
                            //distance from current position to next hop
                            manhattanDistance(gridx, Level.tiles[Level.nextHop[source]][0]),
                            Level.nextHop[source],
                            -1,
                            (byte) 0));
                } else {
                    p = Level.nodeIds[source];
                }
                //expand routes
                while (!openList.isEmpty()) {
                    // The head of openList is expanded and then moved to closedList. New entries
                    // are appended, so nodes are taken in insertion order, and only nodes fewer
                    // than 6 steps from a seed are expanded.
                    if (((PathNode) openList.elementAt(0)).steps < 6) {
                        for (int i = 1; i < Level.tiles[((PathNode) openList.elementAt(0)).node].length; i++) {
                            //get value of current route
                            int f, g, g2,
                                    s = ((PathNode) openList.elementAt(0)).node,
                                    s2 = Level.tiles[s][i];
                            // A neighbour's cost is the head's cost plus the Manhattan distance
                            // between the two cells.
                            g = manhattanDistance(Level.tiles[s][0], Level.tiles[s2][0]);
                            g2 = ((PathNode) openList.elementAt(0)).cost;
                            f = g + g2;
                            //check if that value is a improvement to explored route
                            int k = -1;
                            for (int j = 0; k == -1 && j < closedList.size(); j++) {
                                if (((PathNode) closedList.elementAt(j)).node == s2) {
                                    k = ((PathNode) closedList.elementAt(j)).cost;
                                    break;
                                }
                            }
                            // Neighbours already closed at a cost of f or less are skipped; others
                            // are added to openList or have their entry lowered.
                            if (k == -1 || k > f) {
                                addOrImprove(openList, new PathNode(this,
                                        f,
                                        Level.tiles[s][i],
                                        ((PathNode) openList.elementAt(0)).node,
                                        (byte) (((PathNode) openList.elementAt(0)).steps + 1)));
                            }
                        }
                    }
                    //add current node to exploored nodes
                    addOrImprove(closedList, ((PathNode) openList.elementAt(0)));
                    //discard node from open list
                    openList.removeElementAt(0);
                }



                // Goal cell, packed the same way as the agent's cell.
                int goal = Level.goalX.toInt() / ResourceManager.tileHeight;
                goal = (goal << Level.rowShift) | (Level.goalY.toInt() / ResourceManager.tileHeight);
                //look for the nearest node
                int k = closedList.size() - 1,
                        minVal = manhattanDistance(goal, gridx);
                for (int j = 0; j < closedList.size(); j++) {
                    // When p is set, seeds (parent -1) are not candidates, so the chosen node was
                    // reached through an expansion.
                    if (p == -1 || ((PathNode) closedList.elementAt(j)).parent != -1) {
                        int h = manhattanDistance(goal, Level.tiles[((PathNode) closedList.elementAt(j)).node][0]);
                        if (h < minVal) {
                            minVal = h;
                            k = j;
                        }
                    }
                }

                //get first node
                int result = ((PathNode) closedList.elementAt(k)).node;
                // Follows parent links through closedList to the entry whose parent is p. With p =
                // -1 that entry is a seed; otherwise it is a neighbour of the agent's node. Its
                // node becomes the next hop.
                while (((PathNode) closedList.elementAt(k)).parent != p) {
                    boolean found = false;
                    int i = 0;
                    while (i < closedList.size() && found == false) {
                        if (((PathNode) closedList.elementAt(i)).node == ((PathNode) closedList.elementAt(k)).parent) {
                            k = i;
                            result = ((PathNode) closedList.elementAt(k)).node;
                            found = true;
                        }
                        i++;
                    }
                }
                //set the alg's result
                Level.nextHop[source] = result;
                // Emptied so the next call starts from empty shared lists.
                openList.removeAllElements();
                closedList.removeAllElements();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unpacks both cells first: 100 (3,4) and 39 (1,7) with rowShift 5 give 2 + 3 = 5.
     */
    private static int manhattanDistance(int source, int dest) {
        int dx = (source >> Level.rowShift) - (dest >> Level.rowShift);
        int dy = (source & ((1 << Level.rowShift) - 1)) - (dest & ((1 << Level.rowShift) - 1));
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        return dx + dy;
    }

    /**
     * Looks up newLink.node in the list. A new node is stored as a copy and 1 is returned. A known
     * node with a higher cost takes the new parent, cost and steps, and the drop is passed to its
     * descendants; otherwise nothing changes. Both of those paths return 0.
     */
    private byte addOrImprove(Vector vector, PathNode newLink) {
        boolean repeated = false;
        int o = 0;
        for (; repeated == false && o < vector.size(); o++) {
            repeated = ((PathNode) vector.elementAt(o)).node == newLink.node;
        }
        // The loop increments o once more after the match, so this steps back to the matching
        // index.
        o--;
        try {
            if (!repeated) {
                vector.addElement(new PathNode(this, newLink));
                return 1;
            } else if (((PathNode) vector.elementAt(o)).cost > newLink.cost) {
                int s = ((PathNode) vector.elementAt(o)).cost - newLink.cost;
                ((PathNode) vector.elementAt(o)).parent = newLink.parent;
                ((PathNode) vector.elementAt(o)).cost = newLink.cost;
                ((PathNode) vector.elementAt(o)).steps = newLink.steps;
                propagateCost(vector, ((PathNode) vector.elementAt(o)), s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        return 0;
    }

    /**
     * Recursively lowers by the same amount the cost of every entry whose parent is s.node, and
     * sets its steps to one more than its parent's. For example, if A drops from 10 to 7, its
     * child B at 12 becomes 9.
     */
    private void propagateCost(Vector v, PathNode s, int cost) {
        for (int i = 0; i < v.size(); i++) {
            if (((PathNode) v.elementAt(i)).parent == s.node) {
                ((PathNode) v.elementAt(i)).cost -= cost;
                ((PathNode) v.elementAt(i)).steps = (byte) (s.steps + 1);
                propagateCost(v, (PathNode) v.elementAt(i), cost);
            }
        }
    }
}
