/*
 * Writes the record's "active" flag on the IO dispatcher, then updates the button and message area
 * back on the caller's context. The write uses the record id from rowFactory and the model name
 * from item, and any exception is kept in a Result instead of being thrown. On success the new
 * value is copied into the item's store, the form is refreshed, the button is relabelled with the
 * opposite action, and a success row replaces the messages. On failure the old label stays and an
 * error row is shown.
 */
package app.ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import app.capture.model.ApiException
import app.capture.model.OdooErrors
import app.domain2.ApiClient
import app.domain2.RecordSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ArchiveToggleCoroutine(
    private val button: TextView,
    val repository: ApiClient,
    val item: RecordSync,
    private val active: Boolean,
    val refresher: FormWidget,
    private val messageContainer: LinearLayout,
    private val rowFactory: EditRecordScreen,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching turns a thrown error into a failed Result, so the button re-enable and
        // message code below run whatever the write does.
        val resolved: Result<Unit> =
            withContext(Dispatchers.IO) { runCatching { repository.writeRecord(rowFactory.recordId, item.modelName, JSONObject().put("active", active)) } }

        // The button is re-enabled before either branch, so it is usable again after success and
        // after failure.
        button.isEnabled = true
        button.alpha = 1f
        if (resolved.isSuccess) {
            item.store.setValue(active, "active")
            refresher.refresh()
            // After a successful write, active=true means the record is live, so the button now
            // offers Archive; active=false means it offers Restore.
            button.text = if (active) "Archive" else "Restore"
            messageContainer.removeAllViews()
            messageContainer.addView(
                EditRecordScreen.buildResultRow(
                    context,
                    if (active) "Restored in Odoo." else "Archived in Odoo. Tap Restore to bring it back.",
                    true,
                )
            )
        }
        val exc = resolved.exceptionOrNull()
        if (exc != null) {
            // the change failed, so the button keeps its previous action
            button.text = if (active) "Restore" else "Archive"
            val api = exc as? ApiException
            messageContainer.removeAllViews()
            val text = when {
                // Access-denied errors get the wording from OdooErrors, other ApiExceptions show
                // their own message, and other errors fall back to exc.message and then to a fixed
                // sentence.
                api?.normalizedCode() == "ACCESS_DENIED" ->
                    OdooErrors.accessDeniedMessage(api?.message.orEmpty())
                api != null -> api.message
                else -> null
            }
            messageContainer.addView(
                EditRecordScreen.buildResultRow(context, text ?: exc.message ?: "Odoo did not do it.", false)
            )
        }
    }
}
