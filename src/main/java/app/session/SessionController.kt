package app.session

/** The signed-in session shown by [view]: a disconnect ends it, a snapshot tells [view] and the listeners its state. */
class SessionController(val view: SessionView) {
    var connected = true
    var snapshot: SessionSnapshot? = null
    /** A change waiting to be applied; null when none. */
    var pending: Any? = null
    val listeners = ArrayList<() -> Unit>()

    fun disconnect() {
        connected = false
    }

    fun buildSnapshot(): SessionSnapshot = SessionSnapshot(connected)

    fun notifyChanged() = listeners.forEach { it() }
}
