/*
 * Suspend job that refreshes a PendingSavesView. Kind 0 waits 1.5 seconds and then renders the
 * list again. Any other kind retries on the IO dispatcher, clears the retrying flag, renders the
 * list and sets the status line from the result.
 */
package app.ui

import app.action.IoTask
import app.capture.model.describeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class StatusUpdater(
    private val owner: PendingSavesView,
    private val kind: Int,
) {
    suspend fun run() {
        if (kind == 0) {
            delay(1500L)
            owner.renderList()
            return
        }
        val result = withContext(Dispatchers.IO, IoTask(owner, null, 10)) as Result<*>
        owner.retrying = false
        owner.renderList()
        result.onSuccess { value ->
            val outcome = value as RetryResult
            // Saved items take priority, and a count of 2 gives the plural saved text. Next comes
            // the message, then the needs-fix note. Otherwise the current text is kept.
            owner.statusText.text = when {
                outcome.saved.isNotEmpty() -> "${Strings.plural(outcome.saved.size, " saved to Odoo.")}"
                outcome.message != null -> outcome.message
                outcome.needsFix.isNotEmpty() -> "Tried again. It still needs a fix: read the reason on the card."
                else -> owner.statusText.text.toString()
            }
        }
        result.onFailure {
            owner.statusText.text = describeText(it)
        }
    }
}
