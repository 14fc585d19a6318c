/*
 * Holds one player start record as plain fields written by setters and read back by getters;
 * getKind derives the on-foot or driving kind from the id rather than from a field of its own.
 */
package unnamed;

/**
 * The player's start: position in pixels, direction, health; speed and animation when driving.
 */
final class PlayerInfo {

    /**
     * The high byte of the id carries the kind that getKind returns.
     */
    private short id;
    private short x;
    private short y;
    private byte direction;
    private short health;
    private byte speed;
    private byte animation;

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

    short getHealth() {
        return health;
    }

    void setHealth(short health) {
        this.health = health;
    }

    byte getSpeed() {
        return speed;
    }

    void setSpeed(byte speed) {
        this.speed = speed;
    }

    byte getAnimation() {
        return animation;
    }

    void setAnimation(byte animation) {
        this.animation = animation;
    }

    /** 0 on foot, else driving: the id's high byte. */
    int getKind() {
        // The shift binds before the mask, so id 0x0203 gives 2 (driving) and 0x00FF gives 0 (on
        // foot); the mask drops sign bits, so id -1 gives 255.
        return id >> 8 & 0xFF;
    }
}
