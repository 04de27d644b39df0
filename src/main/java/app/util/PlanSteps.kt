package app.util

import app.capture.model.ChoiceValue
import app.capture.model.PlanStore
import app.capture.model.StepStatus

// Makes sure the "main", "shot" and "follow" steps exist and marks steps that are still
// pending as UNKNOWN; the plan is saved only when something changed.
fun initPlanSteps(planStore: PlanStore, planId: String) {
    val plan = planStore.loadPlan(planId)
    var changed = false
    for (k in listOf("main", "shot", "follow")) {
        val t = plan[k]
        // A newly created step stays PENDING. Only a second run turns it into UNKNOWN.
        if (t == null) { plan[k] = ChoiceValue(StepStatus.PENDING).also { changed = true };
        } else if (t.status == StepStatus.PENDING) { t.status = StepStatus.UNKNOWN; changed = true }
    }
    if (changed) {
        planStore.savePlan(planId, null, plan)
    }
}

object PlanSteps {
    @JvmStatic fun initPlanSteps(planStore: PlanStore, planId: String) = app.util.initPlanSteps(planStore, planId)
}
