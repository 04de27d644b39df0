package app.assist.state

import app.capture.model.OdooSearchHelper
import app.capture.model.RecordPage
import app.ui.RecordPicker
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * One page of [screen]'s record list (RecordListLoader's block): [model] records matching [query]
 * from [offset], archived ones too when [archived], read with the client the picker searches with.
 * A failure is kept in the Result. [continuation] is the compiled lambda's and is not used.
 */
class SuspendTask(
    private val screen: RecordPicker,
    private val model: String,
    private val query: String,
    private val offset: Int,
    private val archived: Boolean,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Result<RecordPage> {
    override suspend fun invoke(scope: CoroutineScope): Result<RecordPage> = runCatching {
        val client = screen.makeQuery()
        OdooSearchHelper.searchRecords(client, model, query, offset, archived, OdooSearchHelper.fetchCompanyIds(client))
    }
}
