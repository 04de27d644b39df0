package app.ui

/** The tabs of the Plan screen, in order, with their labels. */
enum class PlanTab(val label: String) {
    ACTIVITIES("Activities"),
    MEETINGS("Meetings"),
    TASKS("Tasks"),
    GOOGLE("Google"),
}
