package app.action

import app.ui.FormWidget
import app.ui.PendingSavesView
import app.ui.RetryResult
import outbox.AppContainer
import outbox.ItemStatus
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Work the screens run on Dispatchers.IO. Kind 8 (PageLoader): the user's date format read from
 * Odoo by the form's client (null without a client or a format). Kind 10 (StatusUpdater): every
 * waiting or stuck save of the Pending saves page tried again in one drain pass, as a
 * Result<RetryResult>.
 */
class IoTask(
    private val owner: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        8 -> (owner as FormWidget).loader?.getDateFormat()
        10 -> runCatching {
            val outbox = (owner as PendingSavesView).outbox
            val tried = outbox.all().filter { it.status == ItemStatus.ATTENTION || it.status == ItemStatus.WAITING }
            tried.forEach { outbox.requeue(it.id) }
            AppContainer.sendRunner.drainOnce()
            val after = tried.mapNotNull { outbox.find(it.id) }
            RetryResult(
                after.filter { it.status == ItemStatus.DONE }.map { it.title.orEmpty() },
                after.firstOrNull { it.status == ItemStatus.WAITING }?.lastError,
                after.filter { it.status == ItemStatus.ATTENTION },
            )
        }
        else -> throw IllegalArgumentException("kind $kind")
    }
}
