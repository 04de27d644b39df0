package app.ui

/** Count lines of the pending-saves page. */
internal object Strings {
    /** [count] followed by [suffix]: "3 saved to Odoo.", "1 saved to Odoo.". */
    fun plural(count: Int, suffix: String): String = "$count$suffix"
}
