/*
 * Warms the session caches by fetching client state, then running identity, per-model form,
 * capabilities, activity-model and per-description field tasks together and collecting their
 * errors.
 */
package app.capture.model

import app.calls.ActionTask
import app.calls.CompanyLoadTask
import app.ui.ActionDispatcher5
import app.ui3.TaskDispatcher
import app.ui3.TaskRunner
import app.capture.model.TaskRunner as TaskInvoker
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Warms the caches of the current client by running the identity,
 * form, capabilities, activity-model and field fetch tasks in parallel.
 */
class SnapshotBuilder(
    val clock: () -> Long,
    private val models: () -> List<ModelInfo>,
    private val capabilityProvider: TaskDispatcher,
    private val finalizer: TaskDispatcher,
) {
    /** The start path's callbacks: connection 15, record types 16, record sync 17, field fetch 18. */
    @Suppress("UNCHECKED_CAST")
    constructor(connection: TaskDispatcher, types: TaskDispatcher, sync: TaskDispatcher, fields: TaskDispatcher) :
        this({ TaskDispatcher(12)() as Long }, { types() as List<ModelInfo> }, fields, sync)

    @Volatile
    var lastBuiltAt: Long = 0L
        private set

    val inProgress = AtomicBoolean(false)

    /** Returns the errors of the tasks that failed. */
    fun build(): List<String> {
        // Recorded before any fetch, so it changes even when the build fails early.
        lastBuiltAt = clock()
        val client = try {
            SessionManager.fallbackInstance.state
        } catch (e: Exception) {
            // If the client state cannot be read, returns only one error, the
            // ApiException code or else the exception class name.
            return listOf("client: ${(e as? ApiException)?.code ?: e.javaClass.simpleName}")
        }

        val models: List<ModelInfo> = try {
            // At most two enabled models with a description, first one per id; any exception falls
            // back to the lead model.
            this.models().filter { it.enabled && it.description != null }.distinctBy(ModelInfo::id).take(2)
        } catch (e: Exception) {
            listOf(OdooModels.leadModel)
        }
        // Synchronized because the parallel tasks append to these shared lists.
        val cs = Collections.synchronizedList(mutableListOf<String>())
        val errs = Collections.synchronizedList(mutableListOf<String>())
        val tasks = mutableListOf<ActionTask>()

        val companyLoad = CompanyLoadTask<Any?>(client, 2)
        tasks += ActionTask(companyLoad, cs, "identity", errs, 22)

        for (m in models) {
            tasks += ActionTask(TaskRunner(m, 20, client), cs, "form:${m.id}", errs, 22)
        }

        tasks += ActionTask(ActionDispatcher5(23, capabilityProvider), cs, "capabilities", errs, 22)
        tasks += ActionTask(ModelListTask(client, models), cs, "activity-model", errs, 22)
        for (mn in models.mapNotNull(ModelInfo::description).distinct()) {
            tasks += ActionTask(FieldFetchTask(client, mn, 4), cs, "fields:$mn", errs, 22)
        }

        TaskInvoker.invokeAll(tasks, parallel = true)
        val errors = errs.toList()
        clock()

        // Exceptions from finalizer are swallowed, so the errors are returned either way.
        return errors.also {
            try {
                finalizer.execute()
            } catch (e: Exception) {
            }
        }
    }
}
