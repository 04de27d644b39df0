package app.assist.state

import app.odoo.sync.ContextManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A contact lookup launched with a callback, by [kind]. Kind 19 looks up the phone of the contact named
 * [second] in Odoo (ContextManager.lookupPhone, off the main thread) and hands the phone, or the failure, to
 * [first], the callback.
 */
class CreateBatchRequest(
    private val first: Any?,
    private val second: Any?,
    private val continuation: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            19 -> {
                @Suppress("UNCHECKED_CAST")
                val done = first as (Any?, Any?) -> Unit
                val name = second as String
                val result = withContext(Dispatchers.IO) { runCatching { ContextManager.lookupPhone(name) } }
                done(result.getOrNull(), result.exceptionOrNull())
            }
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
