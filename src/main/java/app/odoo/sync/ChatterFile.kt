package app.odoo.sync

import java.util.Locale

/** An attachment on a chatter message. */
data class ChatterFile(
    val id: Int,
    val name: String,
    val mimetype: String?,
    val size: Long,
    val url: String,
) {
    /** The ir.attachment id ([id]), as the attachment's /web/content link names it. */
    val attachmentId: Int get() = id

    /** "240 KB" / "1.4 MB" / "" when no size is known. */
    fun formatSize(): String = when {
        size <= 0 -> ""
        size < 1024 -> "$size B"
        // Integer division truncates, so 1536 gives "1 KB"; 1572864 gives "1.5 MB", with a dot
        // because of Locale.US.
        size < 1024 * 1024 -> "${size / 1024} KB"
        else -> String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0))
    }
}
