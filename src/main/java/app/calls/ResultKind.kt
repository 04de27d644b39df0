package app.calls

/** Kind of Odoo record a phone number matched: its [model] and the [label] shown on the card. */
enum class ResultKind(val model: String, val label: String) {
    CONTACT("res.partner", "Contact"),
    LEAD("crm.lead", "Lead"),
    APPLICANT("hr.applicant", "Applicant"),
    TICKET("helpdesk.ticket", "Ticket"),
    TASK("project.task", "Task"),
}
