/*
 * Integer helpers: bit-by-bit floor square root and signed byte to 0..255.
 */
package app.util;

public final class MathUtil {
    public static long sqrt(long value) {
        long root = 0L;
        long bit = 4611686018427387904L;
        while (bit > 0L) {
            // Example: 10 gives root 0 at bit 16, 4 at bit 4, then 3 at bit 1.
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    public static int toUnsignedByte(int value) {
        return value < 0 ? value + 256 : value;
    }
}
