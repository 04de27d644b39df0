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
}
