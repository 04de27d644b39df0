package app.media

// One or more items merged into a single payload, plus the original parts and tags.
class MergedPayload(
  val data: ByteArray?,
  val parts: ArrayList<app.capture.model.Attachment>,
  val tags: ArrayList<GrantInfo>,
  label: String?,
  mergedText: String, val timestamp: Long,
)
