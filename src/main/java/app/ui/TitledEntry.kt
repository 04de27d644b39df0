package app.ui

/**
 * Only the title is required; name and value may be null.
 */
class TitledEntry(val name: String?, val title: String, val value: String?) {
    /** The step's button label (the value slot). */
    val actionLabel: String get() = value.orEmpty()
}
