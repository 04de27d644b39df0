package app.activity3

import app.capture.model.ApiException

/** The errors a background delete ends on quietly: the connection and login ones (ActivityDraft's event delete). */
object ApiErrors {
    private val ignorable = setOf(
        "NETWORK", "TIMEOUT", "HTTP", "LOGGED_OUT", "AUTH_FAILED", "AUTH_EXPIRED",
        "SESSION_CHANGED", "NOT_CONNECTED", "NOT_CONFIGURED", "BAD_URL", "BAD_DB",
    )

    fun isIgnorable(e: ApiException): Boolean = e.code in ignorable
}
