package app.menu

import org.json.JSONArray

/**
 * One model's search: its [model] and [label], the Odoo [domain] (null when nothing in the query
 * fits the model), the [fields] to read and the [searchValue] that ranks the hits.
 */
data class ModelQuery(
    val model: String,
    val label: String,
    val domain: JSONArray?,
    val fields: List<String>,
    val searchValue: String,
)
