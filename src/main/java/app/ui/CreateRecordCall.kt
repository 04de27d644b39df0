package app.ui

import app.capture.model.SessionManager
import app.domain2.OdooFormClient
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

/**
 * The Odoo work of a form's create sheet (SuspendAction3 cases 4 and 5), run on IO through the
 * form's own client when it has one: [kind] 0 creates a [model] record named [name] (its id and
 * name), 1 lists the [model] records whose name contains [name]. Either comes back as a Result.
 * [completion] is the compiled form's continuation slot; callers pass null.
 */
internal class CreateRecordCall(
    private val form: FormWidget,
    private val model: String,
    private val name: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        0 -> runCatching { (form.lastEvent ?: OdooFormClient(SessionManager.client())).nameCreate(model, name) }
        else -> Coroutines.fields(form, model, name, JSONArray())
    }
}
