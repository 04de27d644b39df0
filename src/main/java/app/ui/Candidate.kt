package app.ui

/** A candidate offered for a choice: its [name], a [detail] line and the [source] it came from. */
class Candidate(val name: String, val detail: String, val source: String)
