/*
 * Carries out either a record action or the deletion of a task's activity for the activity list
 * builder, chosen by the kind number given at construction.
 */
package app.ui

import app.activity.ActivityCounter
import app.activity3.Activity2
import app.calls.ActionLambda2
import app.capture.model.IdNameRecord

internal class RecordDeleteHandler(
    private val presenter: ActivityListBuilder,
    private val task: Activity2,
    private val kind: Int,
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        // Kind 0 runs an ActivityRecordCall for the chosen record through OdooSession.runWithRetry; other kinds
        // remove the task's activity.
        when (kind) {
            0 -> {
                val record = value as IdNameRecord
                OdooSession.runWithRetry(
                    presenter.environment,
                    ActivityRecordCall(task, record, 1),
                    ActionLambda2(presenter, 21, record),
                )
            }

            else -> {
                // The deletion is passed to the environment as a session transform; then the
                // counter is bumped and the builder's selection and action are reset before the
                // toast.
                presenter.environment.transformSession(ModelCatalog(task, 2))
                ActivityCounter.count++
                presenter.selectedId = 0
                presenter.action = ""
                presenter.environment.feedback.showToast("Activity deleted.")
            }
        }
    }
}
