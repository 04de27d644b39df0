package app.ui

import android.app.AlertDialog
import android.content.Context
import android.view.ContextThemeWrapper
import android.webkit.CookieManager
import android.widget.EditText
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
import app.calls.DispatchRunnable
import app.calls.ActivityDraft
import app.dispatch.ScenarioPage
import app.util.ModelMetadata
import app.guide.TestScenario
import app.capture.model.ApiException
import app.capture.model.LoginRequest
import app.capture.model.OdooErrors
import app.capture.model.SessionManager
import app.odoo.sync.ContextManager
import app.runtime.ComponentFactory
import app.tasks2.GTaskList
import app.tasks2.GoogleTasksHelper
import app.tasks2.LabelPair
import app.tasks2.TasksGateway
import app.tasks2.TextPair
import com.synoria.capture.ui.OdooLoginActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Deferred UI action; [kind] selects which action runs on [target] with [argument]. */
class Callback2(val target: Any?, val kind: Int, val argument: Any?) : () -> Any? {

    /**
     * Builds kind 1: the screen is the target and the callback receives its status.
     */
    constructor(callback: Any?, screen: CaptureSettingsPage) : this(screen, 1, callback)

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
        // Returns whether target equals the entry's selectedId.
        5 -> {
            val section = target as CompanySection
            val index = argument as Int?
            val saver = section.saver
            val change = ActivityDraft(21, index)
            if (saver.save("Saved", change)) {
                section.render(null)
            }
            Unit
        }
        7 -> {
            val editor = target as EditText
            argument as RuleValidator
            // Fills the editor with a sample model definition; the argument is only type-checked.
            editor.setText("{\n  \"id\": \"site-visit\",\n  \"model\": \"x_site.visit\",\n  \"label\": \"Site visit\",\n  \"titleKey\": \"name\",\n  \"notesField\": \"note\",\n  \"fields\": [\n    {\"key\": \"name\", \"label\": \"Title\", \"type\": \"char\", \"required\": true},\n    {\"key\": \"partner_id\", \"label\": \"Customer\", \"type\": \"m2o\", \"relation\": \"res.partner\"},\n    {\"key\": \"note\", \"label\": \"Notes\", \"type\": \"text\"}\n  ]\n}")
            Unit
        }
        8 -> {
            val page = target as SettingsGroupPage
            // Each element is cast to FieldSpec, so a foreign element throws here.
            val fields = argument as ArrayList<*>
            val choices = ArrayList<FieldSpec>()
            val iterator = fields.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                next as FieldSpec
                choices.add(next)
            }
            if (choices.isEmpty()) {
                page.host().setTitle("This record type has no fields to fill.")
            } else {
                val builder = AlertDialog.Builder(page.context()).setTitle("Which field?")
                // Labels follow the order of choices, so the picked item index maps back into the
                // same list in FieldPickListener.
                val labels = arrayOfNulls<String>(choices.size)
                val labelIterator = choices.iterator()
                var i = 0
                while (labelIterator.hasNext()) {
                    val choice = labelIterator.next()
                    labels[i] = choice.label
                    i++
                }
                builder.setItems(labels, FieldPickListener(page, 0, choices))
                    .setNegativeButton("Cancel", null).show()
            }
            Unit
        }
        14 -> {
            val context = target as Context
            val builder = argument as IntegrationsPage
            // clear() is applied before the putString in the same edit, so only account_email
            // survives. The read and rewrite hold GoogleTasksHelper.LOCK so no other holder of the
            // lock interleaves.
            val preferences = context.getSharedPreferences("wpg_google", 0)
            // Drop the chosen list but keep the linked account
            synchronized(GoogleTasksHelper.LOCK) {
                val email = preferences.getString("account_email", "") ?: ""
                preferences.edit().clear().putString("account_email", email).apply()
            }
            builder.host.setTitle("List choice reset; the linked Google account is kept.")
            builder.refresh()
            Unit
        }
        16 -> {
            val panel = target as GoogleTasksPanel
            val list = argument as GTaskList
            val settings = panel.settings
            val id = list.id
            // Both the in-memory listId and the stored "list_id" are updated, so they stay in
            // step.
            settings.listId = id
            val store = (settings.service as TasksGateway).payload as PrefStore
            store.prefs.edit().putString("list_id", id).apply()
            panel.rebuildPanel()
            Unit
        }
        20 -> {
            val state = target as HelpScreen
            val scenario = argument as TestScenario
            val host = state.host
            host.navigateTo(ScenarioPage(scenario.id))
            Unit
        }
        23 -> {
            val page = target as MyDayPage
            val text = argument as String
            val info = page.info
            info.setText(text)
            Unit
        }
        else -> throw IllegalArgumentException("kind $kind")
    }
}
