package app.range

/**
 * An iterator over a progression of values of type `Char`.
 * @property step the number by which the value is incremented on each step.
 */
class CharProgressionIterator(first: Char, last: Char, val step: Int) : Iterator<Char> {
    private val last: Char = last
    private var hasMore: Boolean = if (step > 0) first <= last else first >= last
    /**
     * When the progression is empty, next starts at last, so the first next() call takes the
     * last-value branch and throws instead of returning first.
     */
    private var next = if (hasMore) first.code else last.code

    override fun hasNext(): Boolean = hasMore

    /**
     * Advances the iterator to the next element of the progression and returns the current value.
     *
     * @throws NoSuchElementException if there are no more elements in the progression.
     */
    override fun next(): Char {
        val value = next
        // Reaching last clears hasMore, so a further call while still at last throws.
        if (value == last.code) {
            if (!hasMore) throw NoSuchElementException()
            hasMore = false
        } else {
            next += step
        }
        return value.toChar()
    }
}
