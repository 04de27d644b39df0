package app.ui

import app.activity3.OdooClientWrapper
import app.domain2.OnchangeResult
import app.domain2.RecordSync
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The activity editor's onchange ([activeHandler]): sends [plan] (the changed field names and the
 * form's values, from [RecordSync.flushPending]) to Odoo through [session]; a failure comes back
 * as the Result. [completion] and [kind] are the compiled lambda's slots (unused).
 */
internal class CalendarSyncTask(
    private val session: OdooClientWrapper,
    private val record: RecordSync,
    private val plan: Pair<List<String>, JSONObject>,
    completion: Any?,
    kind: Int,
) : suspend (CoroutineScope) -> Result<OnchangeResult> {
    override suspend fun invoke(scope: CoroutineScope): Result<OnchangeResult> =
        runCatching { session.onchange(record.modelName, plan.second, plan.first, record.extra) }
}

/** The field names of a pending onchange request ([Pair.first]), as [activeHandler] puts them back. */
internal val Pair<List<String>, JSONObject>.entries: List<String> get() = first

/** The field names queued for the next onchange ([RecordSync.toFetch]). */
internal val RecordSync.items: LinkedHashSet<String> get() = toFetch
