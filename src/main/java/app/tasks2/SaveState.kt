package app.tasks2

/** The outcome of saving a Google task. */
enum class SaveState { PENDING, DONE, NEEDS_AUTH, FAILED, CANCELLED, UNKNOWN }
