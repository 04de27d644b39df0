/*
 * Decodes zigzag values back to signed ones: 0→0, 1→-1, 2→1, 3→-2.
 */
package app.util;

public abstract class ZigZagCodec {
    public static int decodeInt(int i) {
        return (-(i & 1)) ^ (i >>> 1);
    }

    public static long decodeLong(long j) {
        return (-(j & 1)) ^ (j >>> 1);
    }
}
