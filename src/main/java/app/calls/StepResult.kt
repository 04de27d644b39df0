/*
 * Holds one step's label, status and message as an immutable value.
 */
package app.calls

import app.capture.model.StepStatus

data class StepResult(val label: String, val status: StepStatus, val message: String)
