package app.ui

/** The keys of the form's own suggestion, the first and the second. */
class SuggestionKeys(val primaryKey: String? = null, val secondaryKey: String? = null)
