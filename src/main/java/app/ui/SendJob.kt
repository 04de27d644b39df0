package app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun io(
    this_: OdooSession,
    action: String,
    value: Int,
    ok: Int
) {
    val ui = this_.host
    // On success the returned value is opened as a link. On failure only a message is shown.
    val r = withContext(Dispatchers.IO, OdooRemovalTask(this_, action, value, ok, null))
    r.onSuccess { v -> ui.openUrl(v) }
    r.exceptionOrNull()?.let { e -> ui.setTitle(OdooSession.messageOf(e)) }
}

/**
 * io's IO block: the link of record [id] of [model] in company [companyId], read on the session's
 * client (the decompiled suspend lambda's form; [completion] is its unused continuation slot).
 */
internal fun OdooRemovalTask(
    session: OdooSession,
    model: String,
    id: Int,
    companyId: Int,
    @Suppress("UNUSED_PARAMETER") completion: Nothing?,
): suspend kotlinx.coroutines.CoroutineScope.() -> Result<String> =
    { runCatching { session.host.client.recordUrl(id, companyId, model) } }
