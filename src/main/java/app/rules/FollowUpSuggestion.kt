package app.rules

import java.time.LocalDate
import java.time.LocalTime

/** A fully-described follow-up suggestion. */
data class FollowUpSuggestion(
    val id: String,
    /** Short label, e.g. "Tomorrow 10:00". */
    val label: String,
    val kind: IntentType,
    val date: LocalDate,
    /** null = no specific time. */
    val time: LocalTime?,
    /** Action summary, e.g. "Call <name> at <time>". */
    val summary: String,
    /** Human-readable reason. */
    val reason: String,
    val confidence: Int,
    val source: SuggestionSource,
    val uncertain: Boolean,
)
