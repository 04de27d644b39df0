package app.odoo.sync

import org.json.JSONArray

/** The records of one kind linked to the matched partners: its schema, the rows, whether more exist, whether the read failed. */
class CtxAction(
    val kind: RecordKind,
    val schema: JsonFieldMap,
    val rows: JSONArray,
    val hasMore: Boolean,
    val failed: Boolean,
)
