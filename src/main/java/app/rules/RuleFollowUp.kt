package app.rules

/** A follow-up: due [days] out, an activity type and a summary. */
data class RuleFollowUp(val days: Int, val activityType: String, val summary: String)
