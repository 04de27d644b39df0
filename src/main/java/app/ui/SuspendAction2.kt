package app.ui

import app.records.RecordService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Background work for [RecordPage], run with the page's client. Kind 0 runs
 * [SuspendAction] in a child scope; kind 1 runs a [RecordService] call for [recordId].
 * Failures are returned as failed [Result]s.
 */
internal class SuspendAction2 private constructor(
    private val kind: Int,
    private val owner: RecordPage,
    private val recordId: Int
) : suspend (CoroutineScope) -> Result<Any?> {

    constructor(recordId: Int, owner: RecordPage) : this(1, owner, recordId)

    constructor(owner: RecordPage) : this(0, owner, 0)

    /**
     * Any kind other than 0 takes the RecordService path; the client is looked up on each call,
     * not at construction.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Any?> = when (kind) {
        0 -> runCatching {
            val client = owner.scopedClient()
            // coroutineScope returns only after every child started by SuspendAction finishes.
            coroutineScope(RecordFetch(owner, client))
        }
        else -> runCatching {
            val client = owner.scopedClient()
            RecordService(client).execute(recordId)
        }
    }
}
