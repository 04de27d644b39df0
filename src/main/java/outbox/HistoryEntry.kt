/*
 * Plain holder for one history record that HistoryStore saves and loads.
 */
package outbox

class HistoryEntry(
    val co: Int,
    val time: Long,
    val type: String,
    val title: String,
    val status: String,
    val url: String?,
    val detail: String
) {
    /** The company id the record was saved under. */
    val companies: Int get() = co
}
