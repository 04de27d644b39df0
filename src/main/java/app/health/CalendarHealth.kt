package app.health

import app.calendar.CalendarStatus

// ───────────────────────── Calendar ─────────────────────────

/** Calendar access health. */
data class CalendarHealth(val status: CalendarStatus, val headline: String, val detail: String)
