/*
 * Runs a query across several models concurrently and merges the hits, and resolves per-model
 * availability statuses. loadRecords parses the query, skips models that already have a context
 * value, and launches one coroutine per remaining model under a permit limit and a timeout. Each
 * coroutine stores its model's hits by index in a shared array. After every model finishes,
 * deliverResults sends the merged hits so far to the request's logger under a shared lock. A fatal
 * error from any model is rethrown once all work stops, while non-fatal ones become status
 * entries. resolveLabels fills statuses from StatusCache first, then from a six-hour file cache,
 * then from live tasks, and writes the fetched ones back.
 */
package app.menu

import app.cache.FileCache
import app.calls.SalesTeamService
import app.capture.model.ApiException
import app.capture.model.TaskRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceArray

object SearchRepository {
    /**
     * Upper bound on request.maxRecords, applied to both the final results and the progress
     * results.
     */
    private const val MAX_LIMIT = 40
    /**
     * Upper bound on request.pageSize per model: a pageSize of 25 searches 10 rows, and 0 searches
     * 1.
     */
    private const val MAX_PAGE = 10
    /**
     * Upper bound on concurrent model searches: a request.retryCount of 8 gives 5 permits, and 0
     * gives 1.
     */
    private const val MAX_RETRY = 5
    /**
     * Age limit for file-cached availability entries: 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private const val AVAILABILITY_ALL_CACHE_MS = 6 * 60 * 60 * 1000L

    /**
     * Codes that isFatal treats as aborting the whole search, instead of marking only the one
     * model.
     */
    val ERROR_CODES = setOf(
        "NETWORK",
        "TIMEOUT",
        "HTTP",
        "LOGGED_OUT",
        "AUTH_FAILED",
        "AUTH_EXPIRED",
        "SESSION_CHANGED",
        "NOT_CONFIGURED",
        "NOT_CONNECTED",
        "LOCKED",
        "HOST_PERMISSION",
        "",
        "",
    )

    val registry = ConcurrentHashMap<Any, Any>()

    // Serializes delivery of partial results to the request callback.
    val lock = Any()

    /** How many searches found something in each model, this process. */
    val hitCounts = ConcurrentHashMap<String, Int>()

    /** PageLoader's progress report: the models' hits so far, merged, to the request's logger. */
    fun publishProgress(request: RequestConfig, lookup: LookupResult, results: AtomicReferenceArray<List<Any?>?>, size: Int) {
        // Keeps only the ModelRecord elements in each slot. A null slot stays null, and
        // deliverResults then treats it as empty.
        val records = AtomicReferenceArray<List<ModelRecord>?>(size)
        for (i in 0 until size) records.set(i, results.get(i)?.filterIsInstance<ModelRecord>())
        deliverResults(request, lookup, records, size)
    }

    fun isFatal(e: ApiException): Boolean = e.code in ERROR_CODES

    /**
     * Maps a non-fatal failure to the status stored per model: an unsupported module becomes
     * "missing", either access code becomes "denied", and anything else becomes "error".
     */
    fun toCacheValue(e: ApiException): String = when (e.code) {
        "UNSUPPORTED_MODULE" -> "missing"
        "ACCESS_DENIED", "ACCESS" -> "denied"
        else -> "error"
    }

    /** The models a query of kind [det] is searched in, within [allowed] (null = all). */
    fun modelsFor(det: LookupResult, allowed: Collection<String>?): List<String> = ModelSearch.resolveSearchModels(det, allowed)

