package app.activity2

/**
 * One progress line for the summary: a [headline], the fixed note on how the time saved is
 * estimated, and an optional [streakText].
 */
internal data class ProgressLine(
    val headline: String,
    val detail: String = "About 3 min saved per captured lead (typing it into Odoo by hand takes about 4, capturing about 1), 1 min per follow-up finished here and 30 s per reply copied. Rough estimates, not measured.",
    val streakText: String?,
)
