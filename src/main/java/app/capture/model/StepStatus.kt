package app.capture.model

/** Where one save step stands. */
enum class StepStatus { PENDING, SENDING, DONE, FAILED, BLOCKED, UNKNOWN }