    suspend fun loadRecords(request: RequestConfig): SearchOutcome {
        val query = request.query
        val lookup = LookupParser.parse(query)
        val fields = Collections.synchronizedList(mutableListOf<FieldValue>())
        val blockedModels = Collections.synchronizedList(mutableListOf<String>())

        // Queries shorter than two characters return an empty outcome at once, with no model
        // searched and the partial flag false.
        if ((lookup.query ?: lookup.text).length < 2) {
            return SearchOutcome(
                matchType = lookup.matchType,
                items = emptyList(),
                fields = lookup.fields,
                error = emptyList(),
                total = false,
                fcBlockedModel = emptyList(),
            )
        }

        val availableModels = ModelSearch.resolveSearchModels(lookup, request.fields)
        // A model with a non-empty context value is not searched; that value is reported as the
        // model's field entry instead.
        val requestedModels = availableModels.filter { model ->
            val contextValue = request.context[model] ?: ""
            if (contextValue != "") {
                fields.add(FieldValue(model, ModelSearch.modelLabel(model), contextValue))
            }
            contextValue == ""
        }

        val results = AtomicReferenceArray<List<ModelRecord>?>(requestedModels.size)
        val error = AtomicReference<Throwable?>(null)
        val limitPerModel = request.pageSize.coerceIn(1, MAX_PAGE)
        // SupervisorJob keeps one model's failure from cancelling its siblings. The scope is
        // cancelled in finally, so no search outlives this call.
        val scope = CoroutineScope(SupervisorJob() + request.dispatcher)
        val semaphore = Semaphore(request.retryCount.coerceIn(1, MAX_RETRY))

        // Launch order follows ModelSearch.modelNames, with unknown models last. Results keep
        // their original index: for requestedModels [x, y] where only y is listed, y launches
        // first but x is still stored at slot 0.
        val indices = requestedModels.indices.sortedBy {
            ModelSearch.modelNames.indexOf(requestedModels[it]).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE
        }
        val jobs = CopyOnWriteArrayList<Job>()
        // withTimeoutOrNull yields null on timeout, which makes finished false. Jobs still running
        // at that point are cancelled by scope.cancel().
        val finished = try { withTimeoutOrNull(request.timeoutMillis) {
            for (index in indices) {
                jobs += scope.launch {
                    val model = requestedModels[index]
                    try {
                        val records = semaphore.withPermit {
                            ModelSearch.search(request, lookup, model, limitPerModel)
                        }
                        results.set(index, records)
                    } catch (e: ApiException) {
                        if (isFatal(e)) {
                            // Only the first fatal error is kept. It is rethrown after all work
                            // stops, and any hits collected are discarded.
                            error.compareAndSet(null, e)
                        } else {
                            // A non-fatal failure counts as an empty but complete result for this
                            // model and adds a status field entry. Denied models are also listed
                            // separately.
                            val status = toCacheValue(e)
                            fields.add(FieldValue(model, ModelSearch.modelLabel(model), status))
                            if (status == "denied") {
                                blockedModels.add(model)
                            }
                            results.set(index, emptyList())
                        }
                    }
                    // Runs after each model, whether it succeeded or not, so the logger sees the
                    // hits grow as models finish.
                    deliverResults(request, lookup, results, requestedModels.size)
                }
            }
            jobs.joinAll()
        } != null } finally { scope.cancel() }

        error.get()?.let { throw it }

        val finalRecords = (0 until requestedModels.size).map { results.get(it) }
        // Incomplete when the timeout hit or some model never delivered records.
        val partial = !finished || finalRecords.any { it == null }
        // Null slots become empty lists so a partly filled array can still be merged, capped at 40
        // items.
        val items = ModelSearch.collectMatches(
            finalRecords.map { it ?: emptyList() },
            lookup,
            request.maxRecords.coerceAtMost(MAX_LIMIT),
        )

        // error carries the field entries (context values and statuses), and total carries the
        // partial flag.
        return SearchOutcome(
            matchType = lookup.matchType,
            items = items,
            fields = lookup.fields,
            error = fields.toList(),
            total = partial,
            fcBlockedModel = blockedModels.toList(),
        )
    }

    fun deliverResults(
        request: RequestConfig,
        lookup: LookupResult,
        results: AtomicReferenceArray<List<ModelRecord>?>,
        size: Int,
    ) {
        // With no logger there is nothing to deliver.
        val logger = request.logger ?: return

        // The lock makes each snapshot and callback run one at a time, so concurrent models never
        // call the logger in parallel.
        synchronized(lock) {
            val records = (0 until size).map {
                results.get(it) ?: emptyList()
            }
            val limit = request.maxRecords.coerceAtMost(MAX_LIMIT)
            val partial = ModelSearch.collectMatches(records, lookup, limit)
            if (partial.isNotEmpty()) {
                // Empty merges are not sent. An exception from the logger is swallowed so it
                // cannot fail the model's coroutine.
                runCatching { logger(partial) }
            }
        }
    }

