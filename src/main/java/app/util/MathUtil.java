package app.util;

public final class MathUtil {
    /**
     * Digit-by-digit integer square root that returns floor(sqrt(value)), for example 10 gives 3.
     * Negative input gives 0.
     */
    public static long sqrt(long value) {
        long i = 0L;
        // 2^62 is the highest power of four that fits in a long.
        long j = 4611686018427387904L;
        while (j > 0L) {
            if (value >= i + j) {
                value -= i + j;
                i = (i >> 1) + j;
            } else {
                i >>= 1;
            }
            j >>= 2;
        }
        return i;
    }

    public static int toUnsignedByte(int value) {
        return value < 0 ? value + 256 : value;
    }
}
