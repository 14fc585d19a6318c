package unnamed;

/**
 * The order a mission plays its blocks in: pairs of (section letter, block index).
 */
final class MissionSequence {

    private byte[] first;
    private byte[] second;

    MissionSequence(int length) {
        first = new byte[length];
        second = new byte[length];
    }

    int getLength() {
        return first.length;
    }

    void setFirst(int i, byte value) {
        first[i] = value;
    }

    void setSecond(int i, byte value) {
        second[i] = value;
    }

    byte getFirst(int i) {
        return first[i];
    }

    byte getSecond(int i) {
        return second[i];
    }
}
