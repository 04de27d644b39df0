package app.ui

import app.activity3.ActivityType
import app.activity3.OdooClientWrapper
import app.activity3.PlanNote
import app.calls.ActivityDraft
import app.capture.model.OdooErrors
import app.capture.model.OdooModels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [ActivityEditor.reload]'s load: ActivityLookup 1 reads Odoo's default activity for the editor's
 * record, the activity types of its model and the form client with the context's defaults; a
 * failure goes to [ActivityEditor.onChanged]. Then the activity form in the body, holding the
 * edited activity ([ActivityEditor.source]) when there is one. Once the form has loaded,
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
        } as Pair<Triple<PlanNote, List<ActivityType>, OdooClientWrapper>, *>
        e.listener = found.first.first
        e.suggestions = found.first.second
        e.draft = found.first.third
        e.form?.dispose()
        val form = FormWidget(e.context, OdooModels.findModel("activity"), null, e.scope, null, FormOptions(emptyList()), 0, e.source?.id ?: 0) { loaded ->
            ActivityDraft(17, e)(loaded)
        }
        e.form = form
        e.loading = false
        e.bodyView.removeAllViews()
        e.bodyView.addView(form.primaryContainer)
    }
}
