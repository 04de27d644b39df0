package app.dispatch

/** How an upload job of one priority is scheduled: its delay, the longest delay allowed and the [flags] it waits for. */
class JobPolicy(val delta: Long, val maxAllowedDelay: Long, val flags: Set<Constraint>)
