/*
 * Wraps a SalesTeamService client to load window actions and to check create access and group
 * membership, each with a second approach when the server rejects the first. The volatile fields
 * remember what worked. fallbackMode moves later loadActions calls to per-action loading, and
 * modelIndex and groupIndex record the successful variant so it is tried first next time. Errors
 * whose code or normalized code is in blockedErrors count as fatal and are rethrown rather than
 * triggering a fallback.
 */
package app.menu2

import app.calls.SalesTeamService
import app.capture.model.ApiException
import app.settings2.ServiceFactory
import app.util.jsonArray
import com.synoria.capture.assist.TextHelpers
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONArray
import org.json.JSONObject

class OdooMenuLoader(val client: SalesTeamService) {
    @Volatile
    var probeIndex = 0
    @Volatile
    var fallbackMode = false
    @Volatile
    var modelIndex = 0
    @Volatile
    var groupIndex = 0
    val blockedErrors = setOf(
        "NETWORK", "TIMEOUT", "LOGGED_OUT", "SESSION_CHANGED", "AUTH_FAILED", "AUTH_EXPIRED",
        "BAD_URL", "BAD_DB", "VERSION_UNSUPPORTED", "NOT_CONNECTED", "NOT_CONFIGURED"
    )
    val probes = listOf(
        Pair(
            "load_web_menus",
            ServiceFactory(7)
        ), Pair("load_web_menus", ServiceFactory(8)),
        Pair(
            "load_menus",
            ServiceFactory(9)
        ), Pair("load_menus", ServiceFactory(10))
    )

    fun loadActions(ids: List<Int>): ArrayList<JSONObject> {
        val results = ArrayList<JSONObject>()
        // After a batch read fails with a non-fatal error, fallbackMode stays set, and later calls
        // go straight to per-action loading.
        var useBatch = !fallbackMode
        if (useBatch) {
            try {
                // Ids are deduplicated and read in chunks of 120, each with a limit equal to its
                // size; 250 ids make requests of 120, 120 and 10.
                for (chunk in ids.distinct().chunked(120)) {
                    val actions = client.searchRead(
                        "ir.actions.act_window",
                        jsonArray(jsonArray("id", "in", JSONArray(chunk))),
                        listOf("name", "res_model", "view_mode", "context", "target"),
                        chunk.size
                    )
                    for (i in 0 until actions.length()) {
                        actions.optJSONObject(i)?.let { results.add(it) }
                    }
                }
            } catch (error: ApiException) {
                if (isFatalError(error)) {
                    throw error
                }
                useBatch = false
                fallbackMode = true
                // Results from chunks that already succeeded are discarded, so the per-action pass
                // does not add duplicates.
                results.clear()
            }
        }
        // Load actions one by one when the batch read is not permitted
        if (!useBatch) {
            var firstError: Throwable? = null
            // Five worker threads run ActionLoadTask, and shutdownNow in the finally block stops
            // them even when a failure is thrown.
            val pool = Executors.newFixedThreadPool(5)
            try {
                val futures = ids.distinct().map { pool.submit(ActionLoadTask(this, it)) }
                for (future in futures) {
                    try {
                        // Each get waits up to 120 seconds, counted from when it starts, so the
                        // total wait can be longer. Only actions typed ir.actions.act_window are
                        // kept.
                        val action = future.get(120, TimeUnit.SECONDS) as? JSONObject
                        if (action?.optString("type") == "ir.actions.act_window" && action != null) {
                            results.add(action)
                        }
                    } catch (error: ExecutionException) {
                        // Only the first failure is remembered, and the remaining futures are
                        // still collected before deciding.
                        if (firstError == null) {
                            firstError = error.cause ?: error
                        }
                    } catch (error: TimeoutException) {
                        if (firstError == null) {
                            firstError = ApiException("TIMEOUT", "")
                        }
                    }
                }
                val failure = firstError
                // A FEATURE_LOCKED ApiException is tolerated and the collected actions are
                // returned. Any other first failure, including a timeout, is thrown.
                if (failure != null && (failure !is ApiException || failure.code != "FEATURE_LOCKED")) {
                    throw failure
                }
            } finally {
                pool.shutdownNow()
            }
        }
        return results
    }

    fun checkAccess(model: String): Boolean? {
        // The remembered variant is tried first and then the other; with modelIndex 1 the order is
        // 1 then 0.
        for (i in listOf(modelIndex, 1 - modelIndex)) {
            try {
                val access = checkAccess(this, model, i)
                modelIndex = i
                return access
            } catch (error: ApiException) {
                if (isFatalError(error)) {
                    throw error
                }
                // Try the other access method if this one is missing on the server
                val method = if (i == 0) "check_access_rights" else "has_access"
                val text = TextHelpers.concatThreePlain(error.message ?: "", " ", error.detail)
                // When the error says this variant's method does not exist on the server, the
                // other variant is tried.
                if (text.contains("does not exist") && text.contains(method)) {
                    continue
                }
                // False only for ACCESS_DENIED; UNSUPPORTED_MODULE and every other normalized code
                // give null, meaning unknown.
                return if (error.normalizedCode() == "UNSUPPORTED_MODULE" || error.normalizedCode() != "ACCESS_DENIED") null else false
            }
        }
        // Reached when both methods are reported missing.
        return null
    }

    fun hasGroup(xmlid: String): Boolean? {
        for (i in listOf(groupIndex, 1 - groupIndex)) {
            try {
                // Variant 0 passes only the xmlid; variant 1 passes a list holding the current
                // user's uid before it.
                val args = if (i == 0) {
                    jsonArray(xmlid)
                } else {
                    jsonArray(jsonArray(client.client.uid), xmlid)
                }
                val result = client.callModelMethod("res.users", "has_group", args, JSONObject()) as? Boolean
                // A non-Boolean result moves on to the other variant without recording an index.
                if (result != null) {
                    groupIndex = i
                    return result
                }
            } catch (error: ApiException) {
                if (isFatalError(error)) {
                    throw error
                }
            }
        }
        return null
    }

    fun isFatalError(error: ApiException): Boolean {
        // Both the raw code and the normalized code are checked, so either form can mark an error
        // fatal.
        return error.code in blockedErrors || error.normalizedCode() in blockedErrors
    }

    companion object {
        /**
         * Variant 0 checks create rights through checkAccessRights. Variant 1 calls has_access
         * with an empty id list and create, and a non-Boolean reply gives null.
         */
        fun checkAccess(loader: OdooMenuLoader, model: String, variant: Int): Boolean? {
            return if (variant == 0) {
                loader.client.checkAccessRights(model, "create")
            } else {
                loader.client.callModelMethod(model, "has_access", jsonArray(JSONArray(), "create"), JSONObject()) as? Boolean
            }
        }
    }
}
