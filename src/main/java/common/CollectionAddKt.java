package common;

import java.util.Collection;

import kotlin.collections.CollectionsKt;

public final class CollectionAddKt {
    private CollectionAddKt() {
    }

    /** Adds every element of elements to target; true when target changed. */
    public static <T> boolean addAll(Collection<? super T> target, Iterable<? extends T> elements) {
        return CollectionsKt.addAll(target, elements);
    }
}
