package app.attachment

/** An opt-in suggestion surfaced when the clipboard holds something usable. */
class ClipSuggestion(val text: String, val label: String)
