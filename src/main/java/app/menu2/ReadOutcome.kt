package app.menu2

/** The outcome a menu read reports to its sink (none, unknown, a failure, absent). */
typealias ReadOutcome = ResultSink
