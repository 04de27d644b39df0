package app.ui

/** Whether the task form's save is still running (TaskSaveCoroutine clears it when the save ends). */
class SaveState {
    var inProgress: Boolean = false
}
