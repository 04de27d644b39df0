package app.util

public object ComparableUtils {
    @JvmStatic fun <T : Comparable<T>> compareNullable(a: T?, b: T?): Int = when {
        // The identity check makes two nulls equal; null sorts before any value.
        a === b -> 0
        a == null -> -1
        b == null -> 1
        else -> a.compareTo(b)
    }

    /** Builds a comparator comparing by each key in turn; at least one key is required. */
    @JvmStatic public fun <T> requireAll(vararg keys: (T) -> Comparable<*>?): Comparator<T> {
        // An empty key list throws IllegalArgumentException.
        require(keys.size > 0)
        return Comparator { a, b -> compareValuesBy(a, b, *keys) }
    }

    /**
     * On a tie, a is returned.
     */
    @JvmStatic public fun <T : Comparable<T>> maxOf(a: T, b: T): T = if (a >= b) a else b
}
