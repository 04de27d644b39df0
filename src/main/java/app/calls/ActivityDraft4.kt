package app.calls

import app.actions.ScreenController
import app.activity3.ApiErrors
import app.capture.model.ApiException
import app.capture.model.DupeMatch
import app.capture.model.RecordHit
import app.capture.model.RecordSelection
import app.dispatch.OdooHelper2
import app.filter.DashState
import app.filter.DashboardRole
import app.filter.OdooSummaryBuilder
import app.form.CustomModel
import app.form.SettingsData
import app.odoo.sync.CallType
import app.odoo.sync.CtxState
import app.odoo.sync.RecordSearcher
import app.remote.OdooClients
import app.rules.IdsAndNames
import app.ui.ActivityForm
import app.ui.ChatterPanel
import app.ui.DuplicateCheckPanel
import app.ui.Navigator
import app.ui.ScreenActions
import com.synoria.capture.service.OverlayService
import outbox.DraftUtils
import outbox.ErrorClassifier
import outbox.ErrorKind
import org.json.JSONObject

/**
 * ActivityDraft's kinds no caller builds (2, 8, 12, 15, 20 and the event delete), moved
 * here unchanged.
 */
class ActivityDraft4(val kind: Int, val target: Any?) : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? = when (kind) {
        2 -> run {
            val p = target as app.calls.LookupMatch
            val s = p1 as OverlayService
            val model = p.kind.model
            val id = p.recordId
            val fallback = p.recordName
            // An empty title falls back to the record name.
            val name = p.title.ifEmpty { fallback }
            s.showScreen(ActivityForm(model, id, name))
            Unit
        }
        8 -> run {
            val c = target as ScreenController
            val s = p1 as CtxState
            s.snapshot?.let { snap ->
                if (s.phase == CallType.READY || s.phase == CallType.OFFLINE) {
                    c.state.publish(snap)
                }
            }
            Unit
        }
        12 -> run {
            // True when the given string differs from the current joined ids.
            val a = target as IdsAndNames
            (p1 as String) != a.joinIds()
        }
        15 -> run {
            val b = target as OdooSummaryBuilder
            val model = p1 as String
            try {
                b.client.fetchFields(model)
            } catch (e: ApiException) {
                val kind = if (e.retryable) ErrorKind.RETRY_LATER
                else if (e.code == "LOCKED") ErrorKind.NEEDS_LOGIN
                else ErrorClassifier.classifyCode(e.code)
                if (kind != ErrorKind.NEEDS_USER) throw e
                null
            }
        }
        20 -> run {
            val addNote = target as ChatterPanel
            // Mode 1 selects send mode; any other value selects the other mode, and any pending
            // confirmation is reset.
            addNote.sendMode = (p1 as Int) == 1
            addNote.confirming = false
            addNote.render()
            Unit
        }
        else -> run {
            val p = target as Navigator
            val eventId = p1 as Int
            val client = OdooClients.forAccount(p.account)
            setOf(
                "NETWORK", "TIMEOUT", "HTTP", "LOGGED_OUT", "AUTH_FAILED", "AUTH_EXPIRED",
                "SESSION_CHANGED", "NOT_CONNECTED", "NOT_CONFIGURED", "BAD_URL", "BAD_DB",
            )
            try {
                // The ids argument is nested: args is [[eventId]], the positional id list for
                // unlink.
                client.callKw("calendar.event", "unlink", DraftUtils.jsonArray(DraftUtils.jsonArray(eventId)), JSONObject(), true)
            } catch (e: ApiException) {
                // Ignorable errors end the delete quietly; all others reach the caller.
                if (!ApiErrors.isIgnorable(e)) throw e
            }
            Unit
        }
    }
}
