package app.activity2

/**
 * How the open records of a quiet-list type are told apart: leads through the lead repository,
 * tasks by their state (or is_closed), applicants by date_closed, tickets by closed_by_partner.
 */
enum class RecordKind {
    LEAD, OPPORTUNITY, CLOSED, PARTNER;

    val kind: Int get() = ordinal

    companion object {
        val defaultFilter = ActivityModel("lead", "Leads", LEAD.kind, "crm.lead", "user_id", "name", "partner_name", "team_id", "Sales team", false)

        /** Every type, the default first; a type is offered only when the server has its model and fields. */
        val models = listOf(
            defaultFilter,
            ActivityModel("task", "Tasks", OPPORTUNITY.kind, "project.task", "user_ids", "name", "partner_id", "project_id", "Project", true),
            // An applicant's name is its partner name, so no separate partner label is shown.
            ActivityModel("applicant", "Applicants", CLOSED.kind, "hr.applicant", "user_id", "partner_name", "partner_name", "job_id", "Job position", false),
            ActivityModel("ticket", "Tickets", PARTNER.kind, "helpdesk.ticket", "user_id", "name", "partner_id", "team_id", "Helpdesk team", false),
        )
    }
}
