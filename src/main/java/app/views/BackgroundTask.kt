package app.views

import app.capture.UndoRequest
import app.capture.model.SessionManager
import app.defaults.DefaultValues
import app.domain2.FieldDef
import app.rules.UndoService
import app.ui.RemoteQuery
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The IO work of SuspendAction3's bodies: [kind] 5 reads the names of the records of model [a]
 * that match the domain [b] (a field's options), 10 works out the defaults of fields [b] that the
 * preset [a] leaves open (a Result), 13 runs the remote query [b] through [a] (a Result), 24 carries
 * out the undo [b] with [a]. [completion] is the compiled form's continuation slot; callers pass null.
 */
internal class BackgroundTask(
    private val a: Any?,
    private val b: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        5 -> {
            val rows = SessionManager.instance.client().searchRead(a as String, JSONArray(b as ArrayList<*>), listOf("display_name"))
            (0 until rows.length()).mapTo(LinkedHashSet()) { rows.getJSONObject(it).optString("display_name") }
        }
        10 -> runCatching {
            val preset = a as Map<*, *>
            val open = (b as ArrayList<FieldDef>).filter { !preset.containsKey(it.name) }
            DefaultValues(
                open.filter { it.defaultValue != null }.associate { it.name to it.defaultValue },
                open.filter { it.required && it.defaultValue == null }.map { "${it.label}: required" },
            )
        }
        13 -> runCatching { (a as (Any?) -> Any?)(b as RemoteQuery) }
        24 -> (a as UndoService).undo(b as UndoRequest)
        else -> throw IllegalArgumentException("kind $kind")
    }
}
