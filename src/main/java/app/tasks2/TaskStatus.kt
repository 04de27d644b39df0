package app.tasks2

/** Where a Google task being sent stands. */
enum class TaskStatus { PENDING, SENDING, DONE, FAILED, CANCELLED, UNKNOWN }
