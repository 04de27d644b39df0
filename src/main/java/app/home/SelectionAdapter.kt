package app.home

/**
 * Hands a single-choice chip group's selection to [onPick] as the chosen index; an empty
 * selection is not passed on. [kind] 2 is the single-choice form, the only one used.
 */
class SelectionAdapter(val kind: Int, private val onPick: (Int) -> Unit) : (Set<Int>) -> Any? {
    override fun invoke(selection: Set<Int>): Any? {
        selection.firstOrNull()?.let(onPick)
        return Unit
    }
}
