package app.views

import app.ui.RemoteQuery
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The IO work of SuspendAction3's bodies that hands back a Result: [kind] 13 runs the remote
 * query [b] through [a]. [completion] is the compiled form's continuation slot; callers pass null.
 */
internal class BackgroundTask(
    private val a: Any?,
    private val b: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        13 -> runCatching { (a as (Any?) -> Any?)(b as RemoteQuery) }
        else -> throw IllegalArgumentException("kind $kind")
    }
}
