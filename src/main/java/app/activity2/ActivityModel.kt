package app.activity2

/**
 * A record type the quiet-records list can show: its Odoo model, the fields its rows are read
 * from, and the field (with its label) that groups it by team.
 */
class ActivityModel(
    val id: String,
    val label: String,
    val kind: Int,
    val model: String,
    val userField: String,
    val nameField: String,
    val partnerField: String,
    val teamField: String?,
    val teamLabel: String,
    /** True when the user field is a many2many (several assignees). */
    val multiUser: Boolean,
)
