package app.filter

import app.home.DisplayStyle

/**
 * The Insights cards, in their default order; [label] and [description] name them in settings,
 * [display] is how their values are drawn.
 */
enum class CardId(val label: String, val description: String, val display: DisplayStyle, val hidden: Boolean = false) {
    MY_LEADS("My leads", "Open leads of the user, grouped by stage.", DisplayStyle.LIST),
    ACTIVITIES("Activities", "The user's activities: overdue, due today and due in the next 7 days.", DisplayStyle.LIST),
    HOT_LEADS("Hot leads", "High-priority leads not changed for 7 days.", DisplayStyle.KPI),
    TASKS("Tasks", "The user's open tasks by project.", DisplayStyle.LIST),
    QUOTES("Quotations", "The user's draft and sent quotations, and the sent ones without answer for 3 days.", DisplayStyle.LIST),
    TICKETS("Tickets", "Open helpdesk tickets.", DisplayStyle.LIST),
    JOBS("Applicants", "Open applicants grouped by stage, with the user's applicant activities of the next 7 days.", DisplayStyle.LIST),
    CALLS_TODAY("Calls today", "Counts today's calls from this phone's call log.", DisplayStyle.KPI),
    CAPTURES_WEEK("Captures this week", "Captures saved on this phone, per day over the last 7 days.", DisplayStyle.CHART),
    ;

    /** The stored key of the card (its name, as the dashboard state keeps it). */
    val kind: String get() = name
}
