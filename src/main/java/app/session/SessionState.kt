package app.session

/** The state of the Odoo session: reset when it ends, refreshed (with the reason's code) when it changes. */
object SessionState {
    @Volatile private var refreshReason = 0

    fun reset() {
        refreshReason = 0
    }

    fun refresh(reason: Int) {
        refreshReason = reason
    }
}
