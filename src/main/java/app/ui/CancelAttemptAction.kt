/*
 * Two callbacks, chosen by kind, either finish or undo the cancelling of one outbox entry. Both
 * hold the same boolean holder. Once the undo branch sets it, the finishing branch does nothing.
 */
package app.ui

import kotlin.jvm.internal.Ref
import outbox.ItemStatus
import outbox.OutboxEntry

class CancelAttemptAction(
    val cancelledFlag: Ref.BooleanRef,
    val owner: PendingSavesView,
    val entry: OutboxEntry,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        if (kind == 0) {
            val outbox = owner.outbox
            // The discard runs only if the undo branch has not already set the shared flag on this
            // holder.
            if (!cancelledFlag.element) {
                outbox.discardIfCancelled(entry.id)
                owner.host.setTitle("Cancelled. If an earlier attempt reached Odoo, the record may already exist there.")
            }
        } else {
            // The flag is set before the restore, so a later kind-0 run that uses the same holder
            // skips the discard.
            cancelledFlag.element = true
            val outbox = owner.outbox
            val id = entry.id
            synchronized(outbox.lock) {
                // Restore the status the entry had before it was cancelled.
                val previous = outbox.previousStatuses.remove(id)
                if (previous != null) {
                    val entries = outbox.loadEntries()
                    // Only a CANCELLED entry with this id is restored. If none is found, nothing
                    // is saved.
                    val index = entries.indexOfFirst { it.id == id && it.status == ItemStatus.CANCELLED }
                    if (index >= 0) {
                        entries[index] = entries[index].copy(status = previous)
                        outbox.saveEntries(entries)
                    }
                }
            }
            owner.retryAll()
        }
    }
}
