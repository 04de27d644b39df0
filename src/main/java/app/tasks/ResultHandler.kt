package app.tasks

import app.capture.model.CapturePlan
import app.ui2.NotificationUi
import outbox.BgCleanup
import outbox.DraftData

/**
 * What a panel's save hands its plan to (ActionCoroutine): [handlePlan] saves [plan], with the
 * background [cleanup] to run once it is through, and answers the saved draft, or null when the
 * save failed and the panel must let the user try again. [delegate] gets each saved entry (ResultDispatcher).
 */
abstract class ResultHandler {
    lateinit var delegate: NotificationUi
    abstract fun handlePlan(plan: CapturePlan, cleanup: BgCleanup): DraftData?
}
