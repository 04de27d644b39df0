package app.util

import app.odoo.sync.JsonFieldMap
import org.json.JSONArray
import outbox.DraftUtils.jsonArray

/**
 * Builds a server-side domain filter that leaves out closed records, or null when the
 * record type has no known state, closed flag or stage field.
 */
object DomainFilters {

    fun buildFilter(r: JsonFieldMap): JSONArray? = when {
        // Used only when the state field maps to the name "state". The two listed values are the
        // closed states excluded.
        r.getKey("state") == "state" -> jsonArray(jsonArray("state", "not in", jsonArray("1_done", "1_canceled")))
        r.getKey("isClosed") != null -> jsonArray(jsonArray("${r.getKey("isClosed")!!}", "=", false))
        // Dotted path filters on the stage record's own is_closed flag.
        r.getKey("stage") != null -> jsonArray(jsonArray("${r.getKey("stage")!!}.is_closed", "=", false))
        else -> null
    }
}
