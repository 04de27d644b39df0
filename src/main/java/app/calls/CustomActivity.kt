package app.calls

import app.capture.model.IdNameRecord

/**
 * Equality and copy() cover all five fields; date and time stay as text.
 */
data class CustomActivity(
    val type: ActivityTypeOpt?,
    val dateText: String,
    val timeText: String,
    val summary: String,
    val assignee: IdNameRecord?)
