/*
 * Holds a follow-up's rule, name, day count, date, summary and optional activity type.
 */
package app.rules

import app.capture.model.IdNameRecord
import java.time.LocalDate

data class ResolvedFollowUp(
    val rule: String,
    val name: String,
    val days: Int,
    val date: LocalDate,
    val summary: String,
    val activityType: IdNameRecord?,
)
