package app.dispatch

import app.runtime.RuntimeClock
import s0.Priority

/** The upload scheduler's settings: its [clock] and the [policies] of each priority. */
class SchedulerConfig(val clock: RuntimeClock, val policies: Map<Priority, JobPolicy>) : a1.b_2
