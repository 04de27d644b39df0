package app.calls

import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import app.capture.model.SessionManager
import app.dispatch.AppServices
import app.odoo.sync.ContextManager
import app.odoo.sync.CtxState
import app.ui.SettingsPage
import app.ui3.Animations
import app.ui3.BottomSheetLayout

/** Runs one of several posted actions on [target], chosen by [kind]. */
internal class ViewFactory2(val kind: Int, val target: Any) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() { when (kind) {
        0 -> (target as CallPopup).dismiss()
        1 -> { val host = target as CallHost
            runCatching {
                val leads = host.odooHelper.first as AppServices
                // Failures here are swallowed so the indexing check below still runs.
                synchronized(leads.third!!) { leads.entries() }
            }
            // 10_800_000 ms is 3 hours between indexing runs.
            if (System.currentTimeMillis() - CallOverlayManager.lastIndexAt >= 10_800_000L) {
                // Blocks the running thread for 15 s before checking the login.
                runCatching { Thread.sleep(15_000L) }
                val loggedIn = runCatching { SessionManager.instance.isLoggedIn }.getOrDefault(false)
                if (loggedIn) {
                    // Stamped before indexing, so a run that throws still counts as an attempt.
                    CallOverlayManager.lastIndexAt = System.currentTimeMillis()
                    val indexed = runCatching {
                        val indexer = host.indexer
                        var count = 0
                        try {
                            val client = SessionManager.instance.client()
                            val key = CallIndexer.indexKey(client)
                            val fields = indexer.fetch(client)
                            count = AppServices.setResult(indexer.store, key, fields)
                        } catch (e: Exception) {
                            // count stays 0 so the next run retries sooner
                        }
                        count
                    }.getOrDefault(0)
                    // Backdating by 10_200_000 ms leaves 600_000 ms, so a run that indexed nothing
                    // becomes due again after 10 minutes instead of 3 hours.
                    if (indexed == 0) CallOverlayManager.lastIndexAt = System.currentTimeMillis() - 10_200_000L
                }
            }
        }
        2 -> (target as ComponentActivity).invalidateOptionsMenu()
        7 -> (target as (Any?, String) -> Unit).invoke(null, "Screen capture is not ready.")
        8 -> (target as (Any?, String) -> Unit).invoke(null, "No screen image arrived. If the screen did not change, tap Find Records again.")
        10 -> { val snapshot = target as CtxState
            // Each listener is isolated, so one that throws does not keep the rest from the
            // snapshot.
            ContextManager.listeners.forEach { listener ->
                try { listener.invoke(snapshot) } catch (e: Throwable) { }
            }
        }
        16 -> { val page = target as SettingsPage
            if (page.guideHolder.isAttachedToWindow) page.showGuide()
        }
        25 -> (target as TextView).animate().scaleX(1f).scaleY(1f).setDuration(120L).setInterpolator(Animations.scaleInterpolator).start()
        27 -> { val sheet = target as BottomSheetLayout
            // Starts one full sheet height below its place and slides up to 0 over 300 ms.
            sheet.translationY = sheet.height.toFloat()
            sheet.visibility = View.VISIBLE
            sheet.animate().translationY(0f).setDuration(300L).setInterpolator(Animations.slideInterpolator).start()
        }
        else -> Unit
    } }
}
