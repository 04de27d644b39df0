package app.session

import app.activity2.DigestKind
import app.activity2.NotifySettings
import app.capture.model.Mode
import app.capture.model.SessionManager
import app.dispatch.AppServices
import app.home.HomeStatus
import app.rules.RuleValidator
import app.ui.AssistantRegistry
import app.util.AppContextHolder
import java.util.concurrent.Callable

/**
 * Kind 18: the session listener, home status refreshed while logged in; 19 opens the assistant
 * setup; 20 the line on the checks and rules that are on; 21 the line on the digests that are on.
 */
class SessionCallbacks(val kind: Int) : (Mode) -> Unit, Callable<Any?> {

    override fun invoke(mode: Mode) {
        if (SessionManager.isLoggedIn) HomeStatus.refresh()
    }

    override fun call(): Any? = when (kind) {
        19 -> AppContextHolder.context?.let { AssistantRegistry.provider.openSetup(it) }
        20 -> AppContextHolder.context?.let { context ->
            "${RuleValidator.forContext(context).loadRules().count { it.enabled }} rules on"
        }
        else -> {
            val settings = NotifySettings(AppServices.prefStore())
            DigestKind.values().filter { settings.isEnabled(it) }.joinToString(", ") { it.label }
        }
    }
}
