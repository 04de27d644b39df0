package app.ui

import app.capture.model.SessionManager
import org.json.JSONArray

/** The setup's Odoo calls: [method] of [model] with the JSON argument list [payload]. */
object SetupCommands {
    /** The call's result as a list (a single value as a one-item list), or its failure. */
    fun run(model: String, method: String, payload: String): Result<List<Any?>> = runCatching {
        val result = SessionManager.client().executeKw(model, method, JSONArray(payload.ifBlank { "[]" }))
        if (result is JSONArray) List(result.length()) { result.opt(it) } else listOfNotNull(result)
    }
}
