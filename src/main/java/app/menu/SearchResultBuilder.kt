package app.menu

import org.json.JSONObject

/** A model that could not be searched, with its label and status: the same row as [FieldValue]. */
typealias ModelError = FieldValue

/**
 * One model's search as PageLoader runs it: the record [ids] the query names outright (null when
 * it names none, so the loader name-searches [text]), and the [fields] to read.
 */
class SourceSearch(val model: String, val ids: List<Int>?, val fields: List<String>, val text: String)

/** PageLoader's names for ModelSearch's query and record builders. */
object SearchResultBuilder {
    /** One [SourceSearch] per model of [models] that [det] fits, with its fields checked against [details]. */
    fun buildSearchResults(det: LookupResult, models: List<String>, details: Map<String, JSONObject?>): List<SourceSearch> {
        // A reference typed as a bare record id ("#12") names that record.
        val ids = det.modelInfo?.model?.removePrefix("#")?.toIntOrNull()?.let { listOf(it) }
        val fields = details.filterValues { it != null }.mapValues { it.value!! }
        return ModelSearch._buildModelQueries(det, models, fields).map { SourceSearch(it.model, ids, it.fields, it.searchValue) }
    }

    fun toEntry(model: String, record: JSONObject, det: LookupResult, details: JSONObject?): ModelRecord =
        ModelSearch._toModelRecord(model, record, det, details)

    fun displayName(model: String): String = ModelSearch._getModelLabel(model)
}
