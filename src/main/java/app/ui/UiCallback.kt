package app.ui

import app.action.RefreshAction
import app.capture.model.OdooErrors
import app.capture.model.SessionManager
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The overdue move's Undo (getById's UiCallback 24): puts each activity of [previous] back on its
 * old due date, then runs [refresh] and says how it went in [host]'s title.
 */
internal class UiCallback(
    private val host: Navigator,
    private val refresh: RefreshAction,
    private val previous: Map<Int, LocalDate>,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : () -> Unit {

    override fun invoke() {
        host.getScope().launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val client = SessionManager.client()
                    previous.entries.groupBy({ it.value }, { it.key }).forEach { (day, ids) -> OverdueMove.writeDeadline(client, ids, day) }
                }
            }
            refresh.run()
            val failure = result.exceptionOrNull()
            host.setTitle(if (failure == null) "Moved back." else OdooErrors.describeText(failure) + " Refresh to see what changed.")
        }
    }
}
