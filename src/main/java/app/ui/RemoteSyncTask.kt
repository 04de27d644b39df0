package app.ui

import app.filter.CardData
import app.filter.CardId
import app.filter.CardState
import app.filter.InsightsManager
import app.filter.LoadRequest
import java.io.File
import app.capture.model.PlanStore as FileSource
import odoo.Models
import odoo.SaveMode
import odoo.SavePlan
import task.TaskCreator
import task.TaskReader

private suspend fun createActivityTask(
    navigator: TaskComposer,
    planId: String,
    values: Map<String, Any?>,
    file: File,
): Any? {
    val result =
        runCatching {
            val client = navigator.client()
            // a uid of 0 means the client has not signed in yet
            if (client.uid == 0) {
                client.login()
            }
            val viewDefaults = TaskCreator.toViewDefaults(values)
            val feedback =
                TaskCreator.create(
                    client,
                    SavePlan(
                        planId,
                        Models.projectTask,
                        values,
                        TaskCreator.targetFor(client),
                        null,
                        null,
                        SaveMode.NEW,
                        null,
                        null,
                        emptyList(),
                        null,
                        TaskCreator.defaultFields,
                        viewDefaults,
                    ),
                    FileSource(file),
                )
            val taskId = feedback.id
            val taskLine =
                if (feedback.isCreated()) {
                    TaskCreator.refreshField(client, "project.task", taskId, "description")
                    TaskReader(client).read(taskId)
                } else {
                    null
                }
            val persisted = feedback to taskLine
            persisted
        }
    return result
}

internal suspend fun refreshCards(
    request: LoadRequest,
    uncached: List<CardId>,
    cacheKey: String,
    cachedCards: List<CardData>,
): Result<List<CardData>> {
    // If the loader or the cache throws, a failed Result is returned and refreshTimes keeps its
    // old value, because the stamp is set after loading.
    val result =
        runCatching {
            // cards that failed to load fall back to the copy from the last refresh
            val loaded =
                request.settings.summariesFor(uncached).filterIsInstance<CardData>().map { loaded ->
                    when (loaded.state) {
                        CardState.ERROR -> {
                            cachedCards.firstOrNull { it.cardId == loaded.cardId } ?: loaded
                        }
                        else -> loaded
                    }
                }
            // The refresh is stamped even when some cards fell back to their cached copies.
            InsightsManager.entries[cacheKey] = System.currentTimeMillis()
            InsightsManager.cache?.writeCards(
                request.scope,
                loaded.filterNot { it.stale },
            )
            loaded
        }
    return result
}

/**
 * The IO body of a remote save by kind, in file order (RemoteSyncTask2 holds kinds 0-4, which
 * nothing builds; refreshCards above is the insights refresh, InsightsLoader calls it); 5 =
 * createActivityTask: the task form's save (TaskSaveCoroutine.saveTask).
 */
@Suppress("UNCHECKED_CAST")
internal class RemoteSyncTask(
    private val navigator: TaskComposer?,
    private val planId: String?,
    private val values: Map<*, *>?,
    private val file: File?,
    private val kind: Int,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Result<Pair<task.TaskFeedback, task.TaskLine?>> {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): Result<Pair<task.TaskFeedback, task.TaskLine?>> =
        when (kind) {
            5 -> createActivityTask(navigator!!, planId!!, values as Map<String, Any?>, file!!)
                as Result<Pair<task.TaskFeedback, task.TaskLine?>>
            else -> throw IllegalArgumentException("RemoteSyncTask kind $kind")
        }
}
