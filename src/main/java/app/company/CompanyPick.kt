package app.company

/**
 * One company relational field and the company picked for it.
 */
public data class CompanyPick(
    /** Technical field name. */
    val field: String,
    /** Human label of the field. */
    val label: String,
    /** Related model, for display resolution. */
    val model: String,
    /** Picked company id. */
    val id: Int,
    /** Display name of the picked company. */
    val name: String,
)
