package app.storage

/** The app's file-backed job store (the calendar writer's record store). */
typealias FileStore = app.tasks2.JobStore
