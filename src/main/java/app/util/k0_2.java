package app.util;

/**
 * Array growth: a(oldCapacity, minCapacity) gives the new capacity, half again plus one, or the
 * next power of two at or above minCapacity when that is still too small.
 */
public final class k0_2 {
    private k0_2() {
    }

    public static int a(int oldCapacity, int minCapacity) {
        if (minCapacity < 0) {
            throw new AssertionError("cannot store more than MAX_VALUE elements");
        }
        int newCapacity = oldCapacity + (oldCapacity >> 1) + 1;
        if (newCapacity < minCapacity) {
            newCapacity = Integer.highestOneBit(minCapacity - 1) << 1;
        }
        if (newCapacity < 0) {
            newCapacity = Integer.MAX_VALUE;
        }
        return newCapacity;
    }
}
