package common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Kotlin library collection functions, for Java callers.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** A new list of a's elements followed by b's. */
    public static <T> List<T> concat(Collection<? extends T> a, Iterable<? extends T> b) {
        return CollectionsKt.plus(a, b);
    }

    public static <T> List<T> plus(Collection<? extends T> a, Iterable<? extends T> b) {
        return CollectionsKt.plus(a, b);
    }

    public static <T> List<T> toList(Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }

    /** The distinct elements, in first-seen order. */
    public static <T> List<T> toIndexList(Iterable<? extends T> items) {
        return CollectionsKt.distinct(items);
    }

    public static <T> Set<T> toSet(Iterable<? extends T> items) {
        return CollectionsKt.toSet(items);
    }

    /** A new mutable copy. */
    public static <T> ArrayList<T> copyList(Collection<? extends T> items) {
        return new ArrayList<>(items);
    }

    public static <T> T first(List<? extends T> list) {
        return CollectionsKt.first(list);
    }

    public static <T> T firstOrNull(List<? extends T> list) {
        return CollectionsKt.firstOrNull(list);
    }

    public static <T> T getOrNull(List<? extends T> list, int index) {
        return CollectionsKt.getOrNull(list, index);
    }

    public static <T> List<T> sortedCopy(Iterable<? extends T> items, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }

    /**
     * Joins the items with separator, each through transform when given. defaults is the Kotlin
     * default-argument mask: bit 1 drops separator (", " instead), bit 32 drops transform; prefix,
     * postfix, limit and truncation always take their defaults.
     */
    public static <T> String joinItems(Iterable<? extends T> items, CharSequence separator,
                                       Function1<? super T, ? extends CharSequence> transform, int defaults) {
        CharSequence sep = (defaults & 1) != 0 ? ", " : separator;
        Function1<? super T, ? extends CharSequence> map = (defaults & 32) != 0 ? null : transform;
        return CollectionsKt.joinToString(items, sep, "", "", -1, "...", map);
    }

    public static <T> String join(Iterable<? extends T> items, CharSequence separator,
                                  Function1<? super T, ? extends CharSequence> transform, int defaults) {
        return joinItems(items, separator, transform, defaults);
    }
}
