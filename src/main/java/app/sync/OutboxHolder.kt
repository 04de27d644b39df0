package app.sync

import app.actions.ActionKind
import outbox.AppContainer
import outbox.ItemStatus
import outbox.OutboxEntry
import outbox.OutboxStore

/** The outbox of saves that wait to reach Odoo, as the capture form reads it. */
object OutboxHolder {
    /** The app's outbox; null until the app container has set it up. */
    @JvmStatic
    val current: PendingSaves?
        get() = runCatching { PendingSaves(AppContainer.outboxQueue) }.getOrNull()
}

/** A view of [store]'s entries. */
class PendingSaves(private val store: OutboxStore) {

    /** [enabled]: whether saves are kept in the outbox; this app has no switch that turns it off. */
    class Status(val enabled: Boolean)

    fun status(): Status = Status(true)

    /** The entries still to send, oldest first; with [withAttention] also those that need the user. */
    fun pending(withAttention: Boolean): List<PendingSave> = store.all()
        .filter { it.status == ItemStatus.WAITING || (withAttention && it.status == ItemStatus.ATTENTION) }
        .map { PendingSave(it) }
}

/** One waiting save: what it does and where it came from ([entry]), and the draft it was saved from. */
class PendingSave(val item: OutboxEntry) {
    /** [kind] new record or update; [source] how it was captured (the entry's "captured by"). */
    class Entry(val kind: ActionKind, val source: String)

    val entry: Entry
        get() = Entry(if (item.target == null) ActionKind.NEW_RECORD else ActionKind.UPDATE_RECORD, item.source.capturedBy)

    val draftId: String? get() = item.cleanup?.draftId
}
