package app.views

import app.capture.model.SessionManager
import app.odoo.DateShift
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * The IO work of SuspendAction3's undo bodies, as a Result: [kind] 28 puts the records of the date
 * shift [shift] back on their old dates. [completion] is the compiled form's continuation slot;
 * callers pass null.
 */
internal class BackgroundJob(
    private val shift: DateShift,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        28 -> runCatching {
            val client = SessionManager.client()
            for ((id, date) in shift.oldDates) {
                client.executeKw(shift.model, "write", JSONArray().put(JSONArray().put(id)).put(JSONObject().put(shift.field, date ?: false)))
            }
        }
        else -> throw IllegalArgumentException("kind $kind")
    }
}
