package app.ui

/** A lookup that a check box runs again when toggled (CheckedChangeHandler type 0). */
class LookupState(private val lookup: () -> Unit) {
    fun refresh() = lookup()
}
