package app.ui

import android.webkit.CookieManager
import app.calls.ActivityDraft
import app.calls.DispatchRunnable
import app.capture.model.LoginRequest
import app.capture.model.OdooErrors
import app.capture.model.SessionManager
import app.form.AppSettings
import app.form.CustomModel
import app.rules.RuleValidator
import com.synoria.capture.ui.OdooLoginActivity

/**
 * A click or background action whose [kind] picks what it does with [first] and [second]:
 * 6 removes a custom record type, 21 opens checks and rules, 22 opens a new capture of a model,
 * 28 finishes the web login with the login page's cookies.
 */
class ActionRunner2(private val first: Any?, private val kind: Int, private val second: Any?) : () -> Unit {
    override fun invoke() {
        when (kind) {
            6 -> {
                // The type goes together with its defaults, overrides and allowed actions.
                AppSettings.updateSettings(ActivityDraft(23, second as CustomModel))
                (first as TabScreen).refresh()
            }
            21 -> (first as HomeScreen).host.navigateTo(AssistSettingsPage(second as RuleValidator, 2))
            22 -> (first as HomeScreen).openCapture((second as Pair<*, *>).first as String)
            28 -> {
                val request = first as LoginRequest
                val activity = second as OdooLoginActivity
                // Runs on a background thread; the outcome goes back on the UI thread.
                try {
                    val cookies = CookieManager.getInstance().getCookie(request.baseUrl).orEmpty()
                    val report = SessionManager.getStore().login(request.baseUrl, cookies, request.expectSameIdentity)
                    activity.runOnUiThread(DispatchRunnable(activity, 12, report))
                } catch (e: Exception) {
                    activity.runOnUiThread(LoginErrorPoster(activity, OdooErrors.describe(e), 1))
                }
            }
            else -> throw UnsupportedOperationException("ActionRunner2 kind $kind")
        }
    }
}
