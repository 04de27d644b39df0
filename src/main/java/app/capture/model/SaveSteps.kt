package app.capture.model

/**
 * The steps of a save, one [ChoiceItem] per step; the main step's id is `main`.
 */
class SaveSteps(val steps: ArrayList<ChoiceItem>) {
    /** Every step is done; false when there are no steps. */
    fun allDone(): Boolean {
        // An empty save therefore reports "Nothing was saved." in saveSummary.
        if ((steps.isEmpty())) return false
        for (j in steps) {
            if ((j.value.status != StepStatus.DONE)) return false
        }
        return true
    }

    /** The plain-language result of the save. */
    fun saveSummary(): String {
        // Checks run from best to worst outcome; each later message assumes the earlier ones
        // failed.
        if ((allDone() && (doneWithIssues()).isEmpty())) return "Saved and verified in Odoo."
        if ((allDone())) return "Saved in Odoo, but please check the warning below."
        // Reached only when some step is not done, so the main record exists but extras are
        // missing.
        if ((mainStep?.value?.status == StepStatus.DONE)) {
            return "Saved, but some steps did not complete. Completed steps will not be repeated."
        }
        for (j in steps) {
            if ((j.value.status == StepStatus.DONE)) {
                return "Some steps did not complete. Completed steps will not be repeated."
            }
        }
        return "Nothing was saved."
    }

    /** Any step that failed outright, in order. */
    fun failedSteps(): ArrayList<ChoiceItem> {
        val out = ArrayList<ChoiceItem>()
                for (j in steps) {
            if ((j.value.status == StepStatus.FAILED)) out.add(j)
        }
        return out
    }

    /** Done steps that Odoo did not confirm ([ChoiceValue.verified] false) or that carry notes. */
    fun doneWithIssues(): ArrayList<ChoiceItem> {
        val out = ArrayList<ChoiceItem>()
                for (j in steps) {
            val st = (j.value)
            // A done step counts as an issue when it was not verified or carries notes; either one
            // moves the summary to the warning message.
            if ((st.status == StepStatus.DONE && (st.verified == false || !st.notes.isEmpty()))) out.add(j)
        }
        return out
    }

    val mainStep: ChoiceItem?
        /** The step whose id is `main`, or null. */
        get() = steps.firstOrNull { it.id == "main" }
    /** Steps that are blocked, in order. */
    val blockedSteps: ArrayList<ChoiceItem>
        get() {
            val out = ArrayList<ChoiceItem>()
            for (j in steps) {
                if ((j.value.status == StepStatus.BLOCKED)) out.add(j)
            }
            return out
        }

    /** Steps whose outcome is unknown, in order. */
    fun unknownSteps(): ArrayList<ChoiceItem> {
        val out = ArrayList<ChoiceItem>()
                for (j in steps) {
            if ((j.value.status == StepStatus.UNKNOWN)) out.add(j)
        }
        return out
    }

    val needsReauth: Boolean
        /** Some step ended because the session was logged out or expired. */
        get() {
            for (j in steps) {
                val reason = (j.value.errorCode)
                // One step with either reason is enough.
                if ((reason == "LOGGED_OUT" || reason == "AUTH_EXPIRED")) return true
            }
            return false
        }

    /** [mainStep] for the callers that call it. */
    fun mainStep(): ChoiceItem? = mainStep

    /** The main record was written: its step is done. */
    fun isSaved(): Boolean = mainStep?.value?.status == StepStatus.DONE

    /** The step that ran last, or null when there are none. */
    fun lastStep(): ChoiceItem? = steps.lastOrNull()
}
