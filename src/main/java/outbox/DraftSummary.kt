package outbox

/** A draft's lightweight summary row (no form values). */
internal class DraftSummary(
    val id: String, val typeId: String, val text: String?, val timestamp: Long,
    val pinned: Boolean, val sortOrder: Int)
