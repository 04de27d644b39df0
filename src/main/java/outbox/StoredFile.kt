package outbox

/** A stored file's metadata: its size, name, MIME type and description. */
data class StoredFile(
    val size: Int,
    val name: String,
    val mime: String?,
    val description: String)
