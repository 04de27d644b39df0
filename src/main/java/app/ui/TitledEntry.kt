package app.ui

/**
 * Only the title is required; name and value may be null.
 */
class TitledEntry(val name: String?, val title: String, val value: String?)
