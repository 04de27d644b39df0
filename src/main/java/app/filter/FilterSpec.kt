/*
 * Holds one named filter's criteria as an immutable value. The defaults describe a lead filter
 * with mineOnly set and every other criterion off.
 */
package app.filter

import app.odoo.sync.RecordKind

/**
 * A named set of list criteria.
 */
data class FilterSpec(
    val name: String,
    val kind: RecordKind = RecordKind.LEAD,
    val priorityMin: Int = 0,
    val city: String = "",
    val untouchedDays: Int = 0,
    val mineOnly: Boolean = true,
    val text: String = "",
    val stageContains: String = "",
    val overdueOnly: Boolean = false,
    val archivedOnly: Boolean = false
) {
    companion object {
        /**
         * The five record kinds offered by default, in this order.
         */
        val defaultKinds = listOf(
            RecordKind.LEAD, RecordKind.APPLICANT, RecordKind.TICKET, RecordKind.TASK, RecordKind.QUOTE
        )
    }
}
