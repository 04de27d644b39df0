package app.records

import java.time.LocalDate

/** A mail.activity to schedule: its type, summary, note and due date. */
class ActivityDraft(val typeId: Int, val summary: String, val note: String, val deadline: LocalDate)
