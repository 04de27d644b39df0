package app.calls

import app.form.CustomModel
import app.form.SettingsData
import app.ui.HelpScreen
import app.ui.NewMeetingScreen

/**
 * The kinds of [ActivityDraft] that wait on other parts' names, moved here unchanged so
 * ActivityDraft (the call log's, the account page's and the company section's callbacks)
 * compiles without them.
 * Of them, 23, 24 (RecordTypesAction's save, as ApplyAction), 27 and 28 have callers, and 17
 * (the activity editor's form loaded) stands in ActivityEditorLoad; the others stand in
 * ActivityDraft3.
 */
class ActivityDraft2(val kind: Int, val target: Any?) : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? = when (kind) {
        23 -> run {
            val modelId = target as CustomModel
            val s = p1 as SettingsData
            val id = modelId.id
            // The model's defaults, overrides and allowed actions are dropped together with the
            // model itself.
            s.copy(
                defaults = s.defaults - id,
                requiredOverrides = s.requiredOverrides - id,
                allowedActions = s.allowedActions - id,
                customModels = s.customModels.filter({ it.id != id }),
            )
        }
        24 -> run {
            val helper = target as Pair<*, *>
            val a = p1 as SettingsData
            a.copy(customModels = a.customModels + helper.first as Iterable<CustomModel>)
        }
        27 -> run {
            val a = target as HelpScreen
            val p = p1 as String
            a.guideQuery = p
            a.buildGuide()
            Unit
        }
        28 -> run {
            val s = target as NewMeetingScreen
            val n = p1 as Boolean
            if (n) s.form?.let { form ->
                form.getRecord()?.let { rec ->
                    val o = s.organizer
                    val p = s.prefillTitle
                    val values = LinkedHashMap<String, Any?>()
                    if (!p.isBlank()) values["name"] = p
                    if (!o.isBlank()) values["description"] = o
                    if (values.isNotEmpty()) {
                        rec.collectChanged(values, { "extracted" }, false)
                        s.form?.refresh()
                    }
                }
            }
            Unit
        }
        // ActivityDraft3 holds the kinds no caller builds.
        else -> Unit
    }
}
