package app.odoo.sync

/** A selectable stage. */
data class StageOption(
    val id: Int,
    val name: String,
    val current: Boolean,
    val folded: Boolean,
    val won: Boolean,
    val requirements: String,
)
