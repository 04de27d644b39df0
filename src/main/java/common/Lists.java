package common;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * The Kotlin library's read-only list builder, for Java callers.
 */
public final class Lists {
    private Lists() {
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return CollectionsKt.listOf(elements);
    }
}
