package app.google

/** One result line of a background step: its [text] and whether it went through ([ok]). */
data class CheckLine(val text: String, val ok: Boolean)
