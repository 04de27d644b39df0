package app.odoo.model

/** The user's locale — the display format for dates, times and numbers. */
data class Lang(
    val code: String,
    val dateFormat: String,
    val timeFormat: String,
    val decimalPoint: String,
    val thousandsSep: String,
    val grouping: List<Int>,
) {
    companion object {
        /**
         * Fallback when no language is loaded: US formats, groups of three repeated.
         */
        val DEFAULT = Lang("en_US", "%m/%d/%Y", "%H:%M:%S", ".", ",", listOf(3, 0))
    }
}
