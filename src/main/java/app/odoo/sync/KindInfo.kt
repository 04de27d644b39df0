package app.odoo.sync

/** Whether a record kind could be searched, whether more matches exist, and why it is not available. */
data class KindInfo(
    val kind: RecordKind,
    val available: Boolean = true,
    val hasMore: Boolean = false,
    val reason: String = "",
)
