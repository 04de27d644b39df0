package app.capture.model

import app.core.Session
import app.ui.OdooRemote
import app.ui.OdooRemovalTask
import app.ui3.ValueMapper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Debounces duplicate lookups: each [search] cancels the previous job and launches a new one
 * tagged with a fresh generation number.
 */
internal class SearchDebouncer(
    val scope: CoroutineScope,
    val api: OdooRemote,
    val session: Session,
) {
    val mapper: (Any?) -> Any? = ValueMapper(14)
    val delayMs = 450L
    val dispatcher: CoroutineDispatcher = Dispatchers.IO
    var job: Job? = null
    var generation = 0

    fun search(values: Map<String, Any?>) {
        job?.cancel()
        // The pre-incremented value is captured, so each launched task carries its own generation
        // number.
        val gen = ++generation
        // Copied so later changes to the caller's map do not reach the running task.
        val expected = HashMap(values)
        val task = OdooRemovalTask(this, gen, expected)
        job = scope.launch(block = task)
    }

}
