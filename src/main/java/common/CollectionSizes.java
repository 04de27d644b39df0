package common;

import kotlin.collections.CollectionsKt;

/**
 * Size hints for presizing: a collection's size, or the default for other iterables.
 */
public final class CollectionSizes {
    private CollectionSizes() {
    }

    public static int sizeOrDefault(Iterable<?> items, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(items, defaultSize);
    }

    public static int sizeHint(Iterable<?> items, int defaultSize) {
        return sizeOrDefault(items, defaultSize);
    }

    public static int capacityOf(Iterable<?> items, int defaultSize) {
        return sizeOrDefault(items, defaultSize);
    }

    public static int cappedSize(Iterable<?> items, int defaultSize) {
        return sizeOrDefault(items, defaultSize);
    }
}
