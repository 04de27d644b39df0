package app.screens

/** The task write run on the session's ActivityRepository (kind 1 flips the task's priority). */
internal typealias WorkStep = app.ui.TaskPriorityUpdater
