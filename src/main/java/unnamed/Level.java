package unnamed;

import com.renrolia.sherlockholmes.main.SherlockHolmesMidlet;

import java.io.DataInputStream;

/**
 * The loaded map and its walking graph, plus the chasing entities PathFinder routes. All state is
 * static. Cells are 16x16 pixels; cell (tx, ty) has its top-left pixel at (tx*16, ty*16).
 */
final class Level {

    static final int TILE = 16;

    /** Node -> {x << rowShift | y, neighbour node ids...}. */
    static int[][] tiles;
    /** Bits used by the row in a packed position. */
    static int rowShift;
    /** Per entity: the node it stands on, and the node it walks to. */
    static int[] nodeIds;
    static int[] nextHop;
    /** The node PathFinder routes toward. */
    static int targetId;
    /** Per entity: {x, y} in pixels. */
    static FixedPoint[][] positions;
    static FixedPoint goalX;
    static FixedPoint goalY;

    /** Map size in cells. */
    static int width;
    static int height;
    /** Map bytes row by row: low 7 bits the tileset frame, bit 7 solid. */
    private static byte[] cells;
    /** Cell -> node id, -1 for a solid cell. */
    private static int[] cellNodes;

    private Level() {
    }

    /**
     * Reads /map<mapId>.map and builds one node per free cell, linked to the free cells left,
     * right, up and down.
     */
    static void load(int mapId) {
        width = 0;
        height = 0;
        cells = new byte[0];
        try {
            DataInputStream in = new DataInputStream(SherlockHolmesMidlet.ms_vMIDlet.getClass()
                    .getResourceAsStream("/map" + mapId + ".map"));
            width = in.readUnsignedByte();
            height = in.readUnsignedByte();
            cells = new byte[width * height];
            in.readFully(cells);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        rowShift = 0;
        while ((1 << rowShift) < height) {
            rowShift++;
        }
        cellNodes = new int[width * height];
        int count = 0;
        for (int i = 0; i < cellNodes.length; i++) {
            cellNodes[i] = cells[i] < 0 ? -1 : count++;
        }
        tiles = new int[count][];
        int[] near = new int[4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int node = cellNodes[y * width + x];
                if (node < 0) {
                    continue;
                }
                int n = 0;
                if (x > 0 && cellNodes[y * width + x - 1] >= 0) {
                    near[n++] = cellNodes[y * width + x - 1];
                }
                if (x < width - 1 && cellNodes[y * width + x + 1] >= 0) {
                    near[n++] = cellNodes[y * width + x + 1];
                }
                if (y > 0 && cellNodes[(y - 1) * width + x] >= 0) {
                    near[n++] = cellNodes[(y - 1) * width + x];
                }
                if (y < height - 1 && cellNodes[(y + 1) * width + x] >= 0) {
                    near[n++] = cellNodes[(y + 1) * width + x];
                }
                tiles[node] = new int[n + 1];
                tiles[node][0] = x << rowShift | y;
                System.arraycopy(near, 0, tiles[node], 1, n);
            }
        }
        positions = null;
        nodeIds = null;
        nextHop = null;
    }

    /** Drops the map and the entities. */
    static void clear() {
        tiles = null;
        cells = null;
        cellNodes = null;
        positions = null;
        nodeIds = null;
        nextHop = null;
        width = 0;
        height = 0;
    }

    /** True for a solid cell and for anything outside the map. */
    static boolean isSolid(int px, int py) {
        int tx = px >> 4;
        int ty = py >> 4;
        return tx < 0 || ty < 0 || tx >= width || ty >= height || cells[ty * width + tx] < 0;
    }

    /** The node of the cell holding pixel (px, py), -1 when solid or outside. */
    static int nodeAt(int px, int py) {
        int tx = px >> 4;
        int ty = py >> 4;
        if (tx < 0 || ty < 0 || tx >= width || ty >= height) {
            return -1;
        }
        return cellNodes[ty * width + tx];
    }

    /** The tileset frame of cell (tx, ty). */
    static int frameAt(int tx, int ty) {
        return cells[ty * width + tx] & 0x7F;
    }

    /** Centre pixel of a node on the x axis. */
    static int centreX(int node) {
        return (tiles[node][0] >> rowShift) * TILE + (TILE >> 1);
    }

    /** Centre pixel of a node on the y axis. */
    static int centreY(int node) {
        return (tiles[node][0] & ((1 << rowShift) - 1)) * TILE + (TILE >> 1);
    }
}
