package app.activity2

/** A Today row as the undo of its removal holds it (ScheduleActivityContinuation's undo case). */
typealias PlanItemHolder = TodayItem
