package outbox

/** The outbox entries one send takes, in queue order. */
class PendingBatch(val entries: List<OutboxEntry>) {
    val isEmpty: Boolean get() = entries.isEmpty()
}
