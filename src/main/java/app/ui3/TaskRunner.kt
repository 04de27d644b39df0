/*
 * Picks one of several small UI and Odoo callbacks by an integer kind and runs it as a no-argument
 * function returning Any?. Each instance holds a target and an argument, and `invoke` casts both
 * to the types its branch expects. A kind whose types do not match fails with a ClassCastException
 * when invoked. Some branches return a value the caller uses (a set, a status string, a Result or
 * a task's result), and the rest return Unit.
 */
package app.ui3

import android.view.View
import android.view.ViewGroup
import app.action.DateTextMapper
import app.action.DemoScreen
import app.action.FollowUpView
import app.action.RefreshAction
import app.action.ReplyScreen
import app.action.TodaySection
import app.action.UndoBanner
import app.activity.FollowUpActions
import app.activity.ModelCatalog
import app.activity3.OdooClientWrapper
import app.dispatch.AppServices
import app.activity2.TodayItem
import app.activity3.PlanStatusEntry
import app.address.Extraction
import app.calls.CallsScreen
import app.calls.ConnectProbeTask
import app.calls.SalesTeamService
import app.capture.model.ApiException
import app.capture.model.Choice
import app.capture.model.IdNameRecord
import app.capture.model.ModelInfo
import app.capture.model.OdooClient
import app.capture.model.RecordSaver
import app.capture.model.SaveHelper
import app.capture.model.SessionManager
import app.capture.model.TargetRef
import app.company.CompanyContext
import app.dispatch2.DispatchState
import app.fields.FieldEntry
import app.menu.ErrorMessages
import app.menu.SearchRepository
import app.menu2.AbsentValue
import app.menu2.CatalogEntry
import app.menu2.NoneValue
import app.menu2.ResultSink
import app.menu2.ScalarValue
import app.menu2.UnknownValue
import app.rpc.OdooJson
import app.rules.DemoLead
import app.rules.FollowUpSuggestion
import app.rules.ReplyTemplate
import app.shortcut.FieldEditor
import app.shortcut.FieldSearchPage
import app.shortcut.FormsScreen
import app.shortcut.RecordFormScreen
import app.shortcut.RecordTypeScreen
import app.shortcut.ShortcutScreen
import app.shortcut2.DefaultValue
import app.shortcut2.ResolvedShortcut
import app.ui.HostActions
import app.ui.Navigator
import app.ui.PayloadHolder
import app.ui.TabScreen
import app.util.SharedState
import com.synoria.capture.assist.TextHelpers
import overlay.PanelScreen
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

