package app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * CreateBatchJob, moved here unchanged: nothing builds it, and ActivityForm has no createRecord and
 * Navigator no showToast.
 */
internal class CreateBatchJob(private val form: ActivityForm, private val name: String, private val index: Int) {
    suspend fun invokeSuspend() {
        // The record is created off the main thread. Only a success produces a toast.
        val result = withContext(Dispatchers.IO) { form.createRecord(name, index) }
        result.onSuccess { form.host.showToast(it) }
    }
}
