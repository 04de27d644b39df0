package app.util

/** ComparableUtils' null-aware comparison under the name some comparators use. */
object ScoreUtil {
    @JvmStatic fun <T : Comparable<T>> compareNullable(a: T?, b: T?): Int = ComparableUtils.compareNullable(a, b)
}
