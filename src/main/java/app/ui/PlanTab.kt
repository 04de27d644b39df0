package app.ui

/** The tabs of the Plan screen, in order, with their labels and the line shown under the tabs. */
enum class PlanTab(val label: String, val description: String) {
    ACTIVITIES("Activities", "Your Odoo activities: due today, planned, overdue and done lately."),
    MEETINGS("Meetings", "Meetings from your Odoo calendar."),
    TASKS("Tasks", "Your project tasks in Odoo."),
    GOOGLE("Google", "Google Calendar and Google Tasks for this phone."),
}
