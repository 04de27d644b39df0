package app.odoo.sync

/** One agenda row. */
data class AgendaItem(
    val key: String,
    val source: RecordKind,
    val title: String,
    val subtitle: String,
    val model: String,
    val id: Int,
    val recordModel: String,
    val recordId: Int,
    val priority: Int,
    val bucket: DeadlineBucket,
    val due: Due?,
    val countdown: String,
    val stage: String,
    val assignee: String,
    val companyId: Int,
    val companyName: String,
    val actions: Set<ActivityAction>,
    val partnerName: String,
)
