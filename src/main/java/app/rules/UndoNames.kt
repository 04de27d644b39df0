package app.rules

/** The undo outcomes under the names UndoService uses: any of them, and the failed one. */
typealias Failure = FailureBase
typealias FormatException = UndoFailed
/** What an Undo tap carries out: the candidate read back after the save (UndoService.prepare). */
typealias UndoPlan = ProbeResult
