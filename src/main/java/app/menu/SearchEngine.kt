package app.menu

import app.calls.SalesTeamService
import org.json.JSONArray
import org.json.JSONObject

/** The search a SearchPage runs is the one SearchRepository drives. */
typealias SearchRequest = RequestConfig

/** The fields_get attributes ModelSearch reads: a field's type and its selection labels. */
val DefaultFields: List<String> = listOf("type", "selection")

object SearchEngine {
    /**
     * fields_get of each of [models] with [attributes]; a model that does not answer is left out,
     * and ModelSearch then reads it without field checks.
     */
    fun fieldMaps(service: SalesTeamService, models: List<String>, attributes: List<String>): Map<String, JSONObject> {
        val byModel = LinkedHashMap<String, JSONObject>()
        for (model in models) {
            val info = runCatching {
                service.callModelMethod(model, "fields_get", JSONArray(), JSONObject().put("attributes", JSONArray(attributes)))
            }.getOrNull() as? JSONObject
            if (info != null) byModel[model] = info
        }
        return byModel
    }

    suspend fun run(request: SearchRequest): SearchOutcome = SearchRepository.loadRecords(request)
}
