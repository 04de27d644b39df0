package odoo

import android.content.Context
import app.calls.StageChange
import app.calls.StepResult
import app.capture.model.CapturePlan
import app.capture.model.PlanStore
import app.capture.model.SaveHelper
import app.capture.model.SessionManager
import app.capture.model.StepStatus
import app.company.CompanyContext
import app.odoo.sync.writeStage
import java.io.File

/** What the call sheet saves with: [relay] sends each plan to the signed-in Odoo. */
class CaptureService(context: Context) {
    val relay = StepRelay(PlanStore(File(context.applicationContext.filesDir, "calls/plans").apply { mkdirs() }))
}

/** Runs one plan as one step; the steps it completed stay in [plans], so a retry does not repeat them. */
class StepRelay(private val plans: PlanStore) {
    val writer = StageWriter()

    fun runStep(label: String, plan: CapturePlan): StepResult {
        val steps = SaveHelper.save(SessionManager.instance.client(), plan, plans) { }
        if (steps.allDone()) return StepResult(label, StepStatus.DONE, "")
        val open = steps.steps.firstOrNull { it.value.status != StepStatus.DONE }
        return StepResult(label, open?.value?.status ?: StepStatus.FAILED, steps.saveSummary())
    }
}

/** Writes a record's new stage in the record's company. */
class StageWriter {
    fun changeStage(change: StageChange) {
        writeStage(CompanyContext.applyCompany(SessionManager.instance.client(), change.companyId), change.model, change.id, change.stage.recordId)
    }
}
