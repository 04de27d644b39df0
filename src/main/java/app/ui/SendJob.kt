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
