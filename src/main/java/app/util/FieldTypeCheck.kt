package app.util

import app.capture.model.ModelInfo
import org.json.JSONObject

/**
 * Checks each field of the model against the server's field descriptions.
 * Returns the fields missing on the server and the fields whose type or
 * relation differs from the expected one.
 */
fun validateFields(model: ModelInfo, fields: JSONObject): Pair<List<String>, List<String>> {
    val missing = mutableListOf<String>()
    val mismatch = mutableListOf<String>()
    model.fields.forEach { f ->
        if (f.id.startsWith("_")) return@forEach // ids starting with "_" are not checked
        val server = fields.optJSONObject(f.id)
        // Missing fields are reported as "label (id)".
        if (server == null) { missing.add("${f.label} (${f.id})"); return@forEach }
        // Lists the server types accepted for each field type. For example, a NUMBER field
        // accepts integer, float or monetary.
        val allowed = when (f.type) {
            app.capture.model.FieldType.CHAR, app.capture.model.FieldType.TEXT,
            app.capture.model.FieldType.PHONE, app.capture.model.FieldType.EMAIL,
            app.capture.model.FieldType.URL -> setOf("char", "text", "html")
            app.capture.model.FieldType.SELECT, app.capture.model.FieldType.SELECTION -> setOf("selection", "char")
            app.capture.model.FieldType.M2O -> setOf("many2one")
            app.capture.model.FieldType.M2M -> setOf("many2many")
            app.capture.model.FieldType.DATE -> setOf("date", "datetime")
            app.capture.model.FieldType.DATETIME -> setOf("datetime")
            app.capture.model.FieldType.CHECK, app.capture.model.FieldType.BOOL -> setOf("boolean")
            app.capture.model.FieldType.RECORD_REF -> null
            app.capture.model.FieldType.NUMBER, app.capture.model.FieldType.FLOAT -> setOf("integer", "float", "monetary")
        }
        // Record references have no allowed set, so only their presence on the server is checked.
        if (allowed == null) return@forEach
        val type = server.optString("type")
        if (type !in allowed)
            // The set is sorted so the message has a stable order, such as "expected [char, html,
            // text], found integer".
            mismatch.add("${f.label} (${f.id}): expected ${allowed.sorted()}, found $type")
        else {
            // Relational fields must point at the expected comodel.
            val expected = f.model
            val relation = server.optString("relation")
            // The relation is compared only when both sides name one, so an empty server relation
            // passes.
            if (expected != null && relation.isNotEmpty() && relation != expected)
                mismatch.add("${f.label} (${f.id}): expected links to $expected, found $relation")
        }
    }
    return missing to mismatch
}
