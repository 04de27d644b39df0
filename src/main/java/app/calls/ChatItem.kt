package app.calls

import app.core.Carrier
import java.util.concurrent.TimeUnit

/**
 * A number looked up in the phone's call log after a chat call: tried after each of
 * [retryDelays] (waited with [sleeper]), from the call bridge in [matcher]'s payload; the number
 * found goes to [result]. [token] names the latest lookup; [knownIds] are log rows already
 * linked, guarded by [lock].
 */
class ChatItem(
    val retryDelays: List<Long>,
    val sleeper: TimeUnit,
    val matcher: Carrier,
    val result: Result,
) {
    @Volatile var token: Long = 0L
    val lock = Any()
    val knownIds = LinkedHashSet<Long>()

    /** Where the number found goes. */
    fun interface Result {
        fun post(number: String)
    }
}
