package app.ui

/** What a capture's submit came to; [PairedHandler] is a failed one with its error card and queue state. */
abstract class SubmitOutcome
