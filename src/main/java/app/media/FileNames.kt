package app.media

import app.attachment.AttachmentPolicy
import app.util.MimeUtil
import java.time.format.DateTimeFormatter
import java.util.Locale

/** File names of attachments: the stamp in screenshot names and names made safe to send. */
object FileNames {
    /** The time stamp in screenshot file names, e.g. 20261216-104512. */
    @JvmField val stampFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT)

    /**
     * [name] as a file name Odoo can store: path separators, control and reserved characters
     * become '_', leading and trailing dots and blanks go, and a name without an extension gets
     * the one [mime] has in AttachmentPolicy; nothing left gives "file".
     */
    fun normalizedName(name: String, mime: String): String {
        val base = name.trim().map { if (it.isISOControl() || it in "/\\:*?\"<>|") '_' else it }
            .joinToString("").trim('.', ' ').ifEmpty { "file" }
        if (MimeUtil.normalizeName(base).isNotEmpty()) return base
        val ext = AttachmentPolicy.mimeTypeMap.entries.firstOrNull { it.value == mime }?.key ?: return base
        return "$base.$ext"
    }
}
