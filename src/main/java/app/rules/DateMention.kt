package app.rules

import java.time.LocalDate
import java.time.LocalTime

/** A date mention found in text. */
class DateMention(
    val start: Int,
    val end: Int,
    val date: LocalDate,
    val confidence: Int,
    val via: String,
    val time: LocalTime? = null,
    val hasTime: Boolean = false,
    val isRange: Boolean = false,
    val isPast: Boolean = true,
    val isAmbiguous: Boolean = false,
    val endDate: LocalDate? = null,
    val source: Recurrence? = null,
)
