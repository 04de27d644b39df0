package common;

import java.util.Collection;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

/**
 * Read-only list builders of the Kotlin library, for Java callers.
 */
public final class ListUtils {
    private ListUtils() {
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return CollectionsKt.listOf(elements);
    }

    public static <T> List<T> listOfArray(T[] elements) {
        return CollectionsKt.listOf(elements);
    }

    /** A fixed-size list view of the array; writes to one show in the other. */
    public static <T> List<T> asList(T[] array) {
        return ArraysKt.asList(array);
    }

    public static IntRange indicesOf(Collection<?> collection) {
        return CollectionsKt.getIndices(collection);
    }

    public static void throwIndexOverflow() {
        CollectionsKt.throwIndexOverflow();
    }
}
