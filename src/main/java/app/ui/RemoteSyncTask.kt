/*
 * Wraps the remote calls behind the capture and task screens in runCatching, so a network or
 * server failure comes back as a failed Result or as null rather than as an exception. The
 * contact, sign-in and search helpers return a Result, while lead extraction and plan saving
 * return null on failure. createActivityTask creates a project task and reads it back.
 * refreshCards reloads insight cards, stamps the refresh and caches them. RemoteSyncTask runs
 * createActivityTask as a coroutine body when its kind is 5.
 */
package app.ui

import app.filter.CardData
import app.filter.CardId
import app.filter.CardState
import app.filter.InsightsManager
import app.filter.LoadRequest
import app.capture.model.TaskRunner
import com.synoria.capture.assist.AssistExtractionInput
import history.HistoryCache
import java.io.File
import app.capture.model.PlanStore as FileSource
import odoo.Connections
import odoo.Models
import odoo.SaveMode
import odoo.SavePlan
import org.json.JSONArray
import overlay.OverlayCapture
import prompt.PromptBuilder
import save.PlanSaveTask
import task.TaskCreator
import task.TaskReader

/**
 * The phone is parsed as JSON array text and a null phone sends an empty array. Text that is not a
 * valid array makes JSONArray throw, which ends as a failed Result.
 */
private suspend fun postContactRecord(contact: ContactSource, name: String, email: String, phone: String?) =
    runCatching {
        contact.clientProvider.get().call(name, email, phone?.let(::JSONArray) ?: JSONArray())
    }

/**
 * A blank name is sent as null, and the server URL is read from the login screen's url field at
 * call time.
 */
private suspend fun saveCountryAccount(account: LoginScreen, name: String, email: String, phone: String?) =
    runCatching {
        Connections.authenticator().signIn(
            account.url.text.toString(),
            name.takeUnless { it.isBlank() },
            email,
            phone,
        )
    }

private suspend fun queryActivities(api: RecordPickerScreen, name: String, email: String, fields: JSONArray) =
    runCatching {
        api.api.search(name, email, fields, 20, "ilike")
    }

private suspend fun extractLead(
    zone: CaptureController,
    input: AssistExtractionInput?,
    text: String,
    capture: OverlayCapture?,
) = runCatching {
    val model = zone.dependencies().extractor
    // With assist input the prompt is built from its header, app label, package, source URL and
    // chat. Otherwise it is built from the text and the capture's text, which is empty when there
    // is no capture.
    val request = if (input != null) {
        PromptBuilder.forAssist(
            text,
            input.header,
            input.appLabel,
            input.packageName,
            input.sourceUrl,
            input.chat,
        )
    } else {
        PromptBuilder.forText(48, text, capture?.text.orEmpty(), "")
    }
    model.extract(request)
}.getOrNull()

private suspend fun savePlanWithHost(task: PlanSaveTask, plan: SavePlan, cache: HistoryCache, zone: CaptureController) =
    runCatching {
        // Runs the task against the host's plan store; any failure yields null.
        task.run(plan, cache, zone.host.planStore)
    }.getOrNull()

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
            // The view defaults come from the same values and go into the plan with SaveMode.NEW
            // for Models.projectTask.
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
                    // The description field is refreshed and the task read back only when the
                    // server reports the record as created; otherwise the pair holds null as its
                    // line.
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
    // If the loader throws, a failed Result is returned and refreshTimes keeps its old value,
    // because the stamp is set after loading; a failed cache write is ignored.
    val result =
        runCatching {
            // cards that failed to load fall back to the copy from the last refresh; each card is read
            // on its own, so one that fails comes back as an ERROR card and the others still load
            val loaded =
                TaskRunner.invokeWithLimit(uncached.map { id -> { request.settings.summariesFor(listOf(id)).single() as CardData } })
                    .mapIndexed { i, card -> card.getOrElse { CardData(uncached[i], CardState.ERROR, message = it.message.orEmpty(), asOf = System.currentTimeMillis()) } }
                    .map { loaded ->
                    when (loaded.state) {
                        // For example, with uncached cards A and B where B's load throws
                        // "timeout", B becomes an ERROR card carrying that message. If cachedCards
                        // holds a card with B's id, that copy replaces it; otherwise the ERROR
                        // card is kept. A summariesFor result that is not exactly one element
                        // makes single() throw and takes the same path.
                        CardState.ERROR -> {
                            cachedCards.firstOrNull { it.cardId == loaded.cardId } ?: loaded
                        }
                        else -> loaded
                    }
                }
            // The refresh time for this cache key is stamped before the write, so the stamp stays
            // even if the write fails.
            InsightsManager.entries[cacheKey] = System.currentTimeMillis()
            // Stale cards are left out of the written cache but are still returned to the caller.
            runCatching { InsightsManager.cache?.writeCards(
                request.scope,
                loaded.filterNot { it.stale },
            ) }
            loaded
        }
    return result
}

/**
 * The IO body of a remote save by kind, in file order (0-4 are the functions above from
 * postContactRecord to savePlanWithHost; refreshCards above is the insights refresh, InsightsLoader calls it); 5 =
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
    /**
     * Only kind 5 is handled, and it needs navigator, planId, values and file all non-null or the
     * !! throws. Any other kind throws IllegalArgumentException. The unchecked cast assumes values
     * has string keys.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): Result<Pair<task.TaskFeedback, task.TaskLine?>> =
        when (kind) {
            5 -> createActivityTask(navigator!!, planId!!, values as Map<String, Any?>, file!!)
                as Result<Pair<task.TaskFeedback, task.TaskLine?>>
            else -> throw IllegalArgumentException("RemoteSyncTask kind $kind")
        }
}
