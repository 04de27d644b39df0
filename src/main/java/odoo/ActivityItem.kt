package odoo

/**
 * One open Odoo activity (mail.activity) on a record the call matched, as the call card lists it:
 * [summary] with [dueText] ("no date" without a deadline), and [note], the name of the record it
 * is on.
 */
class ActivityItem(
    val id: Int,
    val model: String,
    val recordId: Int,
    val note: String,
    val summary: String,
    val dueText: String,
    /** True when the deadline is before today. */
    val overdue: Boolean,
    val companyId: Int,
) {
    /** The id of the record the activity is on ([recordId]), as a card's record link reads it. */
    val resId: Int get() = recordId

    /** The name of the record the activity is on ([note]), the title of its record page. */
    fun title(): String = note
}
