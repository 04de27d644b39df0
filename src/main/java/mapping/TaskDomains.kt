package mapping

import app.odoo.sync.JsonFieldMap
import org.json.JSONArray

/** Domain terms for project tasks. */
object TaskDomains {
    /**
     * Open tasks only: is_closed false where the model has it, else a state that is not done or
     * cancelled (Odoo 17 task states); null when the schema maps neither.
     */
    @JvmStatic
    fun open(schema: JsonFieldMap): JSONArray? {
        val closed = schema.getKey("isClosed")
        if (closed != null) return JSONArray().put(JSONArray().put(closed).put("=").put(false))
        val state = schema.getKey("state")
        if (state == "state") {
            return JSONArray().put(JSONArray().put(state).put("not in").put(JSONArray().put("1_done").put("1_canceled")))
        }
        return null
    }
}
