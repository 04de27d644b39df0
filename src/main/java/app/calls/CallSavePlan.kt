package app.calls

import app.capture.model.CapturePlan

/**
 * What the post-call sheet saves: one note per selected record, the next activity on the chosen
 * record, and a lead's new stage. SaveTask hands it to the composer's saver.
 */
class CallSavePlan(
    val notes: List<CapturePlan>,
    val activity: CapturePlan?,
    val stageChange: StageChange?,
)
