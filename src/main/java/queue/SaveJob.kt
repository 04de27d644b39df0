package queue

import app.capture.model.FollowUp
import outbox.OutboxEntry

/** One save in the queue: its outbox [entry]. */
class SaveJob(val entry: OutboxEntry) {
    val id: String get() = entry.id
    val background: Boolean get() = entry.background
    val title: String get() = entry.title ?: ""
    val kind: String get() = entry.typeId
    val recordId: Int get() = entry.resultId
    val followUp: FollowUp? get() = entry.followUp
    val state: JobState get() = entry.status

    /** The saved record: its id and the label of its type. */
    fun record(): Record = Record(entry.resultId, entry.resolveType().label)

    class Record(val id: Int, val name: String)
}
