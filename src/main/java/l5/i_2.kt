package l5

/**
 * kotlin.sequences' generator sequence under its decompiled name: [b] gives the first value and [c]
 * each next one from the one before; a null value ends the sequence.
 */
class i_2(@JvmField val b: Any?, @JvmField val c: Any?) : Sequence<Any> {
    override fun iterator(): Iterator<Any> = app.sequence.GeneratorIterator(this)
}
