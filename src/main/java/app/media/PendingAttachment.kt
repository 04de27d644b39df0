package app.media

// An attachment's identity, metadata and optional inline data; [createdAt] is the file's own
// time, [modifiedAt] when it joined the capture (0 until then).
data class PendingAttachment(
  val id: String = "",
  val name: String,
  val mime: String,
  val size: Long,
  val source: PickKind,
  val path: String? = null,
  val data: ByteArray? = null,
  val createdAt: Long = 0L,
  val modifiedAt: Long = 0L,
  val hash: String? = null,
) {
  /** Where the file is read from (its [path], a content URI or file path); empty when held in memory. */
  val uri: android.net.Uri get() = android.net.Uri.parse(path.orEmpty())

  // Same entry with [h] as its hash.
  fun withHash(h: String): PendingAttachment =
    PendingAttachment(id, name, mime, size, source, path, data, createdAt, modifiedAt, h)

  /** [data], [hash] and [withHash] under the names the capture payload builder reads. */
  val bytes: ByteArray? get() = data
  val sha: String? get() = hash
  fun withSha(h: String): PendingAttachment = withHash(h)
}
