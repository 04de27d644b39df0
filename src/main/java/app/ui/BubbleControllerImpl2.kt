package app.ui

import app.activity3.ActivityType
import app.activity3.OdooClientWrapper
import app.activity3.PlanNote
import app.calls.ActivityDraft
import app.calls.ResultListUpdater
import app.capture.model.IdNameRecord
import app.capture.model.OdooErrors
import app.capture.model.OdooModels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * [ActivityEditor.reload]'s load: ActivityLookup 1 reads Odoo's default activity for the editor's
 * record, the activity types of its model, the form client with the context's defaults and the
 * signed-in user; a failure goes to [ActivityEditor.onChanged]. Then the activity form in the body,
 * loaded through that client with the user as its host's default, holding the edited activity
 * ([ActivityEditor.source]) when there is one. Once the form has loaded,
 * ActivityDraft 17 fills it (source or initial values) and marks the editor ready.
 */
internal class BubbleControllerImpl2(private val editor: ActivityEditor, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        val e = editor
        e.loading = true
        val lookup = withContext(Dispatchers.IO, ActivityLookup(e, null, 1) as suspend CoroutineScope.() -> Any?) as Result<*>
        val found = lookup.getOrElse {
            e.loading = false
            e.bodyView.removeAllViews()
            e.onChanged?.invoke(OdooErrors.describeText(it))
            return
        } as Pair<Triple<PlanNote, List<ActivityType>, OdooClientWrapper>, IdNameRecord>
        e.listener = found.first.first
        e.suggestions = found.first.second
        val client = found.first.third
        e.draft = client
        e.form?.dispose()
        val user = found.second
        // The form's host: the signed-in user for the fields that default to it; its searches go through the form client.
        val host = object : ActivityHost2 {
            override fun getClient() = user
            override fun showMessage(model: String, query: String, domain: String?, updater: ResultListUpdater?) {
                e.scope.launch {
                    withContext(Dispatchers.IO) { runCatching { client.nameSearch(model, query, if (domain.isNullOrBlank()) JSONArray() else JSONArray(domain), 8, "ilike") } }
                        .onSuccess { updater?.invoke(it) }
                }
            }
        }
        val form = FormWidget(e.context, OdooModels.findModel("activity"), host, e.scope, null, FormOptions(emptyList()), 0, e.source?.id ?: 0) { loaded ->
            ActivityDraft(17, e)(loaded)
        }
        // The load is posted on the editor's scope, so it runs with the client that holds the context's defaults.
        form.loader = client
        e.form = form
        e.loading = false
        e.bodyView.removeAllViews()
        e.bodyView.addView(form.primaryContainer)
    }
}
