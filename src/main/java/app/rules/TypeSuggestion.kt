package app.rules

/** A rule's suggestion to capture the message as another record type. */
data class TypeSuggestion(val type: String) : ContentItem()
