package state

import java.time.LocalDate

/** A follow-up typed before its form is ready: the summary, the activity type's name and the date. */
class ActivityDraftHolder(val summary: String, val typeName: String?, val date: LocalDate?)
