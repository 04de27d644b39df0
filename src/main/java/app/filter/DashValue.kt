package app.filter

/**
 * One resolved number for a card slot. [text] is its displayed form (the whole number by default);
 * [filter] is the list a tap opens, or null when there is none.
 */
data class DashValue(
    val label: String,
    val value: Double,
    val text: String = value.toLong().toString(),
    val tone: Int = 0,
    val filter: ListFilter? = null
)
