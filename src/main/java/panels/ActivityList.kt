package panels

/** The plan's list of activities, whose cards reschedule (ActionRunnable2 5) and open their menu (6). */
typealias ActivityList = app.ui.ActivityListBuilder
