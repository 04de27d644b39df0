/*
 * Supplies the always-blocked extensions and a small extension-to-mime table, and picks the
 * effective mime type of a file, which AppSettings.validateAttachment checks against the allowed
 * list.
 */
package app.form

internal object MimeTypes {
    /** File types that are always rejected. */
    val BLOCKED_EXTENSIONS: Set<String> = setOf("exe", "bat", "cmd", "com", "scr", "js", "vbs", "msi", "dll", "jar", "sh", "ps1", "html", "htm", "svg")

    val MIME_BY_EXTENSION: Map<String, String> = mapOf(
        "pdf" to "application/pdf",
        "png" to "image/png",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "txt" to "text/plain",
        "csv" to "text/csv",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "wav" to "audio/wav",
        "m4a" to "audio/mp4",
    )

    /** The effective mime type: the given one, or else the one known for the file extension. */
    fun resolveMimeType(fileName: String, mimeType: String?): String {
        val lower = (mimeType ?: "").lowercase(java.util.Locale.ROOT).trim()
        // application/octet-stream counts as unknown and falls through to the extension lookup.
        if (lower.isNotEmpty() && lower != "application/octet-stream") return lower
        val ext = fileName.substringAfterLast('.', "").lowercase(java.util.Locale.ROOT)
        // Example: "scan.PDF" with no type gives application/pdf; an unknown extension returns the
        // trimmed input, which may be empty.
        return MIME_BY_EXTENSION.get(ext) ?: lower
    }
}
