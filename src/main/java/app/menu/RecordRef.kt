package app.menu

/** An Odoo record a palette row opens: its model and id, title and subtitle, model label and company. */
data class RecordRef(
    val model: String,
    val id: Int,
    val title: String,
    val subtitle: String,
    val modelLabel: String,
    val companyId: Int,
) {
    /** The record id under the name the palette click reads. */
    val recordId: Int get() = id
}
