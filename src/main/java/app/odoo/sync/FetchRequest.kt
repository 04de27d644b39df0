package app.odoo.sync

import org.json.JSONArray

/** Inputs for reading a page of records of one kind. */
internal class FetchRequest(
    val kind: RecordKind,
    val scope: JsonFieldMap?,
    val fields: JSONArray?,
    val includeInactive: Boolean,
)
