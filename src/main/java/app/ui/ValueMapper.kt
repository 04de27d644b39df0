package app.ui

/** Maps a value to a page, a label or a cleaned string; [kind] selects the mapping. */
internal class ValueMapper(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            19 -> return false
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
