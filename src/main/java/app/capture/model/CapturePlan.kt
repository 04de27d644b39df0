package app.capture.model

import org.json.JSONObject

class CapturePlan(
    val planId: String,
    val type: ModelInfo,
    val values: Map<String, Any?>,
    val source: SourceInfo,
    val data: ByteArray?,
    val target: FollowUp?,
    val mode: CaptureMode2 = CaptureMode2.AUTO,
    val channel: TargetRef? = null,
    val tags: Set<String>? = null,
    val files: List<String> = emptyList(),
    val note: String? = null,
    val options: SaveOptions = SaveOptions(includeSource = true, includeUrl = true, includeDetails = true, embedScreenshot = true),
    val extra: JSONObject? = null,
)
