package app.calls

import android.view.View
import app.capture.model.LoginRequest
import com.synoria.capture.ui.OdooLoginActivity

/**
 * The database button of the login screen (kind 16): the chosen [db] becomes the request's only
 * choice, and the login page opens for it.
 */
class ClickAction(
    private val activity: OdooLoginActivity,
    private val request: LoginRequest,
    private val db: String,
    private val kind: Int
) : () -> Unit {

    override fun invoke() {
        activity.loginRequest = request.copy(dbChoices = listOf(db))
        activity.errorBox.visibility = View.GONE
        activity.progress.visibility = View.VISIBLE
        activity.web.loadUrl(request.loginUrl)
    }
}
