package app.rules

/**
 * Only status is required; expected defaults to null, and had00 (a 0 was dropped after the
 * country code) to false.
 */
data class ParseResult(
    val status: PhoneStatus,
    val display: String = "",
    val intl: String = "",
    val cc: String = "",
    val nsn: String = "",
    val expected: List<Int>? = null,
    val had00: Boolean = false,
)
