package app.range

/**
 * The chars from start to endInclusive, counting up by one; empty when start is after
 * endInclusive.
 */
open class CharProgression(start: Char, endInclusive: Char) : Iterable<Char> {
    val first: Char = start
    val last: Char = endInclusive
    val step: Int = 1

    override fun iterator(): Iterator<Char> = CharProgressionIterator(first, last, step)
}
