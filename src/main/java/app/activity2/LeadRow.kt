package app.activity2

import java.time.LocalDate

/**
 * One CRM lead as offered in the lead picker. [partner] is the lead's customer, shown under
 * the name. [lastChange] is when the lead was last changed, if known.
 *
 * [model] is the lead's Odoo model, "crm.lead" unless given.
 *
 * [teamId] / [team] are the lead's Sales Team (0 / "" when unassigned).
 *
 * [sourceId] / [source] are the lead's origin (0 / "" when none).
 */
data class LeadRow(
    val id: Int,
    val name: String,
    val partner: String,
    val stage: String,
    val phone: String,
    val lastChange: LocalDate?,
    val model: String = "crm.lead",
    val teamId: Int = 0,
    val team: String = "",
    val sourceId: Int = 0,
    val source: String = "",
) {
    // The quiet records list's names: the customer, the record's own name under it, its team.
    val partnerName: String get() = partner
    val contactName: String get() = name
    val teamName: String get() = team
    val sourceName: String get() = source
    val leadId: Int get() = id
}
