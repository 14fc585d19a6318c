package unnamed;

/**
 * Immutable fixed-point number: a long with 16 fraction bits. Every operation returns a new value.
 */
final class FixedPoint {
    /** 1.0 */
    static final FixedPoint unit = new FixedPoint(1L);

    private long raw;

    FixedPoint(long whole) {
        raw = whole << 16;
    }

    private static FixedPoint fromRaw(long raw) {
        FixedPoint value = new FixedPoint(0L);
        value.raw = raw;
        return value;
    }

    FixedPoint add(long whole) {
        return fromRaw(raw + (whole << 16));
    }

    FixedPoint mul(int factor) {
        return fromRaw(raw * factor);
    }

    FixedPoint div(long divisor) {
        return fromRaw(raw / divisor);
    }

    /**
     * The whole part, rounded toward negative infinity.
     */
    int toInt() {
        return (int) (raw >> 16);
    }

    boolean isAt(long whole) {
        return raw == whole << 16;
    }

    boolean isAtOrAfter(FixedPoint other) {
        return raw >= other.raw;
    }

    boolean isAtOrBefore(FixedPoint other) {
        return raw <= other.raw;
    }

    static long abs(long value) {
        return value < 0 ? -value : value;
    }

    /**
     * The larger of the two values.
     */
    static long max(long a, long b) {
        return a > b ? a : b;
    }
}
