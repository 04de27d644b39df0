package history

import app.capture.model.ActionType

/** One save as the history log records it: its title, its message and the type it was saved as. */
class SaveEvent(val title: String, val message: String, private val type: ActionType) {
    fun account(): ActionType = type
}
