/*
 * Immutable value holding a preset's id, texts, day count, optional time, category and name hints.
 */
package app.calls

import java.time.LocalTime

data class ActivityPreset(
    val id: String,
    val label: String,
    val summary: String,
    val days: Int,
    val time: LocalTime?,
    val category: String?,
    val nameHints: List<String>,
)
