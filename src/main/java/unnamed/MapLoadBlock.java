package unnamed;

/**
 * Loads a map and puts the player on tile (x, y).
 */
final class MapLoadBlock {

    private byte mapId;
    private byte x;
    private byte y;

    byte getMapId() {
        return mapId;
    }

    void setMapId(byte mapId) {
        this.mapId = mapId;
    }

    byte getX() {
        return x;
    }

    void setX(byte x) {
        this.x = x;
    }

    byte getY() {
        return y;
    }

    void setY(byte y) {
        this.y = y;
    }
}
