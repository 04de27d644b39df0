package app.options

import app.record.Relation

/** Sets the form flag [flag] of a relation to [value] (kind 2). */
class FormFlagUpdate(val flag: Int, val value: Boolean) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = (p1 as Relation).copy(flags = p1.flags + Pair(flag, value))
}

/** The options state, changed by each update. */
class OptionsModel(var state: Any? = null) {
    fun update(change: (Any?) -> Any?) {
        state = change(state)
    }
}

/** Told the new selection of the screen. */
fun interface SelectionListener {
    fun onChanged(items: List<Any?>)
}

class Selection(private val items: List<Any?>) {
    fun items(): List<Any?> = items
}

class SelectionScreen(var onSelectionChanged: SelectionListener? = null, var selection: Selection? = null)

class ScreenOwner(val screen: SelectionScreen)

class ScreenRef(val owner: ScreenOwner)
