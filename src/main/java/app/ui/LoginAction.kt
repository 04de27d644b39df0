/*
 * Handles the Odoo account page's buttons; kind picks the action. Kind 0 resolves the address and
 * opens the Odoo login page, or first warns before switching to a different server. Kinds 1 and 2
 * show a status text and launch ConnectionCheckCoroutine with different arguments on the host
 * scope. Kind 3 needs two taps before it launches that coroutine, and 4 or any other kind applies
 * an AuthMode.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import app.capture.model.AuthMode
import app.capture.model.ApiException
import app.capture.model.OdooAddress
import app.capture.model.SessionManager
import com.synoria.capture.assist.TextHelpers
import com.synoria.capture.ui.OdooLoginActivity
import kotlinx.coroutines.launch

class LoginAction(private val owner: OdooAccountPage, private val kind: Int) : () -> Unit {

    override fun invoke() {
        val owner = this.owner
        when (this.kind) {
            0 -> {
                val settings = SessionManager.fallbackInstance.getSettings()
                val connected = settings.connected
                var url = owner.urlField.text.toString().trim()
                // An empty field while connected reuses the saved baseUrl unchanged. Any other
                // text, including an empty field while disconnected, goes through
                // OdooAddress.normalize, and an ApiException from it ends the tap with a failure
                // message.
                if (url.isEmpty() && connected) {
                    url = settings.baseUrl
                } else {
                    try {
                        url = OdooAddress.normalize(url)
                    } catch (e: ApiException) {
                        owner.showResult(OdooAccountPage.describeError(e), false)
                        return
                    }
                }
                if (connected && settings.baseUrl.isNotEmpty() && url != settings.baseUrl && owner.lastUrl != url) {
                    owner.lastUrl = url
                    owner.showResult(
                        TextHelpers.concatFiveBuilder(
                            "You are connected to ", settings.baseUrl, ". Tap \"Log in with Odoo\" again to switch to ", url,
                            "."
                        ), null
                    )
                    return
                }
                // Clearing lastUrl means a later switch to yet another address asks again.
                owner.lastUrl = null
                owner.urlField.setText(url)
                owner.showResult("Opening the Odoo login page\u2026", null)
                owner.resultPending = true
                // The flag is true only when a connected SESSION login has sessionLost set and the
                // target is the same baseUrl.
                OdooLoginActivity.launchLogin(owner.host.getContext(), url, connected && settings.mode == AuthMode.SESSION && settings.sessionLost && url == settings.baseUrl)
            }
            1 -> {
                owner.showResult("Testing\u2026", null)
                owner.host.getScope().launch(block = ConnectionCheckCoroutine(owner, null, 2))
            }
            2 -> {
                owner.showResult("Checking\u2026", null)
                owner.host.getScope().launch(block = ConnectionCheckCoroutine(owner, null, 0))
            }
            3 -> {
                // The first tap only arms confirmingDisconnect and redraws. A second tap while it
                // is still set clears it and launches the coroutine with 1.
                if (!owner.confirmingDisconnect) {
                    owner.confirmingDisconnect = true
                    owner.refreshUi()
                    Handler(Looper.getMainLooper()).postDelayed(ClearTextRunnable(owner, 1), 5000L)
                } else {
                    owner.confirmingDisconnect = false
                    owner.host.getScope().launch(block = ConnectionCheckCoroutine(owner, null, 1))
                }
            }
            4 -> owner.applyAuthMode(AuthMode.SESSION)
            else -> owner.applyAuthMode(AuthMode.APIKEY)
        }
    }
}
