package app.capture.model

/** Where one save step stands. The first three count as saved (ResultsTask picks tones by ordinal). */
enum class StepStatus { DONE, ALREADY_DONE, QUEUED, PENDING, SENDING, FAILED, BLOCKED, UNKNOWN, NEEDS_LOGIN }
