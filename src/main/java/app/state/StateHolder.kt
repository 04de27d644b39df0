package app.state

/** Holds the current settings state that an update starts from. */
class StateHolder(@JvmField var state: Any?) {
    /** Takes [update] as the current state. */
    fun dispatch(update: SessionUpdate) {
        state = update
    }
}
