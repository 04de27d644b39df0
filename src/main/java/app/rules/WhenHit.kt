package app.rules

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/** A date, and maybe a time, found in text, with where it matched and how it was read. */
data class WhenHit(
    val date: LocalDate,
    val time: LocalTime?,
    val start: Int,
    val end: Int,
    val matched: String,
    val confidence: Int,
    val past: Boolean,
    val timeInPast: Boolean,
    val rolledForward: Boolean,
    val timeGuessed: Boolean,
    val periodOnly: Boolean,
    val ambiguous: Boolean,
    val via: String,
) {
    /** The moment found: the date at its time, or at midnight without one. */
    val startTime: LocalDateTime get() = date.atTime(time ?: LocalTime.MIDNIGHT)
}
