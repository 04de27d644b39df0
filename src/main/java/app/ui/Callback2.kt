/*
 * Bundles many small UI actions into one callable object: the integer kind picks a branch of
 * invoke, which casts target and argument to the types that branch expects and runs the action. A
 * kind paired with the wrong object types throws ClassCastException when invoked, not when
 * constructed. Most branches return Unit, but kind 3 returns a Boolean and kind 10 returns the
 * result of UrlRouter.openUrl. Several branches only launch a coroutine or post a runnable with
 * runOnUiThread, so invoke can return before that work finishes. Any kind outside 0 to 28 falls to
 * the final branch, which expects a SetupScreen and a SetupMode.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.view.ContextThemeWrapper
import android.webkit.CookieManager
import android.widget.EditText
import app.activities.ActivityRecord
import app.assist.state.CreateBatchRequest
import app.calendar.CalendarAccessChecker
import app.calendar.CalendarInfo
import app.rules.CaptureActions
import app.form.AppSettings
import app.rules.RuleValidator
import app.form.CustomModel
import app.form.FieldSpec
import app.form.PrefStore
import app.assist.state.OverlayPanel
import app.company.CompanyContext
import app.dispatch.ChatSender
import app.calls.DispatchRunnable
import app.dispatch.FieldMerge
import app.calls.ActivityDraft
import app.dispatch.ScenarioPage
import app.util.ModelMetadata
import app.guide.TestScenario
import app.capture.model.ApiException
import app.capture.model.LoginRequest
import app.capture.model.OdooErrors
import app.capture.model.SessionManager
import app.odoo.sync.ContextManager
import app.intent.IntentExtras
import app.tasks2.GTaskList
import app.tasks2.GoogleTasksHelper
import app.tasks2.LabelPair
import app.tasks2.TasksGateway
import app.rules.FormConfig
import app.shortcut2.WorkspaceState
import app.util.UrlRouter
import app.tasks2.TextPair
import com.synoria.capture.ui.OdooLoginActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Deferred UI action; [kind] selects which action runs on [target] with [argument]. */
class Callback2(val target: Any?, val kind: Int, val argument: Any?) : () -> Any? {

    /**
     * Swaps the argument order: the screen becomes target and the callback becomes argument under
     * kind 1, so Callback2(cb, page) later calls cb(page.status).
     */
    constructor(callback: Any?, screen: CaptureSettingsPage) : this(screen, 1, callback)

