/*
 * Runs one posted action chosen by kind and casts target to the type that kind expects, so a
 * target of another type throws ClassCastException. Any kind outside 0 to 28 refreshes target as a
 * TabStrip. Most kinds are a single UI call. Kind 1 sleeps and indexes over the network. Kind 5
 * loads emoji metadata. Kind 19 queries the current user and posts the page to a handler. Kind 22
 * recreates an activity.
 */
package app.calls

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Trace
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import app.bubble.EdgeTabStatus
import app.capture.actions.OverlayDismissTask
import app.capture.model.ApiException
import app.capture.model.SessionManager
import app.capture.screen.CaptureSession
import app.companies.CompanyPicker
import app.company.CompanyContext
import app.dispatch.Announcer
import app.dispatch.AppServices
import app.dispatch.DeferredAction
import app.dispatch.RecordPage
import app.media.AttachVault
import app.odoo.sync.ContextManager
import app.odoo.sync.ContextSettings
import app.odoo.sync.CtxState
import app.ui.AssistantUi
import app.ui.CalendarCheckScreen
import app.ui.DomainQuery
import app.ui.HostActions
import app.ui.RequestRunner
import app.ui.SearchPage
import app.ui.SettingsPage
import app.ui.SettingsSection
import app.ui3.Animations
import app.ui3.BottomSheetLayout
import app.ui3.CompanyFilterView
import app.ui3.DismissAction
import app.ui3.DropdownView
import app.ui3.TabStrip
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import overlay.AssistOverlay

/** Runs one of several posted actions on [target], chosen by [kind]. */
internal class ViewFactory2(val kind: Int, val target: Any) : Runnable {

