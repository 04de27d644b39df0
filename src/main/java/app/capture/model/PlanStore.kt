/*
 * Persists named maps of ChoiceValue entries as one JSON object in plans.json, rereading and
 * rewriting the whole file on each call.
 */
package app.capture.model

import app.util.TaskJsonParser
import java.io.File
import java.util.LinkedHashMap
import org.json.JSONObject

/**
 * File-backed store of per-input plans, capped at [MAX_ENTRIES] entries
 * (the oldest keys are evicted first). An entry may carry an "_identity"
 * marker, which is kept when the plan is saved without a new one.
 */
class PlanStore(dir: File) {
    private val file = File(dir, "plans.json")

    @Synchronized
    fun loadPlan(planId: String): LinkedHashMap<String, ChoiceValue> {
        val all = readAll()
        val obj = all.optJSONObject(planId) ?: return LinkedHashMap()
        val result = LinkedHashMap<String, ChoiceValue>()
        // Keys starting with an underscore, such as _identity, are markers and are not returned as
        // items.
        obj.keys().asSequence().filter { !it.startsWith("_") }.forEach { key ->
            result[key] = TaskJsonParser.fromJson(obj.getJSONObject(key))
        }
        return LinkedHashMap(result)
    }

    @Synchronized
    fun savePlan(planId: String, identity: String?, items: LinkedHashMap<String, ChoiceValue>) {
        val all = readAll()
        val existing = all.optJSONObject(planId)
        // A null identity keeps the stored non-empty marker; the item set itself is fully
        // replaced.
        val resolvedIdentity = identity ?: existing?.optString("_identity")?.takeIf { it.isNotEmpty() }
        val obj = JSONObject()
        for ((k, v) in items) obj.put(k, v.toJsonValue())
        if (resolvedIdentity != null) obj.put("_identity", resolvedIdentity)
        all.put(planId, obj)
        // Removes the first keys in the object's iteration order until MAX_ENTRIES remain; 41
        // entries drop exactly one.
        if (all.length() > MAX_ENTRIES) {
            val keys = all.keys().asSequence().toList()
            keys.take(all.length() - MAX_ENTRIES).forEach { all.remove(it) }
        }
        file.writeText(all.toString(), Charsets.UTF_8)
    }

    @Synchronized
    fun readAll(): JSONObject = runCatching { JSONObject(file.readText(Charsets.UTF_8)) }
        .getOrDefault(JSONObject())

    private companion object {
        const val MAX_ENTRIES = 40
    }
}
