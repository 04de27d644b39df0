package app.store

/** A state changed by each update. */
class Store(var state: Any? = null) {
    fun update(change: (Any?) -> Any?) {
        state = change(state)
    }
}

object Stores {
    private val templates = Store()

    /** The template store: its state is the picked template's id. */
    fun templates(): Store = templates
}
