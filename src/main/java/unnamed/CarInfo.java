/*
 * Holds a parked car's id and pixel position as shorts; GameProgress.applyInfo reads only x and y
 * to place the player's car.
 */
package unnamed;

/**
 * A parked car: position in pixels.
 */
final class CarInfo {

    private short id;
    private short x;
    private short y;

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
}
