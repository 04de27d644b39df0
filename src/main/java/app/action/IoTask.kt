package app.action

import app.ui.FormWidget
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The form's IO work PageLoader runs on Dispatchers.IO. Kind 8: the user's date format read from
 * Odoo by the form's client (null without a client or a format).
 */
class IoTask(
    private val owner: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        8 -> (owner as FormWidget).loader?.getDateFormat()
        else -> throw IllegalArgumentException("kind $kind")
    }
}
