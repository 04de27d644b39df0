package app.activity2

/** One missed call: [number] is the contact's number, [atMs] when the call happened and
 * [lead] the matching lead, if any. */
internal data class MissedRow(val number: String, val atMs: Long, val lead: LeadRow?)
