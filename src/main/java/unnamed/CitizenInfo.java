/*
 * Holds a citizen's id, pixel position and a direction byte; GameProgress.applyInfo keeps the
 * direction's low two bits and doubles them, so 0..3 become the even directions 0, 2, 4 and 6.
 */
package unnamed;

/**
 * A citizen: position in pixels and direction.
 */
final class CitizenInfo {

    private short id;
    private short x;
    private short y;
    private byte direction;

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

    byte getDirection() {
        return direction;
    }

    void setDirection(byte direction) {
        this.direction = direction;
    }
}
