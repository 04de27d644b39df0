/*
 * Coroutine steps for batch record creation: one creates a record on the IO dispatcher and toasts
 * the result on success, and the other writes a progress line to the screen's status.
 */
package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CreateBatchJob(private val form: ActivityForm, private val name: String, private val index: Int) {
    suspend fun invokeSuspend() {
        val result = withContext(Dispatchers.IO) { form.createRecord(name, index) }
        result.onSuccess { form.host.showToast(it) }
    }
}

class CreateProgressUpdate(
    private val screen: LeadQueuePage,
    private val total: Int,
    private val index: Int,
    private val name: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Index is zero-based, so index 2 with total 5 reads "Creating 3 of 5", and a total of 0
        // blanks the line.
        screen.status.text = if (total == 0) "" else "Creating ${index + 1} of $total: $name"
    }
}
