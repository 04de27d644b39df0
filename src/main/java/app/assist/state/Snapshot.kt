package app.assist.state

/** One capture as CaptureLog reports it: counts and masked values only. `at` 0 means none yet; `ocrChars` -1 means OCR did not run. */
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
    val ocrChars: Int = -1,
    val ocrProfile: Boolean = false,
    val ocrPhones: Int = 0,
    val ocrNameLen: Int = 0,
    val formPhone: Int = 0,
    val formPhoneLast4: String = "",
    val formName: Int = 0,
    val formEmails: Int = 0,
)
