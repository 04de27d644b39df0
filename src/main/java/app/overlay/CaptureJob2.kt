package app.overlay

import app.domain2.DomainNode
import app.domain2.DomainUtils
import app.domain2.FieldDef
import kotlinx.coroutines.launch
import org.json.JSONArray
import app.ui.FormBuilder
import app.ui.FormWidget
import app.ui.OdooTask

/**
 * CaptureJob's search kind, moved here verbatim: runs a search for a relational field of a form.
 * [source] is the field, [target] the form builder, [secondary] the field's node, [tertiary] the
 * form widget.
 */
class CaptureJob2(
    val source: Any?,
    val target: Any?,
    val secondary: Any?,
    val tertiary: Any?,
    val kind: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
            val done = p2 as (Any?) -> Unit
            val q = p1 as String
            val field = source as FieldDef
            val fb = target as FormBuilder
            val node = secondary as DomainNode
            val act = tertiary as FormWidget
            // With no related model, it replies with an empty list and starts no search.
            val model = field.comodel ?: run {
                done(
                    emptyList<Any?>()
                )
                return Unit
            }
            val values = fb.fieldValues
            val cache = fb.cache
            // The domain is resolved against the current field values on every call, so each
            // search reflects the latest edits.
            val live = values.resolveDomain(node)
            val key = node.name
            val body = DomainUtils.toJson(live) as JSONArray
            cache[key]?.cancel()          // drop the previous search for this key
            // The job is stored under the node key so the next query for that key can cancel it.
            cache[key] = act.scope.launch(
                block = OdooTask(
                    act, done, model, q, body, null, 2
                )
            )
            return Unit
    }
}
