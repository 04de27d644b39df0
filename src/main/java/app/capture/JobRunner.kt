package app.capture

/** The capture's job runner is the shared task pool. */
typealias JobRunner = app.capture.model.TaskRunner
