package app.odoo.sync

import org.json.JSONArray

/** An action entry for a record kind; [source] and [options] may be absent. */
class CtxAction(
    val kind: RecordKind,
    val source: JsonFieldMap?,
    val options: JSONArray?,
    val required: Boolean,
    val cached: Boolean,
)
