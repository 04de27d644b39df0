package app.media

/**
 * A plain class, so two items are equal only when they are the same instance.
 */
class MediaItem(
    val id: String,
    val timestamp: Long,
    text: String,
    val jpeg: ByteArray,
    val sha256: String,
    val isDeleted: Boolean,
) {
    val text: String = text

    /** [sha256] and [jpeg] under the names the payload builder reads. */
    val sha: String get() = sha256
    val bytes: ByteArray get() = jpeg
}
