/*
 * Flat diagnostic record of one assist scan, holding counts and masked values from screen text,
 * OCR and form parsing.
 */
package app.assist.state

/**
 * ocrChars defaults to -1, unlike the zero defaults of the other counts, so a default record
 * differs from an OCR pass that found no characters.
 */
data class Data(
    val at: Long = 0L,
    val path: String = "",
    val assistKind: String = "",
    val textNodes: Int = 0,
    val lines: Int = 0,
    val screenshot: Boolean = false,
    val app: String = "",
    val screenKind: String = "",
    val unverifiedChat: Boolean = false,
    val phoneRule: String = "",
    val phoneMasked: String = "",
    val phoneCount: Int = 0,
    val nameRule: String = "",
    val nameLen: Int = 0,
    // OCR / form diagnostics
    val ocrChars: Int = -1,
    val ocrProfile: Boolean = false,
    val ocrPhones: Int = 0,
    val ocrNameLen: Int = 0,
    val formPhoneMasked: String = "",
    val formPhones: Int = 0,
    val formNameLen: Int = 0,
    val formEmails: Int = 0,
)
