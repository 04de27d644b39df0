package app.odoo.sync

/** The kinds of Odoo record the context search looks at, with their plural label. */
enum class RecordKind(val label: String) {
    PARTNER("Contacts"),
    LEAD("Leads"),
    APPLICANT("Applicants"),
    TICKET("Tickets"),
    TASK("Tasks"),
    QUOTE("Quotations"),
    INVOICE("Invoices"),
    EVENT("Meetings"),
    ACTIVITY("Activities"),
    ;

    companion object {
        /** Every kind a caller lookup loads: the contacts and the kinds searched. */
        @JvmField val ACTIVE: Set<RecordKind> = setOf(PARTNER, LEAD, APPLICANT, TICKET, TASK, QUOTE, INVOICE, EVENT)
    }
}

/** The kinds the user may have searched for a caller's records (all but contacts). */
val SEARCH_MODELS: Set<RecordKind> = RecordKind.ACTIVE - RecordKind.PARTNER
