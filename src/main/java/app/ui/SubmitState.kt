package app.ui

/** What became of a capture handed to the queue: nothing yet, queued, or refused. */
enum class SubmitState { NONE, QUEUED, REFUSED }
