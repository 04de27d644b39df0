package app.activity3

import java.time.LocalDate

/**
 * The meetings listed under one date (PlanUtils.groupMeetingsByDate).
 */
class DeadlineGroup(val date: LocalDate, val items: List<CalendarEvent>)
