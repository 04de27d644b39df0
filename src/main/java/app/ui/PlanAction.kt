package app.ui

import app.capture.model.CapturePlan

/** A reviewed plan's action by kind: 1 confirms it, so the review goes and the plan is saved. */
internal class PlanAction(private val host: CaptureFormPanel, private val plan: CapturePlan, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind == 1) {
            host.hideReview()
            host.saveDirect(plan)
        }
    }
}
