package app.calls

import app.capture.model.StepStatus
import app.odoo.sync2.OdooAdapter
import app.reminder.ReminderScheduler

/**
 * Executor for the "Save" action.
 *
 * Runs the steps of [request] against [session]; an exception becomes a single FAILED step.
 * When there are steps and all of them are done, already done or queued, schedules the
 * reminder through [ReminderScheduler.schedule]. Finally posts the result ([ResultsTask]) on the
 * main thread.
 *
 * @property request   The composer whose steps are saved.
 * @property session   Session captured at request time.
 * @property timeMillis Capture time, carried into the [ResultsTask].
 * @constructor Creates the task.
 */
internal class SaveTask(
    val request: NoteComposer,
    val session: CallSavePlan,
    val timeMillis: Long
) : () -> Unit {

    /** Executes the steps and posts the result. */
    override fun invoke() { val b = request; val c = session; val t = timeMillis
        // Any exception becomes one FAILED "Save" step, with "Could not save." when it has no
        // message.
        val steps = try { b.saver.save(c, NoteComposerTask(b, 3)) } catch (e: Exception) { listOf(StepResult("Save", StepStatus.FAILED, e.message ?: "Could not save.")) }
        // An empty step list never schedules a reminder, and a single step outside these statuses
        // skips it.
        if (steps.isNotEmpty() && steps.all { it.status == StepStatus.DONE || it.status == StepStatus.ALREADY_DONE || it.status == StepStatus.QUEUED }) {
            val ctx = b.context; val model = b.model
            // Scheduling failures are swallowed so the result below is still posted.
            runCatching {
                val sch = model.buildSchedule()
                if (sch != null) {
                    val match = model.lookup.firstMatch()
                    if (match != null) ReminderScheduler.schedule(ctx.applicationContext, sch.summary, match.name, match.title, sch.date, sch.time, match.kind.label, match.kind.model, match.recordId)
                }
            }
        }
        // Posted in every case, success or failure.
        OdooAdapter.postToMainThread(ResultsTask(b, steps, c, t, 2))
    }
}