/** Runs one of several small callbacks, chosen by [kind], on [target] with [argument]. */
class TaskRunner(val target: Any?, val kind: Int, val argument: Any?) : () -> Any? {
    /**
     * Every kind not matched above, including 7, 8, negative numbers and anything above 28,
     * reaches the final branch, which treats the target as a FormsScreen.
     */
    override fun invoke(): Any? = when (kind) {
        // Kinds 0 and 1 both clear `pending` and then call `reset()`, in that order. Kind 0 then
        // adds the batch key to `owner.cache`, while kind 1 calls the continuation last.
        0 -> { val owner = target as RecordKind; val batch = argument as BatchState; run { owner.pending = false; owner.reset(); owner.cache.add(batch.key) }; Unit }
        1 -> { val owner = target as RecordKind; val next = argument as () -> Any?; run { owner.pending = false; owner.reset(); next() }; Unit }
        // A null container makes this a no-op because of the safe call.
        2 -> { val container = target as ViewGroup?; val probe = argument as ConnectProbeTask; run { container?.removeView(probe) }; Unit }
        3 -> { val client = target as SalesTeamService; val ref = argument as Ref.ObjectRef<*>; run {
            var set: Set<String>? = null
            try {
                // Builds a single-clause domain of the form [["model", "in", [...]]].
                // `ref.element` must be a Collection at this point.
                val array = JSONArray().put(JSONArray().put("model").put("in").put(JSONArray(ref.element as Collection<*>)))
                // Reads at most 200 `ir.model` rows and asks only for their "model" field.
                val models = client.searchRead("ir.model", array, listOf("model"), 200)
                // The result is null when a non-fatal ApiException was swallowed, so the caller
                // can tell "could not check" apart from an empty set. Fatal errors are rethrown
                // instead.
                set = (0 until models.length()).map { models.getJSONObject(it).optString("model") }.toSet()
            } catch (e: ApiException) { if (SearchRepository.isFatal(e)) throw e }
            set
        } }
        4 -> { val client = target as SalesTeamService; val name = argument as String; run {
                var result = "ok"
                // The result is "ok", "denied" or the cache value derived from the exception. A
                // cache value of "error" is mapped back to "ok", so only a non-"error" cached
                // value changes the outcome on failure.
                try { if (!client.checkAccessRights(name, "read")) result = "denied" } catch (e: ApiException) { if (SearchRepository.isFatal(e)) throw e else { val cached = SearchRepository.toCacheValue(e); result = if (cached == "error") "ok" else cached } }
                result
            } }
        5 -> { val screen = target as DemoScreen; val extraction = argument as Extraction; run {
                val model = screen.model
                val undoExpiry = screen.undoExpiry
                val handler = screen.handler
                var title = extraction.title
                val name = extraction.name
                val contact = if (!name.isBlank()) name else extraction.company
                val phone = extraction.firstPhone()
                val email = extraction.firstEmail()
                val scheduled = screen.scheduled
                val id = model.nextId
                // Reserves the id by advancing the model's counter before the lead is built. Two
                // leads created in a row therefore get consecutive ids.
                model.nextId = id + 1
                // Fallback order is extraction title, then contact, then "New lead". For example,
                // a blank title, a blank name and company "Acme" give the title "Acme".
                if (title.isBlank()) title = if (contact.isBlank()) "New lead" else contact
                val lead = DemoLead(id, title, contact, phone, email, "New", scheduled?.summary ?: "", scheduled?.date, false)
                // Inserting at index 0 keeps the newest lead first in the list.
                model.leads.add(0, lead)
                model.selected = Pair(id, model.clock())
                screen.selectedLead = lead
                screen.resultMessage = null
                screen.undoSeconds = 6
                screen.step = 2
                // The undo countdown starts at 6. Removing any pending `undoExpiry` before posting
                // leaves one tick queued, due 1000 ms later.
                handler.removeCallbacks(undoExpiry)
                handler.postDelayed(undoExpiry, 1000L)
                screen.render()
            }; Unit }
        6 -> { val view = target as FollowUpView; val suggestion = argument as FollowUpSuggestion; run {
                view.selectedKey = suggestion.id
                view.runner(suggestion)
                // The offer is rebound only when it is non-null, and it uses the same id that was
                // just stored in `selectedKey`.
                view.offer?.let { view.bind(it, suggestion.id) }
            }; Unit }
        // Kinds 7 and 8 (ActivityPanel; nothing builds them) are in TaskRunner2.
        9 -> { val screen = target as ReplyScreen; screen.selectedReply = argument as ReplyTemplate; screen.renderBody(); Unit }
        // Gives the entry's description when the ref holds a PlanStatusEntry, and the plain text
        // "Follow-up set" when it holds null.
        10 -> { val ref = target as Ref.ObjectRef<*>; val date = argument as LocalDate; run { (ref.element as PlanStatusEntry?)?.let { FollowUpActions.describeResult(it, DateTextMapper(1, date)) } ?: "Follow-up set" } }
        11 -> { val template = target as ReplyTemplate; val navigator = argument as Navigator; run {
                val store = AppServices.templateStore()
                // The read, the filter and the save all happen under the store's lock. Every
                // template sharing this `templateId` is removed, not just the first one.
                synchronized(store) { store.saveTemplates(ArrayList(store.getTemplates().filterNot { it.templateId == template.templateId })) }
                navigator.setTitle("Deleted")
                navigator.back()
            }; Unit }
        12 -> { val screen = target as PanelScreen; val template = argument as ReplyTemplate; screen.host.navigateTo(CallsScreen(template.templateId)); Unit }
        // The host name is removed from `pendingHosts` before the actions run. Kind 16 follows the
        // same order before refreshing the tab.
        13 -> { val name = target as String; val actions = argument as HostActions; TodaySection.pendingHosts.remove(name); actions(); Unit }
        14 -> { val entry = target as PlanStatusEntry; val today = argument as TodayItem; FollowUpActions.undoFollowUp(SessionManager.instance.state, entry, today.model, today.resId); Unit }
        15 -> { val screen = target as TodayItem; val day = argument as LocalDate; run {
                val client = CompanyContext.applyDayContext(SessionManager.instance.state)
                // Built and discarded; has no effect.
                listOf("NETWORK", "TIMEOUT", "HTTP", "LOGGED_OUT", "AUTH_FAILED", "AUTH_EXPIRED", "SESSION_CHANGED", "NOT_CONNECTED", "NOT_CONFIGURED", "BAD_URL", "BAD_DB")
                val activityId = screen.activityId
                // Sends the Odoo write as [[activityId], {date_deadline}]. `LocalDate.toString`
                // yields ISO yyyy-MM-dd, for example "2024-05-03" for that day.
                client.execute("mail.activity", "write", OdooJson.jsonArray(OdooJson.jsonArray(
                    activityId), OdooJson.jsonObject("date_deadline" to day.toString())))
            }; Unit }
        16 -> { val name = target as String; val tab = argument as TabScreen; TodaySection.pendingHosts.remove(name); tab.refresh(); Unit }
        17 -> { val navigator = target as Navigator; val tab = argument as TabScreen; run { TodaySection.refresh(navigator, AppServices.accountKey(), RefreshAction(tab, 4), true) }; Unit }
        18 -> { val banner = target as UndoBanner; val view = argument as View; runCatching { banner.windowManager.removeView(view) }; Unit }
        // The semaphore limits how many tasks run at once. Releasing in `finally` frees the permit
        // even when the task throws, and the task's result is returned.
        19 -> { val semaphore = target as Semaphore; val task = argument as () -> Any?; semaphore.acquire(); try { task() } finally { semaphore.release() } }
        20 -> { val info = target as ModelInfo; val client = argument as OdooClient; ModelCatalog.loadRecord({ OdooClientWrapper(client, JSONObject()) }, info, emptyMap()); Unit }
        // Failures are captured in the returned Result instead of being thrown to the caller.
        21 -> { val saver = target as RecordSaver; val name = argument as String; runCatching { SaveHelper.getModelId(name, saver.client) } }
        // Steps run in list order. An exception from one step stops the remaining ones.
        22 -> { val list = target as ArrayList<Choice>; val saver = argument as RecordSaver; run { for (choice in list) saver.runStep(choice) } }
        23 -> { val saver = target as RecordSaver; saver.runStep(argument as Choice); Unit }
        24 -> { val screen = target as RecordTypeScreen; val entry = argument as CatalogEntry; screen.source(entry); Unit }
        25 -> { val screen = target as RecordTypeScreen; val sink = argument as ResultSink; run {
                screen.loading = false
                // NoneValue and any unmatched sink, such as AbsentValue, both clear the message.
                screen.statusMessage = when (sink) {
                    is NoneValue -> ""
                    is UnknownValue -> "Odoo is not reachable. Showing what was found earlier."
                    is ScalarValue -> ErrorMessages.describe(sink.value)
                    else -> ""
                }
                screen.render()
            }; Unit }
        26 -> { val field = target as SearchField; val editor = argument as FieldEditor; run {
                val value = field.text.trim().toString()
                // An input made only of whitespace counts as empty. Otherwise the first 200
                // characters are used as both the label and the value.
                if (value.isEmpty()) field.error = "Type a value, or remove the default." else editor.submitValue(DefaultValue(value.take(200), value.take(200), false))
                Unit
            } }
        27 -> { val page = target as FieldSearchPage; val entry = argument as FieldEntry; page.host.navigateTo(FieldEditor(page.shortcutId, entry.name)); Unit }
        28 -> { val screen = target as RecordFormScreen; val name = argument as String; run {
                // Clearing `loadError` first means an earlier error is not still set while the new
                // fetch runs.
                screen.loadError = null
                screen.fetchRecord(name)
            }; Unit }
        else -> { val screen = target as FormsScreen; val resolved = argument as ResolvedShortcut; screen.host.navigateTo(ShortcutScreen(resolved.shortcut.id)); Unit }
    }
}
