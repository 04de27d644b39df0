package app.dispatch

/**
 * Schedules again the uploads of the events kept in [store] (a b1.i_2 event store) through
 * [scheduler] (a SaveDispatcher).
 */
class EventReplayer(val store: Any, val scheduler: Any)
