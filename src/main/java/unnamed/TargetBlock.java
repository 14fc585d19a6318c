package unnamed;

/**
 * A place to reach: pixel position, radius in pixels, time limit in ms (0 none), type 1 = in the car.
 */
final class TargetBlock {

    private short x;
    private short y;
    private byte radius;
    private int duration;
    private byte type;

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

    byte getRadius() {
        return radius;
    }

    void setRadius(byte radius) {
        this.radius = radius;
    }

    int getDuration() {
        return duration;
    }

    void setDuration(int duration) {
        this.duration = duration;
    }

    byte getType() {
        return type;
    }

    void setType(byte type) {
        this.type = type;
    }
}
