package app.form

/** How many days the capture history and the drafts are kept on the phone. */
data class DateSection(
    val historyDays: Int = 90,
    val draftDays: Int = 14,
)
