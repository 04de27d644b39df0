package outbox

/** A stored file's metadata: its name, MIME type, description and size. */
internal data class StoredFile(
    val name: String,
    val mime: String?,
    val description: String,
    val size: Int)
