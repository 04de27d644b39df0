package jobs

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The shared dispatcher for blocking jobs (Odoo calls, files): the I/O pair of
 * app.dispatch3.DefaultDispatchers.
 */
object JobContext {
    @JvmField
    val instance: CoroutineDispatcher = Dispatchers.IO
}
