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
}
