package app.activity3

import app.tasks2.JobStore

/**
 * The factories PlanUtils hands the plan container (its logger and scheduler slots, which nothing
 * reads yet): [TaskStore] opens the Google Tasks job store of a folder (JobStore's default kind).
 */
typealias TaskStore = JobStore

/** The plan container's converter; built by the container's factory, nothing reads it yet. */
class SmartParsers
