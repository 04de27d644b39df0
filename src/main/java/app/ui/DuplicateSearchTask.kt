package app.ui

import app.capture.model.SearchDebouncer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * SearchDebouncer's search [generation]: waits out the debounce delay, then reads the records of
 * the session's model that share a typed value of [expected] (any of its fields, case-insensitive)
 * and hands the outcome to the debouncer's mapper unless a newer search has started.
 */
internal fun OdooRemovalTask(
    debouncer: SearchDebouncer,
    generation: Int,
    expected: Map<String, Any?>,
): suspend CoroutineScope.() -> Unit = {
    delay(debouncer.delayMs)
    val session = debouncer.session
    val terms = session.fields.mapNotNull { f ->
        (expected[f] as? String)?.trim()?.takeIf { it.isNotEmpty() }?.let { JSONArray().put(f).put("=ilike").put(it) }
    }
    val domain = JSONArray()
    repeat(terms.size - 1) { domain.put("|") }
    terms.forEach { domain.put(it) }
    val found = if (terms.isEmpty()) Result.success(JSONArray()) else withContext(debouncer.dispatcher) {
        runCatching { debouncer.api.searchRead(session.model, domain, session.fields, 5) }
    }
    if (generation == debouncer.generation) debouncer.mapper(found)
}
