package app.calls

import app.attachment.SharedFile
import app.util.MimeUtil

/** MIME type resolution for shared audio attachments. */
object MimeTypes {
    @JvmField
    val audioMimeTypes = mapOf(
        "3gp" to "audio/3gpp",
        "aac" to "audio/aac",
        "amr" to "audio/amr",
        "awb" to "audio/amr-wb",
        "flac" to "audio/flac",
        "m4a" to "audio/mp4",
        "mp3" to "audio/mpeg",
        "ogg" to "audio/ogg",
        "opus" to "audio/ogg",
        "wav" to "audio/wav",
    )

    /**
     * Resolves the file's MIME type from its name, declared type and bytes; unknown or generic audio
     * types fall back to the file extension. Returns null for empty files and types it won't accept.
     */
    @JvmStatic
    fun resolveMimeType(file: SharedFile): SharedFile? {
        // Null or zero-length content is rejected before any detection runs.
        val bytes = file.bytes?.takeIf { it.isNotEmpty() } ?: return null
        val mime = MimeUtil.detectMimeType(file.name, file.mimeType, bytes)
            .trim()
            .lowercase()
        // "audio/mp4" gives "mp4". A value without a slash is its own subtype.
        val subtype = mime.substringAfter('/', mime)

        val allowed = when {
            mime.startsWith("audio/") && subtype.isNotBlank() && subtype != "*" -> mime
            mime == "audio/*" -> audioExtensionMimeType(file.name)
            mime.isNotEmpty() && mime != "application/octet-stream" -> null
            else -> audioExtensionMimeType(file.name)
        } ?: return null

        // The size always comes from the bytes, not from the incoming file.
        return SharedFile(file.name, allowed, bytes.size.toLong(), bytes)
    }

    private fun audioExtensionMimeType(name: String): String? =
        name.substringAfterLast('.', "").lowercase().let { audioMimeTypes[it] }
}
