package app.review

/** The match panel whose suggestion rows the 'Use screen's' action (ActionDispatcher 14) serves. */
typealias CallRecordPair = app.actions.MatchPanel
