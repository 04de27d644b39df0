package app.ui

import app.activity3.ActivityRepository
import app.activity3.OdooClientWrapper
import app.calls.ActivityDraft
import app.capture.model.OdooModels
import app.capture.model.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [ActivityEditor.reload]'s load: the editor's Odoo client (from its service), the activity types
 * offered for its model, then the activity form in the body, holding the edited activity
 * ([ActivityEditor.source]) when there is one. Once the form has loaded,
 * ActivityDraft 17 fills it (source or initial values) and marks the editor ready.
 */
internal class BubbleControllerImpl2(private val editor: ActivityEditor, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val e = editor
        e.loading = true
        e.draft = e.service?.invoke() as OdooClientWrapper?
        e.suggestions = withContext(Dispatchers.IO) {
            runCatching { ActivityRepository(SessionManager.client()).getActivityTypes(e.model) }.getOrDefault(emptyList())
        }
        e.form?.dispose()
        val form = FormWidget(e.context, OdooModels.findModel("activity"), null, e.scope, null, FormOptions(emptyList()), e.mode, e.source?.id ?: 0) { loaded ->
            ActivityDraft(17, e)(loaded)
        }
        e.form = form
        e.loading = false
        e.bodyView.removeAllViews()
        e.bodyView.addView(form.primaryContainer)
    }
}
