package app.tasks2

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import app.activity2.DigestKind
import app.bubble.BubbleActionHandler
import app.calls.CallsScreen
import app.calls.PreviewAction
import app.calls.PreviewFields
import app.calls.TaskRunnable
import app.calls.TimestampUpdate
import app.calls.ViewBuilders
import app.form.AppSettings
import app.home.InsightsScreen
import app.home.SelectionAdapter
import app.layout.LayoutFactory
import app.odoo.sync.BubbleState
import app.odoo.sync.ContextManager
import app.odoo.sync.ActionResult as OperationResult
import app.odoo.sync.ScanTrigger
import app.overlay.CaptureRequest
import app.overlay2.ActionId
import app.overlay2.BubbleItem
import app.overlay2.OverlayController
import app.settings2.CaptureHub
import app.shortcut2.RecordType
import app.ui.ActionArrayInvoker
import app.ui.CaptureFormBuilder
import app.ui.LeadQueuePage
import app.ui.MyDayPage
import app.ui.AssistSettingsPage
import app.ui.SearchPage
import app.ui.SettingsPage
import app.ui3.AccentColor
import app.ui3.AccessibilityDelegate
import app.ui3.Accessory
import app.ui3.ActionClickListener
import app.ui3.BottomSheetLayout
import app.ui3.CategoryTabStrip
import app.ui3.ChipGroupView
import app.ui3.PanelDismisser
import app.ui3.SegmentedControl
import app.ui3.SettingsRow
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemeColors
import app.ui3.ThemedViews
import app.ui3.ToneLayout
import app.util.ActionDispatcher
import app.util.ButtonFactory
import app.ui3.Density
import app.util.Dimens
import app.util.ExceptionUtils
import app.util.IconButtons
import app.util.IconViewFactory
import app.view.ViewUtils
import com.synoria.capture.R
import com.synoria.capture.google.TasksConsentActivity
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.MainActivity
import error.box as Failure
import error.UnknownStateException
import java.io.Serializable
import kotlin.math.max
import overlay.ActionPanel
import overlay.AssistOverlay
import overlay.ReasonsLoadedCallback
import overlay.StatusReporter
import overlay.report
import text.font.TypefaceApplier

/**
 * Runs one of several small jobs chosen by kind. Each kind casts target and payload to the types
 * its branch expects, so a mismatched pair throws ClassCastException when run, not when built. Any
 * kind not listed falls through to the bubble-item branch.
 */
