package app.calls

import app.activity3.PlanLabel
import app.activity3.FormButtonParser
import app.ui.ActivityEditor
import kotlinx.coroutines.launch
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Kind 17 of [ActivityDraft2] (the activity editor's form has loaded: its buttons from the form
 * view, then the record or the initial values), moved here unchanged so ActivityDraft2's other
 * callers do not wait for the editor's types.
 */
class ActivityEditorLoad(val kind: Int, val target: Any?) : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? = when (kind) {
        17 -> run {
            val e = target as ActivityEditor
            val s = p1 as Boolean
            if (!e.loading) {
                if (s) {
                    e.form?.let { form ->
                        form.getRecord()?.let { rec ->
                            val xml = rec.context.arch
                            var suggestions: List<PlanLabel> = emptyList()
                            // Documents declaring a DTD or entities are never parsed.
                            if (xml.length <= 1_000_000) {
                                if (!Regex("<!\\s*(DOCTYPE|ENTITY)", RegexOption.IGNORE_CASE).containsMatchIn(xml)) {
                                    try {
                                        val factory = DocumentBuilderFactory.newInstance()
                                        factory.isNamespaceAware = false
                                        // Each setting is wrapped separately because a parser may
                                        // not support it; parsing still proceeds without it.
                                        runCatching { factory.isExpandEntityReferences = false }
                                        runCatching {
                                            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                                        }
                                        val builder = factory.newDocumentBuilder()
                                        builder.setErrorHandler(null)
                                        // The arch is encoded as UTF-8 bytes before parsing.
                                        val root = builder.parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8))).documentElement
                                        val list = ArrayList<PlanLabel>()
                                        FormButtonParser.collectButtons(list, root)
                                        suggestions = list
                                    } catch (ex: Exception) {
                                        // Unparseable view: the default buttons are used instead.
                                    }
                                }
                            }
                            // An empty list covers a skipped parse, a failed parse and a view with
                            // no buttons; all show the defaults.
                            e.visibleSuggestions = if (suggestions.isEmpty()) FormButtonParser.defaultButtons else suggestions
                            // An existing source record takes priority, and draft values are
                            // applied only when there is none.
                            if (e.source != null) {
                                e.scope.launch {
                                    e.source?.let { rec.store.setValue(it.id, "res_id") }
                                    form.refresh()
                                }
                            } else e.initial?.let { p ->
                                val note = p.note
                                val draftDeadline = p.dueDate
                                val values = LinkedHashMap<String, Any?>()
                                val draftSummary = p.summary
                                // Blank text fields are left unset rather than written as empty
                                // values.
                                if (!draftSummary.isBlank()) values["summary"] = draftSummary
                                if (!draftDeadline.isBlank()) values["date_deadline"] = draftDeadline
                                p.activityType?.let { values["activity_type_id"] = it }
                                p.assignee?.let { values["user_id"] = it }
                                if (!note.isBlank()) values["note"] = note
                                // The map keeps insertion order, so fields are set as summary,
                                // deadline, type, user, note; setValue takes the value first, then
                                // the field name.
                                for ((k, v) in values) rec.store.setValue(v, k)
                                form.refresh()
                            }
                        }
                    }
                }
                // ready and onDone run even when s is false, but never while loading.
                e.ready = true
                e.onDone?.invoke()
            }
            Unit
        }
        else -> Unit
    }
}
