/*
 * Describes one planned capture of a record and how it is saved, with read-only aliases that let
 * the save review use its own names for the same data.
 */
package app.capture.model

import org.json.JSONObject

class CapturePlan(
    val planId: String,
    val type: ModelInfo,
    val values: Map<String, Any?>,
    val source: SourceInfo,
    val data: ByteArray?,
    val followUp: FollowUp?,
    val mode: CaptureMode2 = CaptureMode2.AUTO,
    val target: TargetRef? = null,
    val updateKeys: Set<String>? = null,
    val files: List<Attachment> = emptyList(),
    val note: String? = null,
    val options: SaveOptions = SaveOptions(includeSource = true, includeUrl = true, includeDetails = true, embedScreenshot = true),
    val extra: JSONObject? = null,
)

// The save review's names for the plan's parts (SaveReviewCoroutine).
val CapturePlan.screenshot: ByteArray? get() = data
val CapturePlan.model: ModelInfo get() = type
/**
 * Null passes through unchanged; it is not turned into an empty set.
 */
val CapturePlan.tickedFields: Set<String>? get() = updateKeys
val CapturePlan.attachments: List<Attachment> get() = files
