package app.time

/** A point in time with its zone and local date (DateTimes.at's value). */
typealias Moment = app.velmelor.DeadlineCalendar
