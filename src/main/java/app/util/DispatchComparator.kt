package app.util

/** A comparator by [kind]: 2 orders by [inner]. */
class DispatchComparator<T>(private val kind: Int, private val inner: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = when (kind) {
        2 -> inner.compare(a, b)
        else -> throw IllegalArgumentException("kind $kind")
    }
}
