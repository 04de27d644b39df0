/*
 * Carries an activity's draft values; only the summary is non-null.
 */
package app.activity3

import java.time.LocalDate

class ActivityDraft(val name: String?, val summary: String, val date: LocalDate?, val type: ActivityType?)
