package app.calls

/**
 * Immutable record of one step; equality compares label, status and message.
 */
data class StepResult(val label: String, val status: StepStatus, val message: String)
