package app.tasks2

/** The outcome of saving a Google task. */
enum class SaveState { PENDING, DONE, NEEDS_AUTH, FAILED, CANCELLED, UNKNOWN }

/** [SaveState] under the name F-rules' BatchState reads it by. */
typealias SaveStatus = SaveState
