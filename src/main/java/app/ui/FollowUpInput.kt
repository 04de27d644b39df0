package app.ui

import app.activity3.ActivityType

/**
 * The capture form's follow-up and save switches as a kept draft stores them
 * (FormValues.buildFollowUp): the follow-up activity, the calendar and Google Tasks copies, and
 * the attachment options.
 */
data class FollowUpInput(
    val enabled: Boolean,
    val summary: String,
    /** As typed, YYYY-MM-DD or empty. */
    val dueDate: String,
    val selectedType: ActivityType?,
    val calendarEnabled: Boolean,
    val reliableEnabled: Boolean,
    val xtrailSourceEnabled: Boolean,
    val xtrailEmbedEnabled: Boolean,
    val xtrailLogEnabled: Boolean,
    val trailEnabled: Boolean,
)
