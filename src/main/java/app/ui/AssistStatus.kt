package app.ui

/**
 * The capture setup's readiness, as [AssistStatus2.buildStatus] reports it: READY or ATTENTION,
 * a title and a detail line, and the steps still open (first one first).
 */
class AssistStatus(
    val status: StepStatus,
    val title: String,
    val detail: String,
    val steps: List<TitledEntry>,
)
