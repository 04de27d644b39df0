package app.odoo.sync

/** When an activity is due, relative to today. */
enum class DeadlineBucket { OVERDUE, TODAY, UPCOMING, NO_DEADLINE }