    /**
     * The casts to function types check only the erased function interface, so wrong parameter
     * types show up only when the function is called.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val editor = target as CalendarOptionsView
            val callback = argument as (Any?) -> Any?
            editor.scope.launch(block = EditEventCoroutine(editor, callback, true, null, 0))
            Unit
        }
        1 -> {
            (argument as (Any?) -> Any?)((target as CaptureSettingsPage).status)
            Unit
        }
        2 -> {
            val input = target as EditText
            val sender = argument as TextStyle2
            val text = input.text.toString()
            // The text is stored on the sender before any branch, so it holds the latest input
            // even when that input is blank.
            sender.text = text
            if (text.isBlank()) {
                sender.host.setTitle("Write something first.")
            } else if (sender.canSend && !sender.sent) {
                sender.sent = true
                sender.submit()
            } else if (!sender.busy) {
                // Busy is set before launching, so repeated taps start at most one batch request
                // until something clears it.
                sender.busy = true
                // The context manager is initialised with the host context before its actions are
                // read.
                ContextManager.init(sender.host.getContext())
                val actions = ContextManager.actions
                sender.host.getScope().launch(block = CreateBatchRequest(sender, actions, text, null, 8))
            }
            Unit
        }
        // Returns true only when the target id equals the workspace's selected id; a null
        // selectedId gives false.
        3 -> target as String == (argument as WorkspaceState).selectedId
        4 -> {
            val section = target as CompanySection
            val company = argument as String
            val saver = section.saver
            val continuation = ActionContinuation(2)
            // The section is re-rendered for the company only when the save reports success; on
            // failure the view stays as it was.
            if (saver.save("Saved", continuation)) {
                section.render(company)
            }
            Unit
        }
        5 -> {
            val section = target as CompanySection
            val index = argument as Int?
            val saver = section.saver
            // Same pattern as kind 4, but the index may be null and the section is rendered with
            // no company selected.
            val change = ActivityDraft(21, index)
            if (saver.save("Saved", change)) {
                section.render(null)
            }
            Unit
        }
        6 -> {
            val validator = target as TabScreen
            val model = argument as CustomModel
            val saver = validator.saver
            val change = ActivityDraft(23, model)
            // Unlike kinds 4 and 5, the save result is ignored and the screen reloads either way.
            saver.save("Removed", change)
            validator.reload()
            Unit
        }
        7 -> {
            val editor = target as EditText
            argument as TabScreen
            // Replaces whatever the editor holds with a sample record-type definition in JSON,
            // listing three fields of types char, m2o and text.
            editor.setText("{\n  \"id\": \"site-visit\",\n  \"model\": \"x_site.visit\",\n  \"label\": \"Site visit\",\n  \"titleKey\": \"name\",\n  \"notesField\": \"note\",\n  \"fields\": [\n    {\"key\": \"name\", \"label\": \"Title\", \"type\": \"char\", \"required\": true},\n    {\"key\": \"partner_id\", \"label\": \"Customer\", \"type\": \"m2o\", \"relation\": \"res.partner\"},\n    {\"key\": \"note\", \"label\": \"Notes\", \"type\": \"text\"}\n  ]\n}")
            Unit
        }
        8 -> {
            val page = target as SettingsGroupPage
            val fields = argument as ArrayList<*>
            val choices = ArrayList<FieldSpec>()
            val iterator = fields.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                // Every element must be a FieldSpec; any other element throws here before a dialog
                // is shown.
                next as FieldSpec
                choices.add(next)
            }
            // With no fields, a title message is shown instead of an empty dialog.
            if (choices.isEmpty()) {
                page.host().setTitle("This record type has no fields to fill.")
            } else {
                val builder = AlertDialog.Builder(page.context()).setTitle("Which field?")
                // Labels are filled in the same order as choices, so the index the dialog reports
                // maps straight back into the choices list.
                val labels = arrayOfNulls<String>(choices.size)
                val labelIterator = choices.iterator()
                var i = 0
                while (labelIterator.hasNext()) {
                    val choice = labelIterator.next()
                    labels[i] = choice.label
                    i++
                }
                // The listener receives the full choices list to resolve the picked index; Cancel
                // has no listener and only closes the dialog.
                builder.setItems(labels, FieldPickListener(page, 0, choices))
                    .setNegativeButton("Cancel", null).show()
            }
            Unit
        }
        9 -> {
            val page = target as SettingsGroupPage
            val report = argument as ConnectionReport
            val schema = AppSettings.settings
            val modelName = report.modelName
            val fields = ModelMetadata.fieldsFor(modelName, schema)
            val keys = ArrayList<String>()
            for (field in fields) {
                keys.add(field.key)
            }
            // Field keys of the model go into a set for quick lookup; for example, model fields
            // name and note give {name, note}.
            val known = keys.toSet()
            val values = report.values
            // A LinkedHashMap keeps the report's own key order; report values {name, x_foo}
            // against {name, note} leave only name.
            val matching = LinkedHashMap<Any?, Any?>()
            for (entry in values.entries) {
                // Each report key must be a String or the cast throws.
                if (known.contains(entry.key as String)) {
                    matching.put(entry.key, entry.value)
                }
            }
            if (matching.isEmpty()) {
                page.host().setTitle("This Odoo has none of those fields.")
            } else if (page.commit(FieldMerge(report, 15, matching))) {
                page.lastModel = modelName
                page.host().setTitle("Added: " + report.name)
                page.refresh()
            }
            Unit
        }
        10 -> {
            val host = target as PageHost
            val link = argument as CompanyLink
            // Returns whatever openUrl returns rather than Unit.
            UrlRouter.openUrl(host.context, link.ref)
        }
        11 -> {
            val actions = target as CaptureActions
            val panel = argument as GoogleTasksPanel
            (actions.scope as CoroutineScope).launch(block = ChatSender(panel, actions, null, 4))
            Unit
        }
        12 -> {
            val actions = target as CaptureActions
            val info = argument as CalendarInfo
            (actions.scope as CoroutineScope).launch(block = ChatSender(actions, info, null, 3))
            Unit
        }
        13 -> {
            val actions = target as CaptureActions
            val event = argument as IntentExtras
            // The stored context must be a ContextThemeWrapper.
            val context: Context = actions.context as ContextThemeWrapper
            try {
                // startActivity throws when no activity handles the intent; the catch covers any
                // exception and reports it through the actions' message callback.
                context.startActivity(CalendarAccessChecker.insertIntent(event))
            } catch (exception: Exception) {
                (actions.messages as (String) -> Unit)("No calendar app found on this phone.")
            }
            Unit
        }
        14 -> {
            val context = target as Context
            val builder = argument as IntegrationsPage
            // Mode 0 is MODE_PRIVATE, so only this app reads the wpg_google preferences.
            val preferences = context.getSharedPreferences("wpg_google", 0)
            // Drop the chosen list but keep the linked account
            synchronized(GoogleTasksHelper.LOCK) {
                // Read and rewrite happen under one lock, and the single editor applies clear
                // before putString, so the email survives; a missing email is stored as an empty
                // string.
                val email = preferences.getString("account_email", "") ?: ""
                preferences.edit().clear().putString("account_email", email).apply()
            }
            // The page is refreshed after the message so it shows the cleared list choice.
            builder.host.setTitle("List choice reset; the linked Google account is kept.")
            builder.refresh()
            Unit
        }
        15 -> {
            val callback = target as (Any?, Any?) -> Any?
            val panel = argument as GoogleTasksPanel
            val settings = panel.settings
            // The callback sees the title and parsed date while the settings are still enabled;
            // only afterwards are they disabled and the switch unchecked.
            callback(settings.title, settings.parseDate())
            panel.settings.enabled = false
            panel.odooAction.switch.setChecked(false)
            panel.rebuildPanel()
            Unit
        }
        16 -> {
            val panel = target as GoogleTasksPanel
            val list = argument as GTaskList
            val settings = panel.settings
            val id = list.id
            // The list id is kept both in memory and in preferences under list_id; the service
            // must be a TasksGateway whose payload is a PrefStore.
            settings.listId = id
            val store = (settings.service as TasksGateway).payload as PrefStore
            store.prefs.edit().putString("list_id", id).apply()
            panel.rebuildPanel()
            Unit
        }
        17 -> {
            val screen = target as GoogleTasksSetupScreen
            val pair = argument as TextPair
            // Shows the second value of the pair as a message.
            screen.host.showMessage(pair.second)
            Unit
        }
        18 -> {
            val screen = target as GoogleTasksSetupScreen
            val pair = argument as LabelPair
            // The first value of the pair is copied together with the second.
            screen.copyToClipboard(pair.first, pair.second)
            Unit
        }
        19 -> {
            val store = target as PrefStore
            val screen = argument as GoogleTasksSetupScreen
            // Drop the chosen list but keep the linked account
            synchronized(GoogleTasksHelper.LOCK) {
                // Same reset as kind 14, but through the screen's store, and it also clears the
                // in-memory chosen list.
                val email = store.prefs.getString("account_email", "") ?: ""
                store.prefs.edit().clear().putString("account_email", email).apply()
            }
            screen.chosenList = null
            screen.host.setTitle("List choice reset; the linked Google account is kept.")
            screen.refresh()
            Unit
        }
        20 -> {
            val state = target as HelpScreen
            val scenario = argument as TestScenario
            val host = state.host
            // Opens the page for this scenario by its id.
            host.navigateTo(ScenarioPage(scenario.id))
            Unit
        }
        21 -> {
            val home = target as HomeScreen
            val entry = argument as RuleValidator
            val host = home.host
            // Opens assist settings for this validator; the 2 is passed on as given.
            host.navigateTo(AssistSettingsPage(entry, 2))
            Unit
        }
        22 -> {
            (target as HomeScreen).open((argument as Pair<*, *>).second as String)
            Unit
        }
        23 -> {
            val page = target as MyDayPage
            val text = argument as String
            val info = page.info
            info.setText(text)
            Unit
        }
        24 -> {
            val page = target as MyDayPage
            val record = argument as ActivityRecord
            val host = page.host
            // The coroutine runs on the host's scope, so it is tied to that scope's lifetime.
            host.getScope().launch(block = ChatSender(page, record, null, 7))
            Unit
        }
        25 -> {
            val form = target as FormView
            // Only the first element is used, so the list must not be empty.
            val first = (argument as ArrayList<*>)[0]
            form.showChip(first as ChipRow)
            Unit
        }
        26 -> {
            val form = target as FormView
            val node = argument as FormRow
            val saveTask = form.saveTask
            val handler = form.host.mainHandler
            val key = node.node.name
            // The key leaves the pending set before its value is written.
            form.pending.remove(key)
            val values = form.fieldValues
            values.setValue(node.editor.value(), key)
            // markWritten reports whether the field changed, which decides if a save is scheduled.
            val changed = form.formState.markWritten(key)
            val iterator = form.rows.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next() as FormRow
                // Mirror the new value into other rows bound to the same field
                if (next !== node && next.node.name == key) {
                    next.editor.setValue(values.getValue(key))
                }
            }
            // Visibility is recomputed after the value changes, since other rows may depend on it.
            form.applyVisibility()
            if (changed) {
                // Removing the callback before posting debounces saves: edits at 0 ms and 100 ms
                // give one save at about 380 ms.
                handler.removeCallbacks(saveTask)
                handler.postDelayed(saveTask, 280L)
            }
            Unit
        }
        27 -> {
            val form = target as FormView
            val option = argument as FormConfig.Option
            val state = form.formState
            // The chosen option value is written under the key type and marked as written.
            state.store.setValue(option.value as String, "type")
            state.markWritten("type")
            // Old views are removed before build, so the rebuilt rows do not stack under the
            // previous ones.
            form.root.removeAllViews()
            form.build()
            form.applyVisibility()
            Unit
        }
        28 -> {
            val request = target as LoginRequest
            val activity = argument as OdooLoginActivity
            // The started flag is captured up front so the finally block can reset it on every
            // path.
            val running = activity.loginStarted
            val resultCode = OdooLoginActivity.resultCancelled
            try {
                try {
                    val baseUrl = request.baseUrl
                    var cookies = ""
                    try {
                        // getCookie can return null when there are no cookies, and the call itself
                        // may throw.
                        val cookie = CookieManager.getInstance().getCookie(baseUrl)
                        if (cookie != null) {
                            cookies = cookie
                        }
                    } catch (exception: Exception) {
                        // Without cookies the connection is attempted anyway
                    }
                    // Logs in with the base URL, any cookies found and the same-identity
                    // expectation; this runs on the calling thread.
                    val session = SessionManager.fallbackInstance.getStore().login(request.baseUrl, cookies, request.expectSameIdentity)
                    // A successful session is handed to the UI thread; errors are also posted
                    // there.
                    activity.runOnUiThread(DispatchRunnable(activity, 12, session))
                } catch (exception: ApiException) {
                    // The outcome depends on the normalized error code; LOGGED_OUT posts nothing
                    // at all.
                    when (exception.normalizedCode()) {
                        "SESSION_CHANGED" -> activity.runOnUiThread(LoginErrorRunnable(activity, 0))
                        "LOGGED_OUT" -> {
                        }
                        "ACCESS_DENIED" -> if (exception.detail.contains("is_internal_user=false", false)) {
                            // The substring match is case-sensitive because ignoreCase is false.
                            activity.runOnUiThread(LoginErrorRunnable(activity, 1))
                        } else {
                            val templates = OdooErrors.templates
                            val card = OdooErrors.describe(exception)
                            // The described error card is posted with code 0 here and code 1 for
                            // any other code.
                            activity.runOnUiThread(LoginErrorPoster(activity, card, 0))
                        }
                        else -> {
                            val templates = OdooErrors.templates
                            val card = OdooErrors.describe(exception)
                            activity.runOnUiThread(LoginErrorPoster(activity, card, 1))
                        }
                    }
                } catch (exception: Exception) {
                    // Other failures get the generic login error
                    activity.runOnUiThread(LoginErrorRunnable(activity, 2))
                }
            } finally {
                // The flag is reset even when a non-ApiException was caught by the inner catch.
                running.set(false)
            }
            Unit
        }
        else -> {
            val screen = target as SetupScreen
            val keys = argument as SetupMode
            val model = screen.m
            if (model.state.method == null) {
                // A method is set only if none is chosen yet, so an existing choice is kept; the
                // screen refreshes either way.
                model.updateMethod(keys)
            }
            screen.refresh(false, true)
            Unit
        }
    }
}
