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
