package app.ui

import com.synoria.capture.ui.OdooLoginActivity

/**
 * Shows a login failure that has no error card on [activity]: kind 0 the session changed during
 * the login (SESSION_CHANGED), kind 1 the account is not an internal user (ACCESS_DENIED with
 * is_internal_user=false), any other kind an unexpected failure.
 */
class LoginErrorRunnable(private val activity: OdooLoginActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> activity.showError("The Odoo session changed during the login. Try again.", true, false)
            1 -> activity.showError("This is not an internal Odoo user. Log in with an account of your company.", false, true)
            else -> activity.showError("The login could not be finished. Try again.", true, false)
        }
    }
}
