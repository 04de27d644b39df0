package app.util

import android.content.Context
import app.capture.model.SessionManager
import app.filter.ServiceFactory
import app.home.HomeStatus
import app.hooks.HookFactory
import app.session.SessionCallbacks
import app.ui.AssistantRegistry
import app.ui.GateCallback
import app.ui.SetupHooks
import com.synoria.capture.assist.AssistSetup

/**
 * OverlayBootstrap.initialize, which nothing calls, moved here as it was: it wires UiHooks and
 * SetupHooks, which nothing reads, to HookFactory / SessionCallbacks / GateCallback kinds that
 * exist nowhere.
 */
object OverlayBootstrap2 {

    /**
     * Order matters: HomeStatus is initialised before the session listener is added and before any
     * refresh reads it.
     */
    fun initialize(context: Context) {
        HomeStatus.init(context)
        val smScope = SessionManager
        smScope.addListener(SessionCallbacks(18))
        // Refreshes home status at startup only when a session already exists.
        if (smScope.isLoggedIn()) {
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
}
