package app.rules

/** Where a follow-up suggestion came from. */
enum class SuggestionSource { CAPTURED, TYPED, LEARNED, PRESET }
