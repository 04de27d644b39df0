package app.ui

import app.capture.model.ChoiceValue
import app.capture.model.StepStatus

/** Where one attachment's save step stands, as the attachments sheet words it. */
enum class ItemState { PENDING, SENDING, DONE, BLOCKED, FAILED, ABANDONED }

/** The step's status in the sheet's terms; UNKNOWN is a request whose answer never came. */
val ChoiceValue.state: ItemState
    get() = when (status) {
        StepStatus.DONE, StepStatus.ALREADY_DONE -> ItemState.DONE
        StepStatus.QUEUED, StepStatus.PENDING -> ItemState.PENDING
        StepStatus.SENDING -> ItemState.SENDING
        StepStatus.FAILED -> ItemState.FAILED
        StepStatus.BLOCKED, StepStatus.NEEDS_LOGIN -> ItemState.BLOCKED
        StepStatus.UNKNOWN -> ItemState.ABANDONED
    }

/** The step's last error, shown under a blocked or failed item. */
val ChoiceValue.hint: String get() = error

/** Odoo already had the attachment, so it was not sent again. */
val ChoiceValue.alreadyPresent: Boolean get() = status == StepStatus.ALREADY_DONE
