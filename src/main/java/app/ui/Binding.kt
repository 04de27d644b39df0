package app.ui

import app.model.BindingSource
import app.model.BindingState

/** A binding of toggles to its [source]: [emit] shows a new state, [save] keeps it. */
class Binding(val source: Any?) {
    var saved: BindingState? = null

    fun emit(state: BindingState) {
        (source as BindingSource).flow.value = state
    }

    fun save() {
        saved = (source as BindingSource).flow.current()
    }
}
