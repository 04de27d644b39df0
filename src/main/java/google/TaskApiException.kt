package google

/** A failed Google Tasks call, classified. */
typealias TaskApiException = app.tasks2.TasksException
