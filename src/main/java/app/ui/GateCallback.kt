package app.ui

import app.capture.model.SessionManager

/** Kind 0: the outbox gate, open while a session is logged in. */
class GateCallback(val kind: Int) : () -> Any? {
    override fun invoke(): Any? = SessionManager.isLoggedIn
}
