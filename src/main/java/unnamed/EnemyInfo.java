package unnamed;

/**
 * An enemy: position in pixels, type (0 on foot, 1 in a vehicle), chase range in pixels.
 */
final class EnemyInfo {

    private short id;
    private short x;
    private short y;
    private short type;
    private short range;

    short getId() {
        return id;
    }

    void setId(short id) {
        this.id = id;
    }

    short getX() {
        return x;
    }

    void setX(short x) {
        this.x = x;
    }

    short getY() {
        return y;
    }

    void setY(short y) {
        this.y = y;
    }

    short getType() {
        return type;
    }

    void setType(short type) {
        this.type = type;
    }

    short getRange() {
        return range;
    }

    void setRange(short range) {
        this.range = range;
    }
}
