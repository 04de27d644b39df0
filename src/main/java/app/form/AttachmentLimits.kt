package app.form

/**
 * maxMb counts units of 1,048,576 bytes, capped at 25 MB by AppSettings; min is the lower size
 * limit in the same units.
 */
data class AttachmentLimits(val maxMb: Int = 5, val allowedMime: List<String> = emptyList(),
                            val extraBlockedExt: List<String> = emptyList(), val min: Int = 1)
