package app.agenda

/** One day's agenda as the My-day loaders build it (the plan data of that day). */
typealias DayAgenda = app.activity3.AgendaData
