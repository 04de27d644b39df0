/*
 * Counts items per key of a Grouping, keeping keys in first-seen order.
 */
package app.util

public fun <T : Any, K> Grouping<T, K>.groupCounts(): Map<K, Int> {
    val out = LinkedHashMap<K, Int>()
    for (item in sourceIterator()) {
        val key = keyOf(item)
        out[key] = (out[key] ?: 0) + 1
    }
    return out
}
