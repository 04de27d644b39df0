package app.ui

/** How a hint row reads: a plain note, or a warning. */
enum class HintLevel { INFO, WARN }
