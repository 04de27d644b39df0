package app.calls

import app.capture.model.IdNameRecord
import java.time.LocalDate
import java.time.LocalTime

/** An activity resolved from a call: summary, date, optional time, type and assignee, and a note. */
data class ResolvedActivity(
    val summary: String,
    val date: LocalDate,
    val time: LocalTime?,
    val type: IdNameRecord?,
    val assignee: IdNameRecord?,
    val note: String,
)
