package app.form

/**
 * maxMb counts units of 1,048,576 bytes, capped at 25 MB by AppSettings.
 */
internal data class AttachmentLimits(val maxMb: Int, val allowedMime: List<String>,
                                     val extraBlockedExt: List<String>)
