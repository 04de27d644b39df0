package app.ui

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.webkit.CookieManager
import android.widget.EditText
import app.calendar.CalendarInfo
import app.calls.ActivityDraft
import app.calls.DispatchRunnable
import app.capture.model.LoginRequest
import app.capture.model.OdooErrors
import app.capture.model.SessionManager
import app.form.AppSettings
import app.form.CustomModel
import app.intent.IntentExtras
import app.rules.CaptureActions
import app.rules.RuleValidator
import app.tasks2.GTaskList
import com.synoria.capture.ui.OdooLoginActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A click or background action whose [kind] picks what it does with [first] and [second]:
 * 6 removes a custom record type, 7 fills in an example definition, 11 retries the Google task,
 * 12 turns a calendar on, 13 opens the Calendar app's new-event screen filled in, 15 takes the
 * Odoo to-do fallback, 16 picks a task list, 21 opens checks and rules, 22 opens a new capture of
 * a model, 28 finishes the web login with the login page's cookies.
 */
class ActionRunner2(private val first: Any?, private val kind: Int, private val second: Any?) : () -> Unit {
    override fun invoke() {
        when (kind) {
            6 -> {
                // The type goes together with its defaults, overrides and allowed actions.
                AppSettings.updateSettings(ActivityDraft(23, second as CustomModel))
                (first as TabScreen).refresh()
            }
            // The sample definition Callback2 kind 7 fills in too.
            7 -> (first as EditText).setText("{\n  \"id\": \"site-visit\",\n  \"model\": \"x_site.visit\",\n  \"label\": \"Site visit\",\n  \"titleKey\": \"name\",\n  \"notesField\": \"note\",\n  \"fields\": [\n    {\"key\": \"name\", \"label\": \"Title\", \"type\": \"char\", \"required\": true},\n    {\"key\": \"partner_id\", \"label\": \"Customer\", \"type\": \"m2o\", \"relation\": \"res.partner\"},\n    {\"key\": \"note\", \"label\": \"Notes\", \"type\": \"text\"}\n  ]\n}")
            11 -> {
                val batch = first as CaptureActions
                val panel = second as GoogleTasksPanel
                (batch.scope as CoroutineScope).launch { panel.loadStatus() }
            }
            12 -> {
                val batch = first as CaptureActions
                val calendar = second as CalendarInfo
                val values = ContentValues()
                values.put(CalendarContract.Calendars.VISIBLE, 1)
                values.put(CalendarContract.Calendars.SYNC_EVENTS, 1)
                (batch.context as Context).contentResolver.update(
                    ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendar.id), values, null, null)
            }
            13 -> {
                val batch = first as CaptureActions
                val extras = second as IntentExtras
                val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                (batch.context as Context).startActivity(extras(intent))
            }
            15 -> (first as () -> Any?).invoke()
            16 -> {
                val panel = first as GoogleTasksPanel
                panel.settings.listId = (second as GTaskList).id
                panel.rebuildPanel()
            }
            21 -> (first as HomeScreen).host.navigateTo(AssistSettingsPage(second as RuleValidator, 2))
            22 -> (first as HomeScreen).openCapture((second as Pair<*, *>).first as String)
            28 -> {
                val request = first as LoginRequest
                val activity = second as OdooLoginActivity
                // Runs on a background thread; the outcome goes back on the UI thread.
                try {
                    val cookies = CookieManager.getInstance().getCookie(request.baseUrl).orEmpty()
                    val report = SessionManager.getStore().login(request.baseUrl, cookies, request.expectSameIdentity)
                    activity.runOnUiThread(DispatchRunnable(activity, 12, report))
                } catch (e: Exception) {
                    activity.runOnUiThread(LoginErrorPoster(activity, OdooErrors.describe(e), 1))
                }
            }
            else -> throw UnsupportedOperationException("ActionRunner2 kind $kind")
        }
    }
}
