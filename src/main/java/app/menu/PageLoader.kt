/*
 * Loads one model's search entries into its slot of a shared results array, and the finally block
 * releases a permit of the semaphore on every exit. It checks a shared fatal error first, builds
 * the model's search from optional details, and reads records by id. If there are no ids, or the
 * read fails with an "error" status, it runs a name search instead. It stores the list, counts a
 * hit and publishes progress. The first fatal error is kept for all loaders, so later loaders skip
 * their work. Other failures are added to errors and leave an empty list in the slot.
 */
package app.menu

import app.capture.model.ApiException
import org.json.JSONObject
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Loads the search results of one [model] into [results] at [index].
 * One permit of [permits] is released when loading ends, whatever the outcome.
 */
class PageLoader(
    private val fatalError: AtomicReference<Throwable?>,
    private val results: AtomicReferenceArray<List<Any?>?>,
    private val index: Int,
    private val config: RequestConfig,
    private val model: String,
    private val lookup: LookupResult,
    private val limit: Int,
    private val missingModels: MutableList<String>,
    private val allModels: ArrayList<*>,
    private val errors: MutableList<ModelError>,
    private val permits: kotlinx.coroutines.sync.Semaphore
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    /**
     * Passes the loader straight to load, so it can run as a coroutine block. The scope is not
     * used.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = load()

    suspend fun load() {
        try {
            // Another model already failed fatally: skip this one
            if (fatalError.get() != null) {
                results.set(index, emptyList())
                return
            }
            try {
                // A non-fatal "error" value only means the details are unavailable
                val details: JSONObject? = try {
                    // With no provider, details are null.
                    config.detailsProvider?.invoke(model) as JSONObject?
                } catch (ex: ApiException) {
                    // Fatal errors, and statuses other than "error", go on to the outer handler.
                    // Only "error" leaves the details null.
                    if (SearchRepository.isFatal(ex) || SearchRepository.toCacheValue(ex) != "error") {
                        throw ex
                    }
                    null
                }
                // Only one model is passed in, so first() is that model's search.
                val search = SearchResultBuilder.buildSearchResults(
                    lookup,
                    listOf(model),
                    mapOf(model to details)
                ).first() as SourceSearch
                val ids = search.ids
                var entries: List<Any?>? = null
                if (ids != null) {
                    try {
                        // At most limit ids are read: with limit 5 and 12 ids, only the first 5
                        // are read.
                        val records = config.store.client.read(model, ids.take(limit), search.fields)
                        entries = (0 until records.length()).map {
                            SearchResultBuilder.toEntry(model, records.getJSONObject(it), lookup, details)
                        }
                    } catch (ex: ApiException) {
                        if (SearchRepository.isFatal(ex) || SearchRepository.toCacheValue(ex) != "error") {
                            throw ex
                        }
                        // entries stays null here, so the name search below runs.
                        missingModels.add(model)
                    }
                } else {
                    missingModels.add(model)
                }
                // Fall back to a name search when the records could not be read
                val found = entries ?: run {
                    // The query is cut to 100 characters.
                    val query = search.text.take(100)
                    // Only pairs with an id above zero become entries.
                    config.store.nameSearch(limit, model, query, false)
                        .filter { it.first > 0 }
                        .map { (id, name) ->
                            SearchResultBuilder.toEntry(
                                model,
                                JSONObject().put("id", id).put("display_name", name),
                                lookup,
                                null
                            )
                        }
                }
                results.set(index, found)
                if (found.isNotEmpty()) {
                    // The count starts at 1 on a model's first hit and then goes up by one.
                    SearchRepository.hitCounts.merge(model, 1) { count, increment -> count + increment }
                }
                // Progress is published after this slot is set, so it includes this model.
                SearchRepository.publishProgress(config, lookup, results, allModels.size)
            } catch (ex: ApiException) {
                if (SearchRepository.isFatal(ex)) {
                    // compareAndSet keeps only the first fatal error. Loaders that start later see
                    // it and skip.
                    fatalError.compareAndSet(null, ex)
                    results.set(index, emptyList())
                    return
                }
                val status = SearchRepository.toCacheValue(ex)
                if (status != "error") {
                    // runCatching stops a failing callback from blocking the error record below.
                    runCatching { config.onError?.invoke(model, status) }
                }
                errors.add(ModelError(model, SearchResultBuilder.displayName(model), status))
                results.set(index, emptyList())
            } catch (ex: Exception) {
                errors.add(ModelError(model, SearchResultBuilder.displayName(model), "error"))
                results.set(index, emptyList())
            }
        } finally {
            // The permit is released even on an early return or an exception.
            permits.release()
        }
    }
}
