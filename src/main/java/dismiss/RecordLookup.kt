package dismiss

import app.capture.model.OdooClient

/** Reads the display names of [ids] of [model] in one call. */
object RecordLookup {
    /** The rows by record id, each as a map of its fields. */
    fun fetch(client: OdooClient, model: String, ids: List<Int>): Map<Int, Map<String, Any?>> {
        val rows = client.read(model, ids, listOf("display_name"))
        val out = HashMap<Int, Map<String, Any?>>()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            out[row.getInt("id")] = row.keys().asSequence().associateWith { row.opt(it) }
        }
        return out
    }
}
