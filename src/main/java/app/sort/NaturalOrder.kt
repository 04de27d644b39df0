package app.sort

/**
 * Orders [Comparable] values by their own `compareTo`.
 *
 * A [direction] of 0 sorts ascending; any other value sorts descending.
 */
class NaturalOrder(private val direction: Int) : Comparator<Comparable<Any>> {
    /**
     * Descending swaps the arguments rather than negating, so a compareTo result of Int.MIN_VALUE
     * still flips correctly.
     */
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = when (direction) {
        0 -> a.compareTo(b)
        else -> b.compareTo(a)
    }

    /**
     * Returns a shared constant instead of wrapping this comparator, so any non-zero direction
     * reverses to ASCENDING.
     */
    override fun reversed(): Comparator<Comparable<Any>> = when (direction) {
        0 -> DESCENDING
        else -> ASCENDING
    }

    companion object {
        /** Ascending order on the item's natural value. */
        val ASCENDING: NaturalOrder = NaturalOrder(0)

        /** The mirror of [ASCENDING]. */
        val DESCENDING: NaturalOrder = NaturalOrder(1)
    }
}
