package app.ui

import app.capture.model.StepStatus

/**
 * The follow-ups offered after a save ([FollowUpChoices.queryChoices]): [items], and [allHandled]
 * once Odoo has each of them. [none] offers nothing.
 */
class ChoiceItem(val items: List<FollowUpChoice>) {
    val allHandled: Boolean get() = items.all { it.saved }

    companion object {
        @JvmField val none = ChoiceItem(emptyList())
    }
}

/** One follow-up: the save's step [step] it stands for; [saved] once Odoo has it. */
class FollowUpChoice(val step: app.capture.model.ChoiceItem) {
    val saved: Boolean get() = step.value.status == StepStatus.DONE
}