    fun resolveLabels(
        service: SalesTeamService,
        models: ArrayList<String>,
        cache: StatusCache,
    ): LinkedHashMap<String, String> {
        // Statuses come from the in-memory StatusCache first; only models it lacks are looked up
        // further.
        val result = HashMap<String, String>()
        for (model in models) {
            cache.getStatus(model)?.let { result[model] = it }
        }

        var remaining = models.filterNot { result.containsKey(it) }
        val userKey = service.client.cacheNamespace()

        // The file cache is read only when some models remain and the client has a cache
        // namespace.
        val cached = if (remaining.isNotEmpty() && userKey != null) {
            FileCache.read(userKey, "avail", "all")?.data
        } else {
            null
        }

        if (cached != null) {
            val now = FileCache.clock.now()
            for (model in remaining) {
                // Entries take the form "status@timestamp". Values without '@' or with a
                // non-numeric timestamp are skipped. For example, "denied@1000" read at now 5000
                // is 4000 ms old and is used.
                val raw = cached.optString(model).takeIf { '@' in it } ?: continue
                val timestamp = raw.substringAfter('@', raw).toLongOrNull() ?: continue
                val status = raw.substringBefore('@', raw)
                if (now - timestamp >= AVAILABILITY_ALL_CACHE_MS) continue
                // Statuses outside this set, such as "missing" or "error", are not taken from the
                // file and are fetched again.
                if (status in setOf("", "denied")) {
                    result[model] = status
                    cache.putStatus(model, status)
                }
            }
            remaining = models.filterNot { result.containsKey(it) }
        }

        // Snapshot of the models fetched live; only these models are written back to the file.
        val tasks = remaining.toList()
        if (remaining.isNotEmpty()) {
            val installedTask: () -> Any? = app.ui3.TaskRunner(service, 3, kotlin.jvm.internal.Ref.ObjectRef<Any?>().also { it.element = remaining })
            val statusTasks: List<() -> Any?> = remaining.map { model -> app.ui3.TaskRunner(service, 4, model) }
            // Result 0 is the installed set, or null when it is unknown; result i+1 is the status
            // of remaining[i]. getOrThrow rethrows the failure of any failed task.
            val results = TaskRunner.invokeWithLimit(listOf(installedTask) + statusTasks)
            val installed = results[0].getOrThrow() as Set<*>?
            remaining.forEachIndexed { index, model ->
                if (installed != null && model !in installed) {
                    // A model absent from a known installed set is "missing", and its status task
                    // result is not read.
                    result[model] = "missing"
                    cache.putStatus(model, "missing")
                } else {
                    val status = results[index + 1].getOrThrow() as String
                    result[model] = status
                    cache.putStatus(model, status)
                }
            }
        }

        if (userKey != null && tasks.isNotEmpty()) {
            val now = FileCache.clock.now()
            // Round-tripping through a string copies the cached object, so entries for other
            // models are kept and the data that was read is left unchanged.
            val json = cached?.toString()?.let { JSONObject(it) } ?: JSONObject()
            for (model in tasks) {
                val value = result[model] ?: continue
                json.put(model, "$value@$now")
            }
            FileCache.write(userKey, "avail", "all", json)
        }

        // The returned map follows the order of models.
        return models.associateWithTo(LinkedHashMap()) { result[it] ?: "" }
    }
}

/** The kind the query was recognised as ("email", "phone", "name", ...). */
private val LookupResult.matchType: String get() = kind

/** The parts of the query that were recognised, in LookupResult's order. */
private val LookupResult.fields: List<String>
    get() = listOfNotNull(query, modelInfo?.model, code?.value, partialCode, email?.address, phone?.digits, website?.host)

/** [model]'s hits for [det]: its query built as for every model, read through the request's service. */
fun ModelSearch.search(request: RequestConfig, det: LookupResult, model: String, limit: Int): List<ModelRecord> {
    // Builds the query for this one model alone. If there is no query or no domain, the result is
    // empty and the service is not called.
    val query = _buildModelQueries(det, listOf(model), request.fieldsByModel).firstOrNull() ?: return emptyList()
    val domain = query.domain ?: return emptyList()
    val rows = request.service.searchRead(model, domain, query.fields, limit)
    // Each returned row is converted using this model's field settings from the request.
    return (0 until rows.length()).map { _toModelRecord(model, rows.getJSONObject(it), det, request.fieldsByModel[model]) }
}
