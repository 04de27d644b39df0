package app.dispatch

import app.capture.model.ApiException
import app.capture.model.SessionCookies

/**
 * A browser-session login for an [app.capture.model.OdooClient]: the cookie jar sent with each call,
 * the uid and database it was pinned to, a callback that stores changed cookies and one that
 * reports a session problem (LOGGED_OUT, SESSION_CHANGED).
 */
class SessionAuth(
    val cookies: SessionCookies,
    val uid: Int,
    val db: String,
    val onCookiesChanged: () -> Unit,
    val onProblem: (ApiException) -> Unit,
)
