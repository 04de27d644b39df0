/*
 * Lazily walks a chain of values: invoking the source's b gives the first, and invoking its c on
 * the previous value gives each next one. A null result ends the walk for good. Values are
 * computed only when hasNext or next finds none pending.
 */
package app.sequence

class GeneratorIterator(
    private val source: l5.i_2,
) : Iterator<Any> {
    // -2: not started, -1: value taken, 0: finished, 1: value ready
    private var state = -2
    private var value: Any? = null

    private fun computeNext() {
        val nextValue: Any? =
            when (state) {
                -2 -> (source.b as () -> Any?)()
                else -> (source.c as (Any) -> Any?)(value!!)
            }
        this.value = nextValue
        this.state = if (value == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) computeNext()
        return state == 1
    }

    override fun next(): Any {
        if (state < 0) computeNext()
        if (state == 0) throw NoSuchElementException()
        val collection = value as Any
        state = -1
        return collection
    }
}
