package app.ui

import app.capture.model.LoginRequest
import app.capture.model.SessionManager
import com.synoria.capture.ui.OdooLoginActivity
import java.util.concurrent.Callable

/**
 * Kind 0 prepares the web login off the UI thread as soon as OdooLoginActivity is created: the
 * server is reached and its databases listed from the screen's "baseUrl", "dbHint" and "relogin"
 * extras. LoginTask takes the prepared request, once, instead of preparing it again.
 */
class LoginCallable(val kind: Int, val activity: OdooLoginActivity) : Callable<LoginRequest> {

    override fun call(): LoginRequest {
        val intent = activity.intent
        return SessionManager.getStore().buildLoginInfo(
            intent.getStringExtra("baseUrl") ?: "",
            intent.getStringExtra("dbHint"),
            intent.getBooleanExtra("relogin", false),
        )
    }
}
