package app.capture.model

// What is saved onto the record along with a capture.
data class SaveOptions(
    val includeSource: Boolean = true,
    val includeUrl: Boolean = true,
    val includeDetails: Boolean = true,
    val embedScreenshot: Boolean = true,
    val logNote: Boolean = false,
    val expectCompanyId: Int? = null,
    val maxOriginalChars: Int = 4000,
    val logOriginal: Boolean = false,
)
