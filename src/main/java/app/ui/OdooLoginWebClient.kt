/*
 * Drives the WebView inside OdooLoginActivity while the user logs in to Odoo, and reads
 * activity.loginRequest for the base URL. Pages on that base are classified by path to set the
 * hint text. On login and two-factor pages the client may pre-fill the saved login and then reads
 * any alert text into LoginResultCallback. Both doUpdateVisitedHistory and onPageFinished call
 * startLoginOnce when the URL is the login URL and the activity is not retrying. Main-frame load
 * errors and every SSL error are reported through showError, and shouldOverrideUrlLoading limits
 * where the view may go. Without a loginRequest no login step runs and every navigation is
 * blocked.
 */
package app.ui

import android.graphics.Bitmap
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.capture.model.DatabaseUrls
import app.capture.model.LoginUrls
import app.capture.model.OdooAddress
import app.capture.model.BoundMode
import app.capture.model.SessionManager
import com.synoria.capture.ui.OdooLoginActivity
import org.json.JSONObject

class OdooLoginWebClient(private val activity: OdooLoginActivity) : WebViewClient() {

    /** Submits the login once a committed navigation reaches the login URL. */
    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        activity.loginRequest?.let {
            // The same check repeats in onPageFinished, so the activity can be reached from either
            // callback for one navigation.
            if (!activity.retrying && LoginUrls.isLoginUrl(it.baseUrl, url)) {
                OdooLoginActivity.startLoginOnce(activity)
            }
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        activity.progress.visibility = View.VISIBLE
        // The bar starts at a fixed 10. Nothing here raises it, and onPageFinished hides it.
        activity.progress.progress = 10
    }

    override fun onPageFinished(view: WebView, url: String) {
        activity.progress.visibility = View.GONE
        activity.loginRequest?.let { req ->
            val a = activity
            // Only pages on the request's base get a hint or alert reading. A page on another host
            // skips straight to the login-URL check at the end.
            if (OdooAddress.matchesBase(req.baseUrl, url)) {
                val path = DatabaseUrls.pathOf(url)
                // Classify the page by its URL path.
                val pageType = when {
                    // Order matters: the two-factor prefixes must come before "/web/login", and
                    // "/web/login" before the generic "/web/" rule. For example, "/web/login/2fa"
                    // gives AUTHENTICATOR and "/web/action" gives ENTERED. An empty path falls
                    // into the same SYSTEM case as an unmatched one.
                    path.isEmpty() -> BoundMode.SYSTEM
                    DatabaseUrls.DATABASE_PATHS.any { path == it || path.startsWith("$it/") } -> BoundMode.SCAN
                    path == "/web/database/selector" -> BoundMode.SSO
                    path.startsWith("/web/login/totp") || path.startsWith("/web/login/2fa") ||
                        path.startsWith("/auth_totp") -> BoundMode.AUTHENTICATOR
                    path.startsWith("/web/login") -> BoundMode.AUTO
                    path.startsWith("/web/signup") || path.startsWith("/auth_signup") -> BoundMode.SIGNUP
                    path.startsWith("/web/reset_password") -> BoundMode.RESET
                    path == "/my" || path.startsWith("/my/") -> BoundMode.PROBING
                    path == "/web" || path.startsWith("/web/") || path == "/odoo" ||
                        path.startsWith("/odoo/") || path.startsWith("/odoo?") -> BoundMode.ENTERED
                    else -> BoundMode.SYSTEM
                }
                a.formText.text = DatabaseUrls.loginHint(pageType)
                // Only AUTO and AUTHENTICATOR pages count as login forms. Every other page hides
                // infoBox and runs no script.
                val loginForm = pageType == BoundMode.AUTO || pageType == BoundMode.AUTHENTICATOR
                if (!loginForm) {
                    a.infoBox.visibility = View.GONE
                } else {
                    // Re-login: pre-fill the saved login into an empty login field via JS.
                    if (pageType == BoundMode.AUTO && a.intent.getBooleanExtra("relogin", false)) {
                        val saved = SessionManager.getStore().getConnection()?.login.orEmpty()
                        // Only a saved login that contains '@' and is shorter than 120 characters
                        // is injected. JSONObject.quote turns it into an escaped string literal,
                        // so quotes in it cannot end the script. The script leaves an already
                        // filled field alone.
                        if (saved.contains('@') && saved.length < 120) {
                            view.evaluateJavascript(
                                "(function(){var l=document.getElementById('login');if(l&&!l.value){l.value=" +
                                    JSONObject.quote(saved) + ";}})()", null
                            )
                        }
                    }
                    // Read the text of a visible error or warning alert on the login page.
                    view.evaluateJavascript(
                        "(function(){var a=document.querySelector('.alert-danger,.alert-warning');return a?a.innerText:'';})()",
                        LoginResultCallback(a)
                    )
                }
            }
            // This runs for every finished page, on the base or not, unless the activity is
            // retrying.
            if (!a.retrying && LoginUrls.isLoginUrl(req.baseUrl, url)) OdooLoginActivity.startLoginOnce(a)
        }
    }

    override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
        // Only react to failed loads of the page itself, not stray subresources.
        if (req.isForMainFrame) {
            activity.showError("Could not load the Odoo login page. Check your internet connection and the address.", true, false)
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Cancelling refuses the page, so no certificate problem is ever passed through.
        handler.cancel()
        activity.showError("The secure connection to Odoo could not be verified (certificate problem). Check the https:// address.", false, false)
    }

    /**
     * Lets https pages, about:blank and http pages on the Odoo host load in the view;
     * blocks the database manager on the Odoo host and every other scheme.
     */
    override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
        // With no login request, returning true blocks every navigation.
        val base = activity.loginRequest?.baseUrl ?: return true
        val url = req.url.toString()
        // parsed.second is used as the scheme. A URL that parseUrl cannot read stays not allowed
        // and is blocked.
        val parsed = LoginUrls.parseUrl(url)
        var allowed = false
        if (parsed != null) {
            val scheme = parsed.second
            // Only the exact "about:blank" is let through here. Any other about: URL falls through
            // and is blocked, since it is neither http nor https.
            if (scheme != "about" || url != "about:blank") {
                if ((scheme == "http" || scheme == "https") && OdooAddress.matchesBase(base, url)) {
                    val path = DatabaseUrls.pathOf(url)
                    // Database paths on the Odoo base are blocked even over https, before the
                    // scheme rules below could allow them.
                    if (DatabaseUrls.DATABASE_PATHS.any { path == it || path.startsWith("$it/") }) {
                        return true
                    }
                }
                // https is allowed on any host, http only on the Odoo base, and every other scheme
                // is blocked.
                if (scheme != "https") {
                    if (scheme == "http") {
                        allowed = OdooAddress.matchesBase(base, url)
                    }
                } else {
                    allowed = true
                }
            } else {
                allowed = true
            }
        }
        // The WebView API blocks a load when this returns true, hence the negation.
        return !allowed
    }
}
