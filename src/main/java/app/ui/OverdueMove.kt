package app.ui

import app.capture.model.OdooClient
import app.capture.model.SessionManager
import java.time.LocalDate
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import schedule.Step

/**
 * The overdue move (getById's SyncTask 27): each [steps] entry's activities get its date as their
 * due date, one Odoo write per step. The result holds how many activities were moved.
 */
internal class OverdueMove(
    private val steps: List<Step>,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Result<Int> {

    override suspend fun invoke(scope: CoroutineScope): Result<Int> = runCatching {
        val client = SessionManager.client()
        for (step in steps) writeDeadline(client, step.ids, step.date)
        steps.sumOf { it.ids.size }
    }

    companion object {
        /** Sets date_deadline of the mail.activity records [ids] to [day]; no ids, no request. */
        fun writeDeadline(client: OdooClient, ids: List<Int>, day: LocalDate) {
            if (ids.isEmpty()) return
            client.execute("mail.activity", "write", JSONArray().put(JSONArray(ids)).put(JSONObject().put("date_deadline", day.toString())))
        }
    }
}
