package app.dispatch3

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The shared dispatcher for CPU work.
 */
object DefaultDispatchers {
    @JvmField
    val instance: CoroutineDispatcher = Dispatchers.Default
}
