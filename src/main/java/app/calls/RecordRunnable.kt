package app.calls

/** The access read's result brought to the main thread (TaskRunnable 14 and 15): [UiTask] kinds 4 and 5. */
typealias RecordRunnable = UiTask
