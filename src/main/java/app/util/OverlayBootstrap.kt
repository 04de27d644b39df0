/*
 * Wires app-wide hooks at startup and hands drafts to the floating overlay service. initialize
 * prepares HomeStatus, registers a session listener, refreshes status for a signed-in session, and
 * fills the UiHooks and SetupHooks slots and the assistant provider. showOverlay checks the
 * overlay permission, starts the service if it is not running, and queues the draft.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import app.calls.DraftTask
import app.capture.model.SessionManager
import app.filter.ServiceFactory
import app.home.HomeStatus
import app.hooks.HookFactory
import app.overlay.OverlayServiceHelper
import app.session.SessionCallbacks
import app.ui.AssistantRegistry
import app.ui.GateCallback
import app.ui.SetupHooks
import com.synoria.capture.assist.AssistSetup
import com.synoria.capture.service.OverlayService
import outbox.DraftData

object OverlayBootstrap {

    fun initialize(context: Context) {
        // HomeStatus is initialised before the refresh below uses it.
        HomeStatus.init(context)
        val smScope = SessionManager
        smScope.addListener(SessionCallbacks(18))
        if (smScope.isLoggedIn) {
            HomeStatus.refresh()
        }

        UiHooks.pendingCount = HookFactory(6)
        UiHooks.lastResult = HookFactory(7)
        UiHooks.automationLine = SessionCallbacks(20)
        UiHooks.scheduleLine = SessionCallbacks(21)
        UiHooks.outboxGate = GateCallback(0)
        UiHooks.filterCheck = ServiceFactory(2)

        AssistantRegistry.provider = AssistSetup

        SetupHooks.subtitleProvider = HookFactory(8)
        SetupHooks.iconProvider = HookFactory(4)
        SetupHooks.titleProvider = HookFactory(5)
        SetupHooks.actionProvider = SessionCallbacks(19)
    }

    fun showOverlay(context: Context, draft: DraftData, thumbnail: ByteArray?) {
        // Without the overlay permission, the draft is not queued. The user sees a toast and the
        // system page for granting the permission to this package, and must send the draft again
        // afterwards.
        if (!Settings.canDrawOverlays(context)) {
            Toast.makeText(
                context,
                "Allow \"Display over other apps\" first (Home -> Setup).",
                Toast.LENGTH_LONG
            ).show()
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        // The service is started only when it is not already running, and the draft task is then
        // scheduled on it.
        if (!OverlayServiceHelper.isRunning()) {
            context.startForegroundService(Intent(context, OverlayService::class.java))
        }
        OverlayServiceHelper.schedule(DraftTask(draft, 9, thumbnail))
    }

}
