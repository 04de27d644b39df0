package app.ui

/** Whether the task form's save is still running (TaskSaveCoroutine clears it when the save ends). */
class SaveState {
    var inProgress: Boolean = false

    /** [inProgress] under the name the task form's Save tap (SaveClickListener) reads. */
    var loading: Boolean
        get() = inProgress
        set(value) { inProgress = value }

    /** The save's request id, made on the first tap and reused by later saves of this form. */
    var body: String? = null
}
