package app.assist.state

import app.odoo.sync.ContextManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A contact lookup launched with a callback, by [kind]. Kind 19 looks up the phone of the contact named
 * [second] in Odoo (ContextManager.lookupPhone, off the main thread) and hands the phone, or the failure, to
 * [first], the callback. Kind 8 is a composer's later send: [first] (app.ui.TextStyle2) submits its text
 * [third] again off the main thread, and is no longer busy once it is done.
 */
class CreateBatchRequest(
    private val first: Any?,
    private val second: Any?,
    private val continuation: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    private var third: Any? = null

    constructor(first: Any?, second: Any?, third: Any?, continuation: Any?, kind: Int) : this(first, second, continuation, kind) {
        this.third = third
    }

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            19 -> {
                @Suppress("UNCHECKED_CAST")
                val done = first as (Any?, Any?) -> Unit
                val name = second as String
                val result = withContext(Dispatchers.IO) { runCatching { ContextManager.lookupPhone(name) } }
                done(result.getOrNull(), result.exceptionOrNull())
            }
            8 -> {
                val sender = first as app.ui.TextStyle2
                sender.text = third as String
                try {
                    withContext(Dispatchers.IO) { sender.submit() }
                } finally {
                    sender.busy = false
                }
            }
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
