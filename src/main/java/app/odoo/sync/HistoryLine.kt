package app.odoo.sync

/** One past interaction. */
internal data class HistoryLine(
    val kind: ActivityKind,
    val text: String,
    val who: String,
    val date: String,
    val files: List<ChatterFile>,
    val messageId: Int,
)
