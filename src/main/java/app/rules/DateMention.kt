package app.rules

import java.time.LocalDate
import java.time.LocalTime

/**
 * A date mention found in text at [start, end): the date, the confidence before any time is
 * linked, which rule found it (kind), a time it carries, whether it lies in the past or is
 * uncertain, another date it may mean, its part of the day, and whether its time came from an
 * offset such as "in 30 minutes".
 */
class DateMention(
    val start: Int,
    val end: Int,
    val date: LocalDate,
    val rawConfidence: Int,
    val kind: String,
    val time: LocalTime? = null,
    val past: Boolean = false,
    val uncertain: Boolean = false,
    val alternate: LocalDate? = null,
    val partOfDay: Recurrence? = null,
    val timeFromOffset: Boolean = false,
)
