package app.util

import app.attachment.AttachmentPolicy

// Shared MIME-sniffing + name-normalization helpers. Pure (no Android deps).

object MimeUtil {

    // Lower-case file extension (the text after the last '.'), or "" when there is none.
    fun normalizeName(name: String): String =
        name.substringAfterLast('.', "").lowercase()

    // Works out a file's MIME type. Precedence: the file's own bytes (magic numbers), then
    // the caller-supplied content type (ignored when blank or generic), then the extension.
    //
    // Modern Office files (.xlsx, .docx, etc.) are ZIP archives, so the magic-number check
    // alone reports "application/zip". When the hint or the extension names a more specific
    // "officedocument" type, that type wins instead.
    fun detectMimeType(name: String, contentType: String?, bytes: ByteArray?): String {
        // Four bytes is the shortest signature checked, so shorter or null input skips sniffing
        // and relies on the hint or the extension.
        val header = bytes?.takeIf { it.size >= 4 }
        val magicFormat = when {
            header == null -> null
            header[0] == 0x89.toByte() && header[1] == 0x50.toByte() && header[2] == 0x4E.toByte() && header[3] == 0x47.toByte() -> "image/png"
            header[0] == 0xFF.toByte() && header[1] == 0xD8.toByte() && header[2] == 0xFF.toByte() -> "image/jpeg"
            header[0] == 0x47.toByte() && header[1] == 0x49.toByte() && header[2] == 0x46.toByte() -> "image/gif"
            header[0] == 0x25.toByte() && header[1] == 0x50.toByte() && header[2] == 0x44.toByte() && header[3] == 0x46.toByte() -> "application/pdf"
            // Needs more than 12 bytes because the second part of this signature sits at offsets 8
            // to 11.
            header.size > 12
                && header[0] == 0x52.toByte() && header[1] == 0x49.toByte() && header[2] == 0x46.toByte() && header[3] == 0x46.toByte()
                && header[8] == 0x57.toByte() && header[9] == 0x45.toByte() && header[10] == 0x42.toByte() && header[11] == 0x50.toByte() -> "image/webp"
            // Third byte 0x03 or 0x05 both count as a ZIP archive.
            header[0] == 0x50.toByte() && header[1] == 0x4B.toByte()
                && (header[2] == 0x03.toByte() || header[2] == 0x05.toByte()) -> "application/zip"
            else -> null
        }

        val cleanHint = contentType?.let { it.lowercase().takeIf { t -> t.isNotBlank() && t != "*/*" && t != "application/octet-stream" } }
        val extHint = AttachmentPolicy.mimeTypeMap[normalizeName(name)]

        // The hint still beats the extension here, and a plain zip hint keeps the zip result.
        return if (magicFormat == "application/zip"
                   && (cleanHint != null || extHint != null)
                   && (cleanHint ?: extHint) != "application/zip"
                   && (cleanHint ?: extHint)!!.contains("officedocument")) {
            cleanHint ?: extHint!!
        } else {
            magicFormat ?: cleanHint ?: extHint ?: "application/octet-stream"
        }
    }

    // [detectMimeType] under the name the capture payload builder calls.
    fun detect(name: String, contentType: String?, bytes: ByteArray?): String = detectMimeType(name, contentType, bytes)
}
