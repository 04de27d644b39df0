package app.activity3

import app.capture.model.SaveSteps

/**
 * What ActivityService.runPlan reports: the plan's saved steps, its source url, and [count], the id
 * of the record its main step made (0 unless that step is done).
 */
class PlanResult(val saved: SaveSteps, val url: String, @JvmField val count: Int) {
    /** The main step went through, so [count] is the new record's id (the meeting to read back). */
    fun isEligible(): Boolean = count > 0

    /** The error Odoo gave for the step that failed (field errors are read from it), or null. */
    fun resolveName(): String? = saved.failedSteps().firstOrNull()?.value?.error?.ifBlank { null }
}

/** [PlanResult] under the name ActivityService.runPlan gives it. */
typealias PlanRunResult = PlanResult
