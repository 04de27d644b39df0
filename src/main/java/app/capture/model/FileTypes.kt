/*
 * Classifies file names by their lower-cased extension: checkAllowed rejects names whose extension
 * is in blockedExtensions, and mimeTypeFor maps known extensions to a MIME type string.
 */
package app.capture.model

/** File-type validation and MIME mapping. */
object FileTypes {

    /**
     * Text after the last dot, lower-cased; "Report.PDF" gives "pdf", "a.tar.gz" gives "gz", and a
     * name without a dot gives an empty string.
     */
    fun extensionOf(name: String): String =
        name.substringAfterLast('.', "").lowercase()

    val blockedExtensions: Set<String> = setOf(
        "exe", "bat", "cmd", "com", "scr", "js", "vbs", "msi", "dll",
        "jar", "sh", "ps1", "html", "htm", "svg",
    )

    val allowedMimeTypes: List<String> = listOf(
        "application/pdf",
        "image/*",
        "text/plain", "text/csv",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    )

    /** Returns an error message if the file type is not allowed, else null. */
    fun checkAllowed(name: String): String? {
        // Only the blocked set is consulted here, so any extension not listed, including an empty
        // one, passes with null.
        val ext = extensionOf(name)
        if (ext in blockedExtensions) return "$name: file type .$ext is not allowed."
        return null
    }

    /**
     * Unlisted extensions fall back to application/octet-stream.
     */
    fun mimeTypeFor(name: String): String = when (extensionOf(name)) {
        "pdf" -> "application/pdf"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "heic" -> "image/heic"
        "txt", "log" -> "text/plain"
        "csv" -> "text/csv"
        "doc" -> "application/msword"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "xls" -> "application/vnd.ms-excel"
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        "zip" -> "application/zip"
        else -> "application/octet-stream"
    }
}
