package app.ui

/** The record a chatter note goes to: [model] #[recordId] (0 while not made yet, then [name] names it), [partnerId] to notify. */
class ChatterTarget(val model: String, val recordId: Int, val partnerId: Int, val name: String) {
    val isExisting: Boolean get() = recordId > 0
}
