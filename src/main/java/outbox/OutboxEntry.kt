/*
 * Holds one queued save request as an immutable value carrying its payload, target, stored files
 * and delivery state. resolveType looks up the model for typeId through OdooModels. copyWith
 * rebuilds an entry with only the chosen delivery fields replaced.
 */
package outbox

import app.capture.model.FollowUp
import app.capture.model.ModelInfo
import app.capture.model.OdooModels
import app.capture.model.SaveOptions
import app.capture.model.SourceInfo
import app.capture.model.TargetRef

/** One durable save request. */
data class OutboxEntry(
    val id: String,
    val planId: String,
    val typeId: String,
    val title: String?,
    val values: Map<String, Any?>,
    val source: SourceInfo,
    val followUp: FollowUp?,
    val hasShot: Boolean,
    val enqueuedAt: Long,
    val seq: Long,
    val attempts: Int,
    val nextAttemptAt: Long,
    val status: ItemStatus,
    val lastError: String?,
    val resultModel: String?,
    val resultId: Int,
    val completedAt: Long,
    val options: SaveOptions,
    val mode: String,
    val target: TargetRef?,
    val updateKeys: List<String>?,
    val noteText: String?,
    val files: List<StoredFile>,
    val background: Boolean,
    val cleanup: BgCleanup?,
) {
    /** Looks up the model description for [typeId]. */
    fun resolveType(): ModelInfo = OdooModels.findModel(typeId)

    companion object {
        /** The compiled copy(...) form for fields 10 to 17 (attempts .. options): a set [mask] bit keeps that field of [entry]. */
        @JvmStatic
        fun copyWith(entry: OutboxEntry, attempts: Int, nextAttemptAt: Long, status: ItemStatus?, lastError: String?, resultModel: String?, resultId: Int, completedAt: Long, options: SaveOptions?, mask: Int): OutboxEntry {
            // Bit n of mask names the field at position n, counting from id as 0, so bit 10 is
            // attempts and bit 17 is options. Other bits are ignored. For example, mask 0x3000
            // sets bits 12 and 13, which keeps status and lastError.
            fun keep(bit: Int) = mask and (1 shl bit) != 0
            // When a bit is clear, a null status or options falls back to the entry's own value. A
            // null lastError or resultModel is stored as given, which clears that field.
            return entry.copy(
                attempts = if (keep(10)) entry.attempts else attempts,
                nextAttemptAt = if (keep(11)) entry.nextAttemptAt else nextAttemptAt,
                status = if (keep(12)) entry.status else status ?: entry.status,
                lastError = if (keep(13)) entry.lastError else lastError,
                resultModel = if (keep(14)) entry.resultModel else resultModel,
                resultId = if (keep(15)) entry.resultId else resultId,
                completedAt = if (keep(16)) entry.completedAt else completedAt,
                options = if (keep(17)) entry.options else options ?: entry.options,
            )
        }
    }
}
