/*
 * Implements Navigator for a capture form: navigation, titles and messages pass through to the
 * CaptureFormPanel, scope and context come from the constructor, and links go to an optional
 * interceptor before a system view intent.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ContextThemeWrapper
import app.calls.TaskRunnable
import app.capture.model.OdooClient
import app.capture.model.SessionManager
import app.util.UrlHandler
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

class ActivityHost(
    private val ctx: ContextThemeWrapper,
    private val scope: CoroutineScope,
    private val host: CaptureFormPanel
) : Navigator {
    override fun navigateTo(page: Page) = host.navigateTo(page)
    override fun back() = host.back()
    override fun getScope(): CoroutineScope = scope
    override fun getContext(): Context = ctx
    /**
     * Read fresh on each call from SessionManager's fallback instance, not kept by this host.
     */
    override fun getClient(): OdooClient = SessionManager.fallbackInstance.state
    override fun setTitle(msg: String) = host.setTitle(msg)
    override fun showMessage(text: String, detail: String?) {
        host.handler.post(TaskRunnable(host, text, detail, 12))
    }

    override fun openUrl(url: String) {
        val lower = url.lowercase(Locale.ROOT)
        // Only web links are opened; an installed interceptor may handle them first
        if (lower.startsWith("https://") || lower.startsWith("http://")) {
            var handled = false
            val interceptor = UrlHandler.interceptor
            if (interceptor != null) {
                // An interceptor that throws counts as not having handled the link, so the intent
                // still opens it.
                handled = runCatching { interceptor(ctx, url) }.getOrDefault(false)
            }
            if (!handled) {
                runCatching {
                    // NEW_TASK lets the start work from a context that is not an Activity; any
                    // failure to start, such as no app for the link, is dropped.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }
    }

    /** Odoo already sends this user's meetings to Google Calendar (the meeting form's calendar line sets it). */
    var odooSyncsCalendar = false
}
