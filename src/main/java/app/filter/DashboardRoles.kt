/*
 * Defines five fixed role presets, each pairing a key and a display label with an ordered list of
 * dashboard cards and a list of tracked record selections. Callers resolve a preset either by its
 * stored key through byKey or from the user's role strings through forRoles, which falls back to
 * the sales preset when nothing matches.
 */
package app.filter

import app.odoo.sync.RecordKind

/**
 * Наборы карточек и отслеживаемых выборок по ролям пользователя.
 */
object DashboardRoles {
  val SALES = DashRoleData("sales", "Sales",
    listOf(CardId.MY_LEADS, CardId.ACTIVITIES, CardId.HOT_LEADS, CardId.QUOTES, CardId.CALLS_TODAY,
      CardId.CAPTURES_WEEK),
    listOf(
      FilterSpec("Hot leads, not changed for 7 days", RecordKind.LEAD, 2, untouchedDays = 7),
      FilterSpec("Quotations sent, no answer for 3 days", RecordKind.QUOTE, 0, untouchedDays = 3)))

  val RECRUITER = DashRoleData("recruiter", "Recruiter",
    listOf(CardId.JOBS, CardId.ACTIVITIES, CardId.CALLS_TODAY, CardId.CAPTURES_WEEK),
    listOf(FilterSpec("Applicants not changed for 5 days", RecordKind.APPLICANT, 0, untouchedDays = 5)))

  val SUPPORT = DashRoleData("support", "Support",
    listOf(CardId.TICKETS, CardId.TASKS, CardId.ACTIVITIES, CardId.CALLS_TODAY),
    listOf(FilterSpec("Urgent tickets", RecordKind.TICKET, 2, untouchedDays = 0)))

  val PROJECT = DashRoleData("project", "Project",
    listOf(CardId.TASKS, CardId.ACTIVITIES, CardId.CAPTURES_WEEK),
    listOf(FilterSpec("My overdue tasks", RecordKind.TASK, 0, untouchedDays = 0)))

  val OWNER = DashRoleData("owner", "Owner",
    listOf(CardId.MY_LEADS, CardId.ACTIVITIES, CardId.QUOTES, CardId.TASKS, CardId.JOBS, CardId.TICKETS,
      CardId.HOT_LEADS, CardId.CAPTURES_WEEK),
    listOf(FilterSpec("Hot leads, not changed for 7 days", RecordKind.LEAD, 2, untouchedDays = 7)))

  /**
   * byKey searches this list in order.
   */
  val all = listOf(SALES, RECRUITER, SUPPORT, PROJECT, OWNER)

  /**
   * The match is exact and case-sensitive, so an unknown key yields null; a null key also yields
   * null, because every preset key here is a non-null string.
   */
  fun byKey(key: String?): DashRoleData? = all.firstOrNull { it.key == key }

  /** Набор по ролям пользователя; по умолчанию — продажи. */
  fun forRoles(roles: List<String>): DashRoleData = when {
    // The branches are checked from top to bottom and the first match wins: roles ["sales_rep",
    // "recruiter"] resolve to RECRUITER, an "owner" role beats every other role, and an empty list
    // ends at SALES.
    roles.any { it == "owner" } -> OWNER
    roles.any { it == "recruiter" } -> RECRUITER
    roles.any { it == "support" } -> SUPPORT
    roles.any { it == "project" || it == "field_service" } -> PROJECT
    roles.any { it == "sales_rep" || it == "sales_manager" } -> SALES
    else -> SALES
  }
}
