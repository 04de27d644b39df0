package app.rules

/**
 * Only status is required; expected defaults to null and trunk to true.
 */
data class Result(
    val status: ParseStatus,
    val display: String = "",
    val intl: String = "",
    val cc: String = "",
    val nsn: String = "",
    val expected: List<Int>? = null,
    val trunk: Boolean = true,
)
