package app.odoo.sync

/** A selectable stage. */
data class StageOption(
    val id: Int,
    val name: String,
    val current: Boolean,
    val folded: Boolean,
    val won: Boolean,
    val requirements: String,
) {
    /** A closing stage (won, or folded like Lost and Cancelled): moving there takes a second tap. */
    val terminal: Boolean get() = won || folded
}
