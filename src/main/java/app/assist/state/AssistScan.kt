/*
 * Flat diagnostic record of one assist scan, holding counts and masked values from screen text,
 * OCR and form parsing.
 */
package app.assist.state

/**
 * ocrChars defaults to -1, unlike the zero defaults of the other counts, so a default record
 * differs from an OCR pass that found no characters.
 */
data class Snapshot(
    val at: Long = 0L,
    val path: String = "",
    val result: String = "",
    val nodes: Int = 0,
    val lines: Int = 0,
    val shot: Boolean = false,
    val app: String = "",
    val screen: String = "",
    val chatUnverified: Boolean = false,
    val phoneRule: String = "",
    val phoneLast4: String = "",
    val phones: Int = 0,
    val nameRule: String = "",
    val nameLen: Int = 0,
    // OCR / form diagnostics
    val ocrChars: Int = -1,
    val ocrProfile: Boolean = false,
    val ocrPhones: Int = 0,
    val ocrNameLen: Int = 0,
    val formPhoneLast4: String = "",
    val formPhone: Int = 0,
    val formName: Int = 0,
    val formEmails: Int = 0,
)
