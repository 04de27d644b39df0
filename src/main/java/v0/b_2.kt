package v0

/** A transport context (backend and priority), as the event store's readers name it. */
typealias b_2 = app.runtime.b_2
