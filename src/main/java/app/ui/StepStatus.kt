package app.ui

/** Where the capture setup stands: ready, or something needs the user's attention. */
enum class StepStatus { READY, ATTENTION }