class ActionRunnable(
    val target: Any,
    val kind: Int,
    val payload: Any?
) : Runnable {

    /**
     * Fixes kind 13, which detaches the given view from the window manager.
     */
    constructor(windowManager: WindowManager, view: LinearLayout) : this(windowManager, 13, view)

    override fun run() {
        when (kind) {
            13 -> {
                val wm = target as WindowManager
                val view = payload as LinearLayout
                // Any failure is logged and swallowed, so removing a view that is already detached
                // cannot crash the thread this runs on.
                try { wm.removeView(view) } catch (e: Throwable) { ExceptionUtils.log(e) }
            }

            // The payload must be Serializable to be wrapped in a Failure.
            3 -> {
                (target as ReasonsLoadedCallback).deliver(Failure(payload as Serializable))
            }

            2 -> {
                val panel = target as ActionPanel
                val result = payload as OperationResult
                val message = result.message
                val success = result.ok
                // The result is always shown. Only on success is busy cleared and the listener
                // told about the record; on failure busy keeps its current value.
                panel.showResult(message, success)
                if (success) {
                    panel.busy = false
                    panel.listener.onDone(panel.record)
                }
            }

            12 -> {
                val strip = target as CategoryTabStrip
                val context = payload as Context
                // The index is clamped to the last tab. If items is empty, coerceIn gets an empty
                // range and throws. A missing child counts as left 0.
                val child = strip.container.getChildAt(strip.selectedIndex.coerceIn(0, strip.items.size - 1))
                // The selected tab is scrolled in with a lead-in before it, never below 0. For
                // example, a tab at 300 with a 72 px offset scrolls to 228, and a tab at 40
                // scrolls to 0.
                strip.scrollTo(max(0, (child?.left ?: 0) - Density.px(context, 24)), 0)
            }

            6 -> {
                val reporter = target as StatusReporter
                val result = payload as OperationResult
                // The result is reported first. Sync is refreshed only after a success, and a
                // failure triggers no refresh. Kind 7 is identical.
                reporter.report(result)
                if (result.ok) {
                    ContextManager.refresh()
                }
            }
            7 -> {
                val reporter = target as StatusReporter
                val result = payload as OperationResult
                reporter.report(result)
                if (result.ok) {
                    ContextManager.refresh()
                }
            }
            8 -> {
                val ctx  = target as Context
                val kind = payload as DigestKind
                Toast.makeText(
                    ctx,
                    "${kind.label} switched off. You can switch it on again in Settings > Helpers > Smart helpers.",
                    Toast.LENGTH_LONG
                ).show()
            }

            0 -> {
                val act = target as TasksConsentActivity
                val e = payload as SignInFailure
                val ctrl = TasksConsentActivity.DEFAULT_VALUE
                // The account carried by the failure is preferred. Without one, a result is built
                // from the failure message.
                act.showConnectResult(false, e.account ?: SignInError(e.message, "", ""))
            }

            1 -> {
                val act = target as TasksConsentActivity
                val pending = payload as ConsentPending
                val ctrl = TasksConsentActivity.DEFAULT_VALUE
                try {
                    // Marked as started before the launch is attempted.
                    act.started = true
                    // The result comes back tagged with request code 4271.
                    act.startIntentSenderForResult(pending.intent.intentSender, 4271, null, 0, 0, 0)
                } catch (e: Exception) {
                    // If the sign-in screen cannot be launched, the activity gets a failed result
                    // naming the exception class, not a thrown error.
                    act.showConnectResult(
                        false,
                        SignInError(
                            FailureKind.OTHER,
                            "Google sign-in could not be opened.",
                            "Android refused to open Google's screen.",
                            "Try again.", e.javaClass.simpleName
                        )
                    )
                }
            }

            // The cast to a function type is unchecked, so a wrong target type fails only when
            // invoked.
            14 -> (target as kotlin.jvm.functions.Function1<String?, kotlin.Unit>).invoke(payload as String?)

            10 -> {
                val render = target as () -> Unit
                val card = payload as android.view.View
                // Renders first, then fades the card to full opacity over 110 ms, so the new
                // content is in place before it shows.
                render()
                card.animate().alpha(1f).setDuration(110).start()
            }

            9 -> {
                val parent = target as FrameLayout
                parent.removeView(payload as LinearLayout)
            }

            15 -> {
                val applier = target as TypefaceApplier
                applier.applyTypeface(payload as Typeface)
            }

            16 -> {
                val task = target as () -> Unit
                val key = payload as String
                try {
                    task()
                } catch (_: Throwable) {
                }
                // The key leaves the pending set whether the task finished or threw, because
                // errors from the task are swallowed above.
                app.cache.FileCache.pending.remove(key)
            }

            else -> {
                val item = target as BubbleItem
                val host = payload as OverlayController
                when (item.itemId) {
                    ActionId.SHORTCUT -> {
                        val id = item.shortcutId
                        // Resolved before the id is checked, so even the special ids below need
                        // the handler's target to be an OverlayService.
                        val service = (host.actions as BubbleActionHandler).target as OverlayService
                        when (id) {
                            "act:all" -> {
                                val context = OverlayService.instance
                                if (context != null) {
                                    // The task runs on a new thread only while a service instance
                                    // exists. Either way the shortcut ends here.
                                    Thread(TaskRunnable(context, context.applicationContext, "", 14)).start()
                                }
                                return
                            }

                            "ctx:existing" -> {
                                val toolbar = AssistOverlay.current
                                if (toolbar != null) {
                                    val state = toolbar.state
                                    // Clears the selection, returns to compact mode and stamps the
                                    // change time before redrawing.
                                    val now = System.currentTimeMillis()
                                    state.selection = null
                                    state.mode = BubbleState.COMPACT
                                    state.modeChangedAt = now
                                    toolbar.refresh()
                                }
                                // Runs even when no toolbar is showing.
                                AssistOverlay.autoRead(ScanTrigger.RAIL)
                                return
                            }

                            "ctx:insights" -> {
                                AssistOverlay.service?.showScreen(InsightsScreen())
                                return
                            }
                        }

                        val st = CaptureHub.getSession().resolve(id)
                        // Unknown or unavailable shortcuts are ignored without feedback.
                        if (st == null) return
                        if (!st.available) return
                        val dest = ActionDispatcher.resolveDestination(st)
                        when {
                            // Order matters: a new-record shortcut opens a capture even if it also
                            // resolves a destination. The add-screen case applies only when there
                            // is no destination.
                            st.shortcut.recordType == RecordType.NEW_RECORD -> {
                                service.panelOrNew().loadCapture(
                                    CaptureRequest(
                                        source = "",
                                        text = null,
                                        image = null,
                                        timestampMs = System.currentTimeMillis(),
                                        captureType = "Manual",
                                        group = false,
                                        shortcutId = st.extra
                                    ),
                                    null
                                )
                            }

                            dest != null -> service.showScreen(dest)
                            st.shortcut.recordType == RecordType.ADD_SCREEN -> {
                                val panel = service.panel
                                if (panel != null && panel.root != null) {
                                    // Without an open panel with a root view, nothing is attached.
                                    panel.appState.attachments.add()
                                }
                            }

                            else -> try {
                                // A service is not an activity context, so NEW_TASK is required.
                                // SINGLE_TOP reuses an activity already on top. Launch failures
                                // are only logged.
                                service.startActivity(
                                    Intent(service, MainActivity::class.java)
                                        .setAction("com.synoria.capture.action.RUN_SHORTCUT")
                                        .putExtra("shortcut_id", id)
                                        .addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        )
                                )
                            } catch (e: Throwable) {
                                ExceptionUtils.log(e)
                            }
                        }
                    }

                    ActionId.HIDE ->
                        ((host.actions as BubbleActionHandler).target as OverlayService).bubbleController.hide()
                    else -> {
                        val actions = host.actions as BubbleActionHandler
                        // Remaining built-in actions, by their position in ActionId.
                        when (item.itemId.ordinal) {
                            // SHORTCUT and HIDE never reach this table. Ordinal 10 does nothing,
                            // and anything above 10 throws.
                            0 -> (actions.target as OverlayService).captureFull(null)
                            1 -> {
                                val panel = (actions.target as OverlayService).panel
                                if (panel != null && panel.root != null) {
                                    panel.appState.attachments.add()
                                }
                            }
                            2 -> (actions.target as OverlayService).showScreen(SearchPage())
                            3 -> (actions.target as OverlayService).showScreen(LeadQueuePage())
                            4 -> (actions.target as OverlayService).showScreen(MyDayPage())
                            5 -> (actions.target as OverlayService).showScreen(CallsScreen())
                            6 -> actions.startManualLead()
                            7 -> (actions.target as OverlayService).showScreen(AssistSettingsPage())
                            8 -> {
                                // The stored timestamp is updated before the button refreshes, so
                                // the button reads the new value.
                                AppSettings.updateSettings(TimestampUpdate(System.currentTimeMillis()))
                                (actions.target as OverlayService).refreshButton()
                            }
                            9 -> (actions.target as OverlayService).showScreen(SettingsPage())
                            10 -> {}
                            else -> throw UnknownStateException(0)
                        }
                    }
                }
            }
        }
    }
}