    /** Fetches the emoji font, builds its metadata and reports the result to the loader's callback. */
    private fun loadEmojiMetadata() {
        // The null check on h and both later calls through h happen under the lock on loader.d,
        // and the work stops before fetching when h is already null.
        val loader = target as androidx.emoji2.text.q_2
        synchronized(loader.d) {
            if (loader.h == null) return
        }
        try {
            val font = loader.c()
            val result = font.resultCode
            if (result == 2) {
                synchronized(loader.d) { }
            }
            // Any non-zero result code becomes an exception, so it reaches the failure callback in
            // the catch below instead of building a typeface.
            if (result != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($result)")
            }
            val repo = try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val typeface = q.g_2.a.b(loader.a, arrayOf(font), 0)
                val buffer = b2.fg.e(loader.a, font.uri)
                // The typeface and the buffer must both be non-null; if either is missing, the
                // code throws and takes the failure path.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                // The trace sections nest, and the finally blocks close the inner one first, so
                // the trace stays balanced even when creation throws.
                Trace.beginSection("EmojiCompat.MetadataRepo.create")
                try {
                    a1.o_2(typeface, b2.g0_2.a(buffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            synchronized(loader.d) {
                loader.h?.b(repo)
            }
            // loader.b() runs after both success and failure, outside the lock.
            loader.b()
        } catch (e: Throwable) {
            // The catch takes Throwable, so errors as well as exceptions reach h's failure
            // callback.
            synchronized(loader.d) {
                loader.h?.a(e)
            }
            loader.b()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() { when (kind) {
        0 -> (target as CallPopup).dismiss()
        1 -> { val host = target as CallHost
            runCatching {
                // A failed cast, or a null third that makes !! throw, is swallowed by runCatching,
                // so the indexing check below still runs.
                val leads = host.odooHelper.first as AppServices
                synchronized(leads.third!!) { leads.entries() }
            }
            // Re-indexing happens only after at least 10,800,000 ms (3 hours) since lastIndexAt,
            // and it first blocks this thread for 15 s before checking the session.
            if (System.currentTimeMillis() - CallOverlayManager.lastIndexAt >= 10_800_000L) {
                runCatching { Thread.sleep(15_000L) }
                val loggedIn = runCatching { SessionManager.instance.isLoggedIn }.getOrDefault(false)
                if (loggedIn) {
                    // The stamp is set before the work starts and is rewound afterwards when
                    // nothing was indexed.
                    CallOverlayManager.lastIndexAt = System.currentTimeMillis()
                    val indexed = runCatching {
                        val indexer = host.indexer
                        var count = 0
                        try {
                            val client = SessionManager.instance.client()
                            val key = CallIndexer.indexKey(client)
                            val fields = indexer.fetch(client)
                            // count takes the value returned by setResult; an exception while
                            // fetching or storing leaves it 0.
                            count = AppServices.setResult(indexer.store, key, fields)
                        } catch (e: Exception) {
                            // count stays 0 so the next run retries sooner
                        }
                        count
                    }.getOrDefault(0)
                    // Rewinding by 10,200,000 ms lets the 3-hour test pass again 600,000 ms later;
                    // a failure at time T allows a retry from T + 600,000.
                    if (indexed == 0) CallOverlayManager.lastIndexAt = System.currentTimeMillis() - 10_200_000L
                }
            }
        }
        2 -> (target as ComponentActivity).invalidateOptionsMenu()
        3 -> androidx.activity.i_2.b(target as androidx.activity.i_2)
        4 -> (target as androidx.activity.m_2).b()
        5 -> loadEmojiMetadata()
        6 -> { val owner = target as androidx.lifecycle.c0_2
            val registry = owner.g
            // ON_PAUSE is dispatched before ON_STOP, and setting d here lets the ON_STOP check
            // pass in the same run when b is also 0.
            if (owner.c == 0) {
                owner.d = true
                registry.handleLifecycleEvent(androidx.lifecycle.l_2.ON_PAUSE)
            }
            if (owner.b == 0 && owner.d) {
                registry.handleLifecycleEvent(androidx.lifecycle.l_2.ON_STOP)
                owner.e = true
            }
        }
        7 -> (target as (Any?, String) -> Unit).invoke(null, "Screen capture is not ready.")
        8 -> (target as (Any?, String) -> Unit).invoke(null, "No screen image arrived. If the screen did not change, tap Find Records again.")
        9 -> { val session = target as CaptureSession
            session.stop()
            session.callback.onFinished()
        }
        10 -> { val snapshot = target as CtxState
            // Each listener gets the same snapshot, and a listener that throws is skipped so the
            // rest are still called.
            ContextManager.listeners.forEach { listener ->
                try { listener.invoke(snapshot) } catch (e: Throwable) { }
            }
        }
        11 -> (target as AssistantUi).statusText?.text = EdgeTabStatus.instance.describeState()
        12 -> { val screen = target as CalendarCheckScreen
            screen.model = null
            screen.permissionStatus = null
            // The fields are cleared even while detached, but refresh runs only when the body is
            // attached to a window.
            if (screen.body.isAttachedToWindow) screen.refresh()
        }
        13 -> (target as SearchPage).setLoading(false)
        14 -> AttachVault.delete(target as String)
        15 -> (target as Announcer).setAnnouncement("")
        16 -> { val page = target as SettingsPage
            if (page.guideHolder.isAttachedToWindow) page.showGuide()
        }
        17 -> (target as HostActions).run()
        18 -> (target as SettingsSection).refresh()
        19 -> { val loader = target as UserInfoLoader
            // error stays null on success, so ReloadResultTask receives a message only when the
            // request failed.
            val error = Ref.ObjectRef<String>()
            val page = try {
                val client = SessionManager.instance.client()
                val uid = client.uid
                // Builds the domain [["id","=",uid]], which selects only the logged-in user's
                // record.
                val domain = JSONArray().put(JSONArray().put("id").put("=").put(uid))
                RequestRunner.run(DomainQuery(client, 3, domain))
            } catch (e: Exception) {
                // An ApiException gets a described message and any other failure reports not
                // connected; in both cases an empty page is still posted.
                error.element = if (e is ApiException) CallErrors.describe(e) else "Not connected to Odoo yet."
                RecordPage(null, 1, emptyList())
            }
            (loader.mainHandler as Handler).post(ReloadResultTask(loader, page, error))
        }
        20 -> { val picker = target as CompanyPicker
            // Acts only while the picker is active, its panel is hidden, a company profile exists
            // and no load is running.
            if (picker.active && picker.panel.visibility == View.GONE && CompanyContext.current() != null && !picker.loading) {
                picker.setMode(0)
                val profile = CompanyContext.current()
                // Fields reload only when the second read finds no profile or the active company
                // id differs from the profile's.
                if (profile == null || CompanyContext.activeCompanyId() != profile.companyId()) {
                    picker.host.controller.reloadFields(setOf("company_id", "stage_id"))
                }
            }
        }
        21 -> { val settings = target as ContextSettings
            // bubble and railOverlay may be null, and refreshBubble runs either way.
            AssistOverlay.bubble?.applySettings(settings)
            AssistOverlay.railOverlay?.updateOverlay(settings, AssistOverlay.canShowBubble())
            AssistOverlay.refreshBubble()
        }
        22 -> { val activity = target as Activity
            if (!activity.isFinishing) {
                val handler = m.d.g
                val relaunch = m.d.f
                val sdk = Build.VERSION.SDK_INT
                // From SDK 28 on, a plain recreate is used.
                if (sdk >= 28) {
                    activity.recreate()
                } else {
                    var recreated = false
                    // On SDK 26 and 27 this path requires relaunch to be non-null; on other levels
                    // below 28, only e or d must be non-null.
                    if ((sdk != 26 && sdk != 27 || relaunch != null) && (m.d.e != null || m.d.d != null)) {
                        try {
                            val token = m.d.c.get(activity)
                            val thread = if (token != null) m.d.b.get(activity) else null
                            if (token != null && thread != null) {
                                val application = activity.application
                                val callbacks = m.c_2(activity)
                                // The callbacks are registered before the recreate, and the
                                // follow-up action is posted in finally, so it is queued even when
                                // the recreate throws.
                                application.registerActivityLifecycleCallbacks(callbacks)
                                handler.post(DeferredAction(callbacks, 11, token))
                                try {
                                    if (sdk == 26 || sdk == 27) {
                                        // On SDK 26 and 27, relaunch is invoked with the thread
                                        // and token instead of recreate.
                                        relaunch.invoke(thread, token, null, null, 0, false, null, null, false, false)
                                    } else {
                                        activity.recreate()
                                    }
                                } finally {
                                    handler.post(DeferredAction(application, 12, callbacks))
                                }
                                recreated = true
                            }
                        } catch (e: Throwable) {
                            // fall back to a plain recreate below
                        }
                    }
                    // Any throw, or a missing token or thread, leaves recreated false and falls
                    // back to a plain recreate.
                    if (!recreated) activity.recreate()
                }
            }
        }
        23 -> (target as CompanyFilterView).evaluateVisibility()
        24 -> { val dropdown = target as DropdownView
            val content = dropdown.optionsContainer
            // The rectangle covers the whole options container in its own coordinates and is
            // requested without an immediate jump.
            content.requestRectangleOnScreen(Rect(0, 0, content.width, content.height), false)
        }
        // Restores the scale to 1 over 120 ms.
        25 -> (target as TextView).animate().scaleX(1f).scaleY(1f).setDuration(120L).setInterpolator(Animations.scaleInterpolator).start()
        26 -> (target as OverlayDismissTask).execute()
        27 -> { val sheet = target as BottomSheetLayout
            // The offset is set before the sheet becomes visible, so it appears one full height
            // down and slides to 0 over 300 ms.
            sheet.translationY = sheet.height.toFloat()
            sheet.visibility = View.VISIBLE
            sheet.animate().translationY(0f).setDuration(300L).setInterpolator(Animations.slideInterpolator).start()
        }
        28 -> (target as DismissAction).invoke()
        else -> TabStrip.refresh(target as TabStrip)
    } }
}
