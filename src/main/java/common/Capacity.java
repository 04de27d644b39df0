package common;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Hash map capacities and the one-entry map, as the Kotlin library makes them.
 */
public final class Capacity {
    private Capacity() {
    }

    /** A capacity that holds expectedSize entries without rehashing. */
    public static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static int capacityFor(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static <K, V> Map<K, V> singletonMapOf(Pair<? extends K, ? extends V> pair) {
        return MapsKt.mapOf(pair);
    }
}
