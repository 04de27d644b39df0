package app.ui

import app.capture.model.IdNameRecord

/**
 * The capture form's follow-up and save switches at one moment (TaskReminderSection.buildSnapshot),
 * as a kept draft stores them (FormValues.buildFollowUp writes them as fu_on, fu_summary, fu_due,
 * fu_type, cal_on, gt_on, xt_source, xt_embed, xt_log and tr_on).
 */
data class FollowUpInput(
    /** The follow-up activity is on. */
    val recordCalendar: Boolean,
    val calendarName: String,
    /** As typed, YYYY-MM-DD or empty. */
    val calendarDate: String,
    val activityType: IdNameRecord?,
    /** Also add to the phone calendar. */
    val recordTask: Boolean,
    val recordGoogleTask: Boolean,
    val recordSource: Boolean,
    val recordScreenshot: Boolean,
    val recordChatter: Boolean,
    val schedule: Boolean,
) {
    // The names FormValues reads the same switches by.
    val enabled: Boolean get() = recordCalendar
    val summary: String get() = calendarName
    val dueDate: String get() = calendarDate
    val selectedType: IdNameRecord? get() = activityType
    val calendarEnabled: Boolean get() = recordTask
    val reliableEnabled: Boolean get() = recordGoogleTask
    val xtrailSourceEnabled: Boolean get() = recordSource
    val xtrailEmbedEnabled: Boolean get() = recordScreenshot
    val xtrailLogEnabled: Boolean get() = recordChatter
    val trailEnabled: Boolean get() = schedule
}
