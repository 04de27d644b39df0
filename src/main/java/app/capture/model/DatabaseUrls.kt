package app.capture.model

import app.menu.DialogMessage

/** Odoo database-manager URL prefixes, the portal-account error and the login hints. */
internal object DatabaseUrls {

    /**
     * The entries are lower case, like the output of pathOf.
     */
    val DATABASE_PATHS: List<String> = listOf(
        "/web/database/manager", "/web/database/create",
        "/web/database/drop", "/web/database/backup", "/web/database/restore",
        "/web/database/change_password", "/web/database/duplicate", "/web/database/master",
    )

    /** Matches an HTML tag. */
    private val HTML_TAG = Regex("<[^>]*>")

    /** Error for a logged-in customer (portal) account instead of an employee account. */
    val PORTAL_ACCOUNT_ERROR: DialogMessage = DialogMessage(
        title = "PORTAL_ACCOUNT",
        headline = "This is a customer (portal) account, not an employee account.",
        message = "Quick Capture needs the Odoo account you use at work. " +
            "Log out of Odoo and log in with your employee e-mail.",
    )

    /** The lower-cased path of [url], "/" when it is empty, or "" when [url] has no scheme and authority. */
    fun pathOf(url: String): String {
        val m = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*([^?#]*)").find(url)
        if (m != null) return m.groupValues[1].lowercase().ifEmpty { "/" }
        return ""
    }

    /** The hint line shown for [mode]. */
    fun loginHint(mode: BoundMode): String = when (mode) {
        BoundMode.AUTO -> "Log in on your own Odoo page. This app never sees your password."
        BoundMode.SSO -> "Your Odoo server has several databases. Tap yours."
        BoundMode.AUTHENTICATOR -> "Enter the 6-digit code from your authenticator app."
        BoundMode.SIGNUP -> "This is Odoo's sign-up page. Go back and log in with your existing account."
        BoundMode.RESET -> "Follow Odoo's steps to reset the password, then log in."
        BoundMode.SYSTEM, BoundMode.SCAN -> "You log in on your own Odoo page. This app never sees your password."
        BoundMode.PROBING, BoundMode.ENTERED -> "Checking your login…"
    }
}
